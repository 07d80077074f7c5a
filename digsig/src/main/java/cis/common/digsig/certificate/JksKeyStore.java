package cis.common.digsig.certificate;

import cis.common.digsig.support.KeyPairAndCertChain;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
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
 * Reads a JKS file found through the context class loader and uses the configured alias.
 */
public class JksKeyStore extends AbstractKeyStoreManager {

    public JksKeyStore(String keystoreFileLocation, String keystorePasscode, String keystoreAlias) {
        super(keystoreFileLocation, keystorePasscode, keystoreAlias);
    }

    /**
     * The location is a classpath resource name, not a file path. The same passcode opens the store
     * here and the key later.
     */
    @Override
    public void loadKeyStore() throws GeneralSecurityException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        // Get the password of the keystore
        final char[] pin = keystorePasscode.toCharArray();
        // Get an instance of the JavaKeyStore
        final KeyStore keyStore = KeyStore.getInstance("JKS");
        // Resolve the keystore location on the classpath

        final URL url = Thread.currentThread().getContextClassLoader().getResource(keystoreFileLocation);
        if (url == null) {
            throw new FileNotFoundException("Keystore resource not found: " + keystoreFileLocation);
        }

        // Load the keystore file
        try (InputStream keystoreStream = url.openStream()) {
            keyStore.load(keystoreStream, pin);
        }
        setKeyStore(keyStore);
    }

    /**
     * The alias list is only checked for emptiness. The configured alias is used whatever the
     * store lists. An empty store, or an alias with no certificate, raises KeyStoreException.
     */
    @Override
    public KeyPairAndCertChain getPrivateKeyAndCertChain() throws GeneralSecurityException {

        Enumeration aliasesEnum = getKeyStore().aliases();
        if (aliasesEnum.hasMoreElements()) {
            // Use the configured alias
            final String alias = keystoreAlias;
            // Get the certificate chain of the alias
            final Certificate[] certificationChain = getKeyStore().getCertificateChain(alias);
            // Get the private key of the alias
            final PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(alias, this.keystorePasscode.toCharArray());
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
