/*
 * Unlike the Windows-MY store of SunMSCAPI, which works on the user's certificate store in
 * Windows, this stub ignores the stream given to load and throws IOException when windows.my.file
 * is unset. Entries that are set or deleted change only the loaded copy, because the file is never
 * written back.
 */
package windowsmy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the Windows provider of the "Windows-MY" key store (the user's personal
 * certificate store), which machines without Windows lack. Its store is a PKCS#12 file named by the
 * system property windows.my.file, opened with the password in windows.my.password. As on
 * Windows, a key is unlocked with the store's own password whatever password the caller passes.
 * It is registered through the JVM's security properties (windows-my.security beside this
 * module's pom.xml).
 */
public final class WindowsMyProvider extends Provider {

    public static final String FILE_PROPERTY = "windows.my.file";

    public static final String PASSWORD_PROPERTY = "windows.my.password";

    public WindowsMyProvider() {
        super("WindowsMyStandIn", 1.0, "Windows-MY key store stand-in over a PKCS#12 file");
        put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
    }

    /**
     * Hands every call on to the PKCS#12 store that engineLoad opens.
     */
    public static final class WindowsMyKeyStore extends KeyStoreSpi {

        private KeyStore store;

        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            String file = System.getProperty(FILE_PROPERTY);
            if (file == null) {
                throw new IOException("The system property " + FILE_PROPERTY + " names no PKCS#12 file");
            }
            // A missing password property gives an empty password here, a setting Windows has no
            // counterpart for.
            password = System.getProperty(PASSWORD_PROPERTY, "").toCharArray();
            try (InputStream in = new FileInputStream(file)) {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            } catch (KeyStoreException ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored)
                throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return store.getKey(alias, password);
            } catch (KeyStoreException ex) {
                throw new ProviderException(ex);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] ignored, Certificate[] chain)
                throws KeyStoreException {
            store.setKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        @Override
        public void engineStore(OutputStream stream, char[] ignored)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                store.store(stream, password);
            } catch (KeyStoreException ex) {
                throw new IOException(ex);
            }
        }

        private interface StoreCall<T> {
            T call() throws KeyStoreException;
        }

        /**
         * The store is loaded before any of these calls reach it, so KeyStoreException does not
         * arise here.
         */
        private static <T> T call(StoreCall<T> storeCall) {
            try {
                return storeCall.call();
            } catch (KeyStoreException ex) {
                throw new ProviderException(ex);
            }
        }
    }
}
