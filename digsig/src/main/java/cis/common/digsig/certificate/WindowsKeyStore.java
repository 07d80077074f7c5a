package cis.common.digsig.certificate;

import cis.common.digsig.support.KeyPairAndCertChain;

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

/**
 * Reads the current user's personal certificate store through the "Windows-MY" type. The location
 * is never read.
 */
public class WindowsKeyStore extends AbstractKeyStoreManager {

    public WindowsKeyStore(String keystoreFileLocation, String keystorePasscode, String keystoreAlias) {
        super(keystoreFileLocation, keystorePasscode, keystoreAlias);
    }

    @Override
    public void loadKeyStore() throws GeneralSecurityException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final KeyStore windowsKeyStore = KeyStore.getInstance("Windows-MY");
        // This store has no file or password, so both arguments are null.
        windowsKeyStore.load(null, null);
        this.setKeyStore(windowsKeyStore);
    }

    /**
     * The configured alias is used as long as the store lists any entry. A null passcode becomes a
     * null password instead of being dereferenced. An empty store, or an alias with no certificate,
     * raises KeyStoreException.
     */
    @Override
    public KeyPairAndCertChain getPrivateKeyAndCertChain() throws GeneralSecurityException {
        final Enumeration aliasesEnum = getKeyStore().aliases();
        if (aliasesEnum.hasMoreElements()) {
            // Use the configured alias
            final String alias = keystoreAlias;

            // Get the certificate chain of the alias
            final Certificate[] certificationChain = this.getKeyStore().getCertificateChain(alias);
            // Get the private key of the alias
            final PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(alias, this.keystorePasscode == null ? null: this.keystorePasscode.toCharArray());
            // Get the X509 certificate of the alias
            final Certificate cert = getKeyStore().getCertificate(alias);
            if (cert == null) {
                throw new KeyStoreException("No certificate for the alias " + alias);
            }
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
}
