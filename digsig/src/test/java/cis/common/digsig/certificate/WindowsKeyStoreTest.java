/*
 * Checks the WKS container against a PKCS#12 file named by the windows.my.file and
 * windows.my.password system properties: the configured alias is read, and an empty store is
 * refused.
 */
package cis.common.digsig.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cis.common.digsig.DigitalSigningFactory;
import cis.common.digsig.TestKeys;
import cis.common.digsig.support.KeyPairAndCertChain;

import java.security.KeyStore;
import java.security.KeyStoreException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs with the Windows-MY stand-in registered through -Djava.security.properties (surefire's
 * argLine), its store a PKCS#12 file named by system properties.
 */
public class WindowsKeyStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The system properties are set before the loader is created and loaded; they are
     * process-wide, stay set after the test, and each call overwrites them.
     */
    private AbstractKeyStoreManager loadStore(KeyStore content, String passcode) throws Exception {
        System.setProperty("windows.my.file", TestKeys.write(content, folder.newFile()).getPath());
        System.setProperty("windows.my.password", TestKeys.PASSCODE);
        // The path is null; the test passes both "any passcode" and null, and the file, written
        // with PASSCODE, opens either way.
        AbstractKeyStoreManager manager = DigitalSigningFactory.newKeyStoreLoader(KeyStoreContainerType.WKS, null,
                passcode, TestKeys.ALIAS);
        manager.loadKeyStore();
        return manager;
    }

    @Test
    public void configuredAliasIsReadAndAnEmptyStoreIsRefused() throws Exception {
        KeyStore personal = TestKeys.keyStore("PKCS12", -1, 30);
        KeyPairAndCertChain keyAndChain = loadStore(personal, "any passcode").getPrivateKeyAndCertChain();
        assertEquals(personal.getCertificate(TestKeys.ALIAS), keyAndChain.mCertificate);
        assertEquals(keyAndChain.mCertificate, keyAndChain.mCertificationChain[0]);
        // The key read from the source store under ALIAS with PASSCODE must equal the one the
        // loader returns.
        assertEquals(personal.getKey(TestKeys.ALIAS, TestKeys.PASSCODE.toCharArray()), keyAndChain.mPrivateKey);

        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        try {
            loadStore(empty, null).getPrivateKeyAndCertChain();
            fail("an empty store has no key");
        } catch (KeyStoreException expected) {
            assertEquals("The keystore is empty!", expected.getMessage());
        }
    }
}
