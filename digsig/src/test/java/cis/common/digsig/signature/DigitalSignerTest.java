/*
 * Signs one fixed invoice with a fresh PFX key for each test and checks the results through
 * DefaultDigitalSignatureValidator and CertificateDataHelper. Raw object signatures must verify
 * against the returned chain. Enveloped and enveloping signatures of both XML standards must carry
 * the content and timestamp and must refuse edited content, and detached ones must hold only the
 * Signature. The certificate, signature value and timestamp must be extractable from an enveloped
 * XML signature.
 */
package cis.common.digsig.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cis.common.digsig.DigitalSigningFactory;
import cis.common.digsig.TestKeys;
import cis.common.digsig.certificate.KeyStoreContainerType;
import cis.common.digsig.signature.validate.DefaultDigitalSignatureValidator;
import cis.common.digsig.signature.validate.DigitalSignatureValidationException;
import cis.common.digsig.support.CertificateDataHelper;
import cis.common.digsig.support.CertificationChainDetails;
import cis.common.digsig.support.SigningStandard;
import cis.common.digsig.support.SigningStrategy;

import java.io.File;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DigitalSignerTest {

    private static final String CONTENT = "<invoice><number>7</number><amount>100</amount></invoice>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DefaultDigitalSignatureValidator validator = new DefaultDigitalSignatureValidator();

    private File pfx;

    @Before
    public void createPfx() throws Exception {
        // The certificate is valid from a day ago, so it is already in force when signing.
        pfx = TestKeys.write(TestKeys.keyStore("PKCS12", -1, 30), folder.newFile("signer.pfx"));
    }

    private CertificationChainDetails sign(SigningStandard standard, SigningStrategy strategy, boolean timestamp)
            throws Exception {
        // The same instruction both selects the signer and is signed by it.
        SigningInstruction instruction = DigitalSigningFactory.newSigningInstruction(standard, CONTENT, timestamp,
                strategy);
        return DigitalSigningFactory.newDigitalSigner(instruction, DigitalSigningFactory
                .newKeyStoreLoader(KeyStoreContainerType.PFX, pfx.getPath(), TestKeys.PASSCODE, null))
                .signContent(instruction);
    }

    @Test
    public void objectSignaturePassesTheValidatorWithTheReturnedChain() throws Exception {
        CertificationChainDetails result = sign(SigningStandard.OBJ_SIGN, SigningStrategy.DETACHED, false);

        validator.validateSignature(CONTENT, result.getSignature(), result.getCertificationChain());
        // Subject and issuer are reduced to the CN and O values of TestKeys.DN.
        assertEquals("Name", result.getSubjectName());
        assertEquals("KIBS AD Skopje", result.getIssuerString());
    }

    @Test
    public void envelopedAndEnvelopingXmlSignaturesPassAndAlteredContentIsRefused() throws Exception {
        for (SigningStandard standard : new SigningStandard[] {SigningStandard.XML_SIGN, SigningStandard.XADES}) {
            for (SigningStrategy strategy : new SigningStrategy[] {SigningStrategy.ENVELOPED,
                    SigningStrategy.ENVELOPING}) {
                String signed = sign(standard, strategy, true).getSignature();
                assertTrue(signed.contains("<amount>100</amount>"));
                assertTrue(signed.contains("signatureTimestamp"));
                // Enveloped and enveloping signatures validate from the signed text alone, since
                // it holds both the content and the certificate.
                validator.validateSignature(signed);
                try {
                    // Changing the amount after signing breaks the reference digest, which the
                    // validator reports with the digital_signature_notValid key.
                    validator.validateSignature(signed.replace("<amount>100", "<amount>999"));
                    fail(standard + " " + strategy + ": altered content must be refused");
                } catch (DigitalSignatureValidationException expected) {
                    assertEquals("digital_signature_notValid", expected.getMessage());
                }
            }
        }
    }

    @Test
    public void detachedXmlSignaturesStandAloneWithoutTheContent() throws Exception {
        for (SigningStandard standard : new SigningStandard[] {SigningStandard.XML_SIGN, SigningStandard.XADES}) {
            String signed = sign(standard, SigningStrategy.DETACHED, false).getSignature();
            // The output may start with an XML declaration, and the root may carry a ds: prefix,
            // as the two standards serialize differently; either way it is one Signature element.
            assertTrue(signed.matches("(?s)(<\\?xml[^>]*>)?<(ds:)?Signature .*</(ds:)?Signature>"));
            // The content's bytes are digested but not embedded.
            assertFalse(signed.contains("<invoice>"));
        }
    }

    @Test
    public void signatureCertificateAndTimestampAreExtractedFromAnXmlSignature() throws Exception {
        CertificationChainDetails result = sign(SigningStandard.XML_SIGN, SigningStrategy.ENVELOPED, true);
        String signed = result.getSignature();

        assertArrayEquals(result.getEncodedCertificate(), CertificateDataHelper.extractCertificate(signed).getEncoded());
        // At least 300 Base64 characters: a 2048-bit RSA signature is 256 bytes, which encode to
        // 344.
        assertTrue(CertificateDataHelper.extractSignature(signed).matches("[A-Za-z0-9+/=]{300,}"));
        LocalDateTime timestamp = CertificateDataHelper.extractTimeStamp(signed);
        // The extracted local timestamp must lie within a minute of now.
        assertTrue(Math.abs(Seconds.secondsBetween(timestamp, new LocalDateTime()).getSeconds()) < 60);
    }
}
