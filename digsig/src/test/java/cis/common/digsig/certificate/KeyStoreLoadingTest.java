/*
 * Checks that JKS and PFX key stores built by TestKeys load through DigitalSigningFactory and
 * yield a key, a certificate and a one-element chain. It also checks that a missing resource, a
 * wrong passcode and an empty store fail with the expected exception types. Each store is written
 * fresh before its loader is made, and every case calls loadKeyStore before
 * getPrivateKeyAndCertChain.
 */
package cis.common.digsig.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cis.common.digsig.DigitalSigningFactory;
import cis.common.digsig.TestKeys;
import cis.common.digsig.support.KeyPairAndCertChain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreLoadingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jksResourceInADirectoryLoadsWithTheConfiguredAliasAndAMissingOneIsNotFound() throws Exception {
        // The JKS file is written under the root of the test class path, in a folder whose name
        // has a space, and is then named by that relative resource path.
        File keyStoresDir = new File(new File(getClass().getResource("/").toURI()), "key stores");
        keyStoresDir.mkdirs();
        TestKeys.write(TestKeys.keyStore("JKS", -1, 30), new File(keyStoresDir, "test-signer.jks"));

        assertKeyAndChain(DigitalSigningFactory.newKeyStoreLoader(KeyStoreContainerType.JKS,
                "key stores/test-signer.jks", TestKeys.PASSCODE, TestKeys.ALIAS));
        try {
            // A path that does not resolve fails in loadKeyStore with FileNotFoundException, not
            // when the loader is built.
            DigitalSigningFactory.newKeyStoreLoader(KeyStoreContainerType.JKS, "missing.jks", TestKeys.PASSCODE,
                    TestKeys.ALIAS).loadKeyStore();
            fail("a missing resource has no key store");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void pfxFileLoadsItsOnlyKey() throws Exception {
        File pfx = TestKeys.write(TestKeys.keyStore("PKCS12", -1, 30), folder.newFile("signer.pfx"));

        // No alias is given; the store has exactly one entry, which the loader is expected to
        // pick.
        assertKeyAndChain(DigitalSigningFactory.newKeyStoreLoader(KeyStoreContainerType.PFX, pfx.getPath(),
                TestKeys.PASSCODE, null));
    }

    @Test
    public void wrongPfxPasscodeAndEmptyStoreAreRefused() throws Exception {
        File pfx = TestKeys.write(TestKeys.keyStore("PKCS12", -1, 30), folder.newFile("signer.pfx"));
        try {
            // A wrong PKCS#12 passcode fails in loading with an IOException.
            DigitalSigningFactory.newKeyStoreLoader(KeyStoreContainerType.PFX, pfx.getPath(), "wrong", null)
                    .loadKeyStore();
            fail("a wrong passcode must not open the store");
        } catch (IOException expected) {
        }

        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        File emptyPfx = TestKeys.write(empty, folder.newFile("empty.pfx"));
        AbstractKeyStoreManager manager = DigitalSigningFactory.newKeyStoreLoader(KeyStoreContainerType.PFX,
                emptyPfx.getPath(), TestKeys.PASSCODE, null);
        // An empty store loads; the failure comes only when a key is asked for.
        manager.loadKeyStore();
        try {
            manager.getPrivateKeyAndCertChain();
            fail("an empty store has no key");
        } catch (KeyStoreException expected) {
            assertEquals("The keystore is empty!", expected.getMessage());
        }
    }

    private static void assertKeyAndChain(AbstractKeyStoreManager manager) throws Exception {
        manager.loadKeyStore();
        KeyPairAndCertChain keyAndChain = manager.getPrivateKeyAndCertChain();
        assertNotNull(keyAndChain.mPrivateKey);
        // TestKeys stores a self-signed certificate, so the chain holds exactly that one
        // certificate.
        assertEquals(1, keyAndChain.mCertificationChain.length);
        assertEquals(keyAndChain.mCertificate, keyAndChain.mCertificationChain[0]);
        assertEquals(keyAndChain.mCertificate.getPublicKey(), keyAndChain.mPublicKey);
        assertTrue(((X509Certificate) keyAndChain.mCertificate).getSubjectDN().getName().contains("CN=Name"));
    }
}
