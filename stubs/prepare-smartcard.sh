#!/usr/bin/env bash
# Prepares the smart card stand-in: builds stubs/onecardreader.c into
# target/stubs/libonecardreader.so, and makes a SoftHSM2 token (label "signer", PIN 1234) under
# target/softhsm holding an RSA key and its certificate, imported with keytool through the stand-in.
# Afterwards: export SOFTHSM2_CONF=<project>/target/softhsm/softhsm2.conf
set -euo pipefail
top="$(cd "$(dirname "$0")/.." && pwd)"
module="$top/target/stubs/libonecardreader.so"
export SOFTHSM2_CONF="$top/target/softhsm/softhsm2.conf"

mkdir -p "$top/target/stubs"
gcc -shared -fPIC -I/usr/include/p11-kit-1 -o "$module" "$top/stubs/onecardreader.c" -ldl

rm -rf "$top/target/softhsm"
mkdir -p "$top/target/softhsm/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$top/target/softhsm/tokens" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label signer --pin 1234 --so-pin 4321 >/dev/null

work="$top/target/softhsm"
keytool -genkeypair -keyalg RSA -keysize 2048 -alias signer -validity 365 \
    -dname "CN=Card Holder+SERIALNUMBER=2, OU=VAT - 54321, O=KIBS AD Skopje, C=MK" \
    -storetype PKCS12 -keystore "$work/card.p12" -storepass secret
printf 'name = card\nlibrary = %s\n' "$module" > "$work/pkcs11.cfg"
keytool -importkeystore -noprompt -srckeystore "$work/card.p12" -srcstoretype PKCS12 -srcstorepass secret \
    -destkeystore NONE -deststoretype PKCS11 -addprovider SunPKCS11 -providerArg "$work/pkcs11.cfg" \
    -deststorepass 1234
rm "$work/card.p12"
echo "SC module: $module"
echo "SOFTHSM2_CONF=$SOFTHSM2_CONF"
