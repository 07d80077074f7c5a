/*
 * Checks that DefaultDigitalSignatureValidator reports each refusal as a
 * DigitalSignatureValidationException whose message is a fixed key, and accepts a signature made
 * with the test key. Each test builds its certificate with TestKeys.keyStore, whose two numbers
 * place the validity period before, around or after now. sign produces a real SHA1withRSA
 * signature of CONTENT in Base64 for the validator to check.
 */
package cis.common.digsig.signature.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cis.common.digsig.TestKeys;
import cis.common.digsig.support.Base64Utils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Test;

public class DefaultDigitalSignatureValidatorTest {

    private static final String CONTENT = "content to sign";

    private final DefaultDigitalSignatureValidator validator = new DefaultDigitalSignatureValidator();

    /**
     * Lets the lambdas below throw the checked DigitalSignatureValidationException, which Runnable
     * does not allow.
     */
    private interface Validation {
        void run() throws DigitalSignatureValidationException;
    }

    private static void assertRefused(String key, Validation validation) {
        try {
            validation.run();
            // fail throws AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail("expected " + key);
        } catch (DigitalSignatureValidationException ex) {
            // The key must match the message exactly, so a refusal for another reason also fails
            // the test.
            assertEquals(key, ex.getMessage());
        }
    }

    private static String sign(KeyStore keyStore, String content) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign((PrivateKey) keyStore.getKey(TestKeys.ALIAS, TestKeys.PASSCODE.toCharArray()));
        // getBytes uses the platform charset; CONTENT is plain ASCII, so the signed bytes do not
        // depend on it.
        signature.update(content.getBytes());
        return Base64Utils.base64Encode(signature.sign());
    }

    private static X509Certificate certificate(KeyStore keyStore) throws Exception {
        return (X509Certificate) keyStore.getCertificate(TestKeys.ALIAS);
    }

    @Test
    public void nullInputsAreRefusedWithTheirKeys() throws Exception {
        X509Certificate certificate = certificate(TestKeys.keyStore("PKCS12", -1, 30));
        // The one-argument overload takes a whole signed XML document.
        assertRefused("signedXml_is_null", () -> validator.validateSignature(null));
        assertRefused("content_is_null", () -> validator.validateSignature(null, "c2ln", certificate));
        assertRefused("base4Signature_is_null", () -> validator.validateSignature(CONTENT, null, certificate));
        // The casts pick among the overloads that take the certificate as X509Certificate,
        // CertPath or Base64 String; a bare null would be ambiguous.
        assertRefused("clientCertificate_is_null",
                () -> validator.validateSignature(CONTENT, "c2ln", (X509Certificate) null));
        assertRefused("certificatePath_is_null", () -> validator.validateSignature(CONTENT, "c2ln", (CertPath) null));
        assertRefused("base64Certificate_is_null", () -> validator.validateSignature(CONTENT, "c2ln", (String) null));
    }

    @Test
    public void certificateOutsideItsValidityIsRefusedBeforeTheSignature() throws Exception {
        X509Certificate expired = certificate(TestKeys.keyStore("PKCS12", -30, -1));
        X509Certificate notYetValid = certificate(TestKeys.keyStore("PKCS12", 1, 30));
        // The same signature against a valid certificate gives digital_signature_compare_failed in
        // the next test, so getting the validity keys here shows that validity is checked first.
        assertRefused("certificate_expired",
                () -> validator.validateSignature(CONTENT, "c2ln", expired));
        assertRefused("certificate_notyet_valid",
                () -> validator.validateSignature(CONTENT, "c2ln", notYetValid));
    }

    @Test
    public void signatureOverOtherContentIsNotValidAndGarbageFailsTheComparison() throws Exception {
        KeyStore keyStore = TestKeys.keyStore("PKCS12", -1, 30);
        X509Certificate certificate = certificate(keyStore);
        String signature = sign(keyStore, CONTENT);
        // A path of this one certificate exercises the CertPath overload.
        CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(certificate));

        validator.validateSignature(CONTENT, signature, path);
        // A real signature over other content gives digital_signature_notValid, while a value that
        // is no signature of this key gives digital_signature_compare_failed.
        assertRefused("digital_signature_notValid", () -> validator.validateSignature("altered", signature, path));
        assertRefused("digital_signature_compare_failed",
                () -> validator.validateSignature(CONTENT, "c2ln", certificate));
        // The String overload expects the certificate in Base64; a value that does not decode to
        // one gives cannot_extract_certificate.
        assertRefused("cannot_extract_certificate", () -> validator.validateSignature(CONTENT, signature, "c2ln"));
    }

    @Test
    public void xmlWithoutSignatureOrUnparsableIsRefused() {
        // Well-formed XML with no signature element is refused as missing, while unclosed XML
        // fails to parse and gives the technical key.
        assertRefused("digitalSignature_required", () -> validator.validateSignature("<invoice/>"));
        assertRefused("digital_signature_technical_exception", () -> validator.validateSignature("<invoice>"));
    }
}
