/*
 * Holds the location, passcode and alias that a key store subclass needs, along with the KeyStore
 * it loads. A subclass builds the store in loadKeyStore and records it through setKeyStore, and
 * getPrivateKeyAndCertChain then reads it back through getKeyStore. Until one of those setters
 * runs, getKeyStore returns null, so loadKeyStore must come first.
 */
package cis.common.digsig.certificate;

import cis.common.digsig.support.KeyPairAndCertChain;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

public abstract class AbstractKeyStoreManager {

    protected final String keystoreFileLocation;

    protected final String keystorePasscode;

    protected final String keystoreAlias;

    /**
     * The only mutable field; it is set after construction rather than in the constructor.
     */
    private KeyStore keyStore;

    public AbstractKeyStoreManager(final String keystoreFileLocation, final String keystorePasscode,
            final String keystoreAlias) {
        this.keystoreFileLocation = keystoreFileLocation;
        this.keystorePasscode = keystorePasscode;
        this.keystoreAlias = keystoreAlias;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public String getKeystoreFileLocation() {
        return keystoreFileLocation;
    }

    public String getKeystorePasscode() {
        return keystorePasscode;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(final KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public abstract void loadKeyStore() throws GeneralSecurityException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException;

    public abstract KeyPairAndCertChain getPrivateKeyAndCertChain() throws GeneralSecurityException;

    /**
     * Drains the enumeration and keeps the last element, so aliases a, b, c give "c" and an empty
     * enumeration gives null. Each element is cast to String.
     */
    protected String getLastAlias(final Enumeration aliasesEnum) {
        String alias = null;
        // Get the name of the last alias
        while (aliasesEnum.hasMoreElements()) {

            alias = (String) aliasesEnum.nextElement();
        }
        return alias;
    }
}
