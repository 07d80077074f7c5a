/*
 * Loads a PKCS12 store from a file system path and extracts the private key, certificate, public
 * key and chain for the last alias the store lists. One passcode both opens the file and unlocks
 * the key entry.
 */
package cis.common.digsig.certificate;

import cis.common.digsig.support.KeyPairAndCertChain;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

public class PfxKeyStore extends AbstractKeyStoreManager {
    
    /**
     * Type name passed to KeyStore.getInstance.
     */
    private static final String PKCS12_KEYSTORE_TYPE = "PKCS12";
    
    public PfxKeyStore(String keystoreFileLocation, String keystorePasscode, String keystoreAlias) {
        super(keystoreFileLocation, keystorePasscode, keystoreAlias);
    }

    @Override
    public void loadKeyStore() throws GeneralSecurityException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final char[] pin = keystorePasscode.toCharArray();

        final KeyStore keyStore = KeyStore.getInstance(PKCS12_KEYSTORE_TYPE);

        // The stream is closed even when load throws, for instance when the passcode does not open
        // the file.
        try (FileInputStream keystoreStream = new FileInputStream(keystoreFileLocation)) {
            keyStore.load(keystoreStream, pin);
        }
        // Reached only after a successful load, so a failed load leaves any earlier store in
        // place.
        setKeyStore(keyStore);
    }

    @Override
    public KeyPairAndCertChain getPrivateKeyAndCertChain() throws GeneralSecurityException {
        final Enumeration aliasesEnum = getKeyStore().aliases();
        // hasMoreElements does not consume an alias, so getLastAlias still sees every entry. With
        // aliases x and y, y is used and keystoreAlias is not consulted.
        if (aliasesEnum.hasMoreElements()) {
            // Get the name of the last alias
            final String alias = getLastAlias(aliasesEnum);
            // Get the certificate chain of the alias
            final Certificate[] certificationChain = getKeyStore().getCertificateChain(alias);
            // Get the private key of the alias
            final PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(alias, this.keystorePasscode.toCharArray());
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
            // Raised when the store lists no aliases at all.
            throw new KeyStoreException("The keystore is empty!");
        }
    }
}
