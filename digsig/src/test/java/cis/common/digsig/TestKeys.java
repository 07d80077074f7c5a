/*
 * Builds throwaway key material for tests: a 2048-bit RSA pair with a self-signed certificate,
 * stored under one alias. The writer saves a store with that same passcode, so the tests open both
 * the file and the key with PASSCODE.
 */
package cis.common.digsig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes self-signed RSA keys and key store files for the tests.
 */
public final class TestKeys {

    /**
     * Used as both subject and issuer; tests look for "CN=Name" in the subject and for the O value
     * in the issuer.
     */
    public static final String DN = "CN=Name+SERIALNUMBER=1, OU=VAT - 12345, O=KIBS AD Skopje, C=MK";

    public static final String PASSCODE = "secret";

    public static final String ALIAS = "signer";

    /**
     * Milliseconds in a day; because it is a long, fromDays * DAY is computed in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private TestKeys() {
    }

    /**
     * A key store of the given type holding one key, whose certificate is valid from fromDays to
     * toDays days from now.
     */
    public static KeyStore keyStore(String type, int fromDays, int toDays) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // The serial number is the current time in milliseconds. Validity runs from now+fromDays
        // to now+toDays days, so with -1 and 30 the certificate has been valid since yesterday and
        // stays valid for a month.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(new X500Principal(DN), BigInteger.valueOf(now),
                        new Date(now + fromDays * DAY), new Date(now + toDays * DAY), new X500Principal(DN),
                        pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance(type);
        // Loading with null creates an empty store before the single entry is set.
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, pair.getPrivate(), PASSCODE.toCharArray(), new Certificate[] {certificate});
        return keyStore;
    }

    public static File write(KeyStore keyStore, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSCODE.toCharArray());
        }
        return file;
    }
}
