/*
 * Stand-in for a smart card reader holding one card, for SmartCardKeyStore (container type SC)
 * where no reader is attached. It is a PKCS#11 module that loads SoftHSM2's library (a software
 * token) and hands every call on to it, except C_GetSlotList, which lists only the slots whose
 * token is initialized: SoftHSM2 always adds a slot with an uninitialized token, while a reader
 * holding one card lists one slot. The SoftHSM2 library is SOFTHSM2_LIB, or
 * /usr/lib/softhsm/libsofthsm2.so; SoftHSM2 finds its tokens through SOFTHSM2_CONF.
 *
 * Build: gcc -shared -fPIC -I/usr/include/p11-kit-1 -o libonecardreader.so onecardreader.c -ldl
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <p11-kit/pkcs11.h>

static CK_FUNCTION_LIST functions;

static CK_FUNCTION_LIST_PTR softhsm = NULL;

static CK_RV initialized_slot_list(CK_BBOOL tokenPresent, CK_SLOT_ID_PTR pSlotList, CK_ULONG_PTR pulCount)
{
    CK_ULONG count = 0, kept = 0, i;
    CK_SLOT_ID_PTR slots;
    CK_TOKEN_INFO info;
    CK_RV rv = softhsm->C_GetSlotList(tokenPresent, NULL, &count);

    if (rv != CKR_OK)
        return rv;
    slots = calloc(count + 1, sizeof(CK_SLOT_ID));
    if (slots == NULL)
        return CKR_HOST_MEMORY;
    rv = softhsm->C_GetSlotList(tokenPresent, slots, &count);
    for (i = 0; rv == CKR_OK && i < count; i++) {
        if (softhsm->C_GetTokenInfo(slots[i], &info) == CKR_OK && (info.flags & CKF_TOKEN_INITIALIZED)) {
            if (pSlotList != NULL && kept < *pulCount)
                pSlotList[kept] = slots[i];
            kept++;
        }
    }
    free(slots);
    if (rv != CKR_OK)
        return rv;
    if (pSlotList != NULL && kept > *pulCount)
        rv = CKR_BUFFER_TOO_SMALL;
    *pulCount = kept;
    return rv;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR ppFunctionList)
{
    if (softhsm == NULL) {
        const char *path = getenv("SOFTHSM2_LIB");
        void *library = dlopen(path != NULL ? path : "/usr/lib/softhsm/libsofthsm2.so", RTLD_NOW | RTLD_LOCAL);
        CK_C_GetFunctionList get_function_list;

        if (library == NULL)
            return CKR_GENERAL_ERROR;
        get_function_list = (CK_C_GetFunctionList) dlsym(library, "C_GetFunctionList");
        if (get_function_list == NULL || get_function_list(&softhsm) != CKR_OK)
            return CKR_GENERAL_ERROR;
        functions = *softhsm;
        functions.C_GetFunctionList = C_GetFunctionList;
        functions.C_GetSlotList = initialized_slot_list;
    }
    *ppFunctionList = &functions;
    return CKR_OK;
}
