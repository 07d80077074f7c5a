/*
 * Exercises the SC container. The module library path comes from the smartcard.module system
 * property, and the PIN is given as the passcode. Loading must fail for a wrong PIN and for a
 * library that exposes more than one token.
 */
package cis.common.digsig.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cis.common.digsig.DigitalSigningFactory;
import cis.common.digsig.support.KeyPairAndCertChain;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * Runs against the one-card reader stand-in and its SoftHSM2 token, which
 * stubs/prepare-smartcard.sh makes (PIN 1234).
 */
public class SmartCardKeyStoreTest {

    private static final String MODULE = System.getProperty("smartcard.module");

    @Test
    public void cardLoadsWithItsPinAndRefusesAWrongOne() throws Exception {
        try {
            // The wrong PIN is rejected in loadKeyStore with an IOException, before any key is
            // read.
            DigitalSigningFactory.newKeyStoreLoader(KeyStoreContainerType.SC, MODULE, "0000", null).loadKeyStore();
            fail("a wrong PIN must not log in");
        } catch (IOException expected) {
        }

        AbstractKeyStoreManager card = DigitalSigningFactory.newKeyStoreLoader(KeyStoreContainerType.SC, MODULE,
                "1234", null);
        card.loadKeyStore();
        KeyPairAndCertChain keyAndChain = card.getPrivateKeyAndCertChain();
        // The card's key must be RSA, and its certificate must head the chain.
        assertEquals("RSA", keyAndChain.mPrivateKey.getAlgorithm());
        assertEquals(keyAndChain.mCertificate, keyAndChain.mCertificationChain[0]);
        assertTrue(((X509Certificate) keyAndChain.mCertificate).getSubjectDN().getName().contains("CN=Card Holder"));
    }

    @Test
    public void aLibraryWithTwoTokensIsRefused() throws Exception {
        // SoftHSM2's own library lists the card's token and its empty one.
        try {
            // A library with two tokens must be refused with the count in the message, rather than
            // one token being chosen.
            DigitalSigningFactory.newKeyStoreLoader(KeyStoreContainerType.SC, "/usr/lib/softhsm/libsofthsm2.so",
                    "1234", null).loadKeyStore();
            fail("two tokens give no card to choose");
        } catch (KeyStoreException expected) {
            assertEquals("Exactly one smart card is needed, found 2.", expected.getMessage());
        }
    }
}
