package cis.common.digsig.certificate;

import cis.common.digsig.support.KeyPairAndCertChain;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Opens a PKCS#11 token through the SunPKCS11 provider. The location is the path of the native
 * PKCS#11 library, not a keystore file.
 */
public class SmartCardKeyStore extends AbstractKeyStoreManager {
    
    protected static final String X509_CERTIFICATE_TYPE = "X.509";
    
    protected static final String CERTIFICATION_CHAIN_ENCODING = "PkiPath";
    
    protected static final String DIGITAL_SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";
    
    private static final String SUN_PKCS11_PROVIDER_CLASS = "sun.security.pkcs11.SunPKCS11";
    
    private static final String PKCS11_KEYSTORE_TYPE = "PKCS11";

    public SmartCardKeyStore(String keystoreFileLocation, String keystorePasscode, String keystoreAlias) {
        super(keystoreFileLocation, keystorePasscode, keystoreAlias);
    }

    @Override
    public void loadKeyStore() throws GeneralSecurityException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String pkcs11ConfigSettings;
        long[] slots = null;
        try {
            // Asks the library directly for slots with a token present (the true argument), so the
            // provider config can name the slot.
            PKCS11 p11 = PKCS11.getInstance(keystoreFileLocation, "C_GetFunctionList", null, false);
            slots = p11.C_GetSlotList(true);
        } catch (PKCS11Exception e) {
            throw new KeyStoreException("Can't list the smart card slots. Reason: " + e.getMessage(), e);
        }
        // A config is built only when exactly one slot holds a token, and that slot number is
        // written into it. For example, slots {2} gives "slot = 2". No card, or several, fails.
        if (slots.length == 1) {
            pkcs11ConfigSettings = "name = Gemalto\n" + "library = " + keystoreFileLocation + "\n" + "slot = "
                    + slots[0];
        } else {
            throw new KeyStoreException("Exactly one smart card is needed, found " + slots.length + ".");
        }
        try {
            // The SunPKCS11 provider is configured with the config text built above; the "--"
            // prefix marks inline text rather than a file name.
            Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
            // Registration is JVM-wide. addProvider does not install a provider whose name is
            // already registered.
            Security.addProvider(pkcs11Provider);
        } catch (Exception e) {
            // A wrapped failure is reported through its cause when present. The stack trace is
            // flattened into the message because the KeyStoreException carries no cause.
            final Throwable reason = e.getCause() != null ? e.getCause() : e;
            final StringBuilder sb = new StringBuilder();
            sb.append("Can't initialize Sun PKCS#11 security provider.");
            sb.append(" Reason: ").append(reason.getMessage()).append("\n");
            for (int i = 0; i < e.getStackTrace().length; ++i) {
                sb.append(e.getStackTrace()[i]).append("\n");
            }
            throw new KeyStoreException(sb.toString());
        }

        final char[] pin = keystorePasscode.toCharArray();

        final KeyStore keyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE);

        // A PKCS#11 store has no stream. A null input with the PIN logs in to the token.
        keyStore.load(null, pin);
        this.setKeyStore(keyStore);
    }

    /**
     * The key is read with a null password because the login done at load already used the PIN.
     * The configured alias is ignored and the last enumerated alias is used. An empty token raises
     * KeyStoreException.
     */
    @Override
    public KeyPairAndCertChain getPrivateKeyAndCertChain() throws GeneralSecurityException {
        final Enumeration aliasesEnum = getKeyStore().aliases();
        final char[] pass = null;
        if (aliasesEnum.hasMoreElements()) {
            // Get the name of the last alias
            final String alias = getLastAlias(aliasesEnum);
            // Get the certificate chain of the alias
            final Certificate[] certificationChain = this.getKeyStore().getCertificateChain(alias);
            // Get the private key of the alias
            final PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(alias, pass);
            // Get the X509 certificate of the alias
            final Certificate cert = getKeyStore().getCertificate(alias);
            // Get the Public Key of the alias
            final PublicKey publicKey = cert.getPublicKey();
            KeyPairAndCertChain result = new KeyPairAndCertChain();
            result.mPrivateKey = privateKey;
            result.mPublicKey = publicKey;
            result.mCertificationChain = certificationChain;
            result.mCertificate = cert;
            return result;
        } else {
            throw new KeyStoreException("The keystore is empty!");
        }
    }

    /**
     * Same behaviour as the inherited version: returns the final alias, or null when there is
     * none.
     */
    @Override
    protected String getLastAlias(final Enumeration aliasesEnum) {
        String alias = null;
        // Get the name of the last alias
        while (aliasesEnum.hasMoreElements()) {

            alias = (String) aliasesEnum.nextElement();
        }
        return alias;
    }
}
