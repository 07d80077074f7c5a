/*
 * Contract for checking a signature that is either embedded in an XML document or supplied
 * separately as base64 with the signer's certificate, given as an X509Certificate, a CertPath or a
 * base64 encoded path. Each method returns normally on success and throws
 * DigitalSignatureValidationException otherwise.
 */
package cis.common.digsig.signature.validate;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

public interface DigitalSignatureValidator {

    void validateSignature(String signedXml) throws DigitalSignatureValidationException;

    void validateSignature(String content, String base64Signature, X509Certificate clientCertificate) throws DigitalSignatureValidationException;

    void validateSignature(String content, String base64Signature, CertPath clientCertificatePath) throws DigitalSignatureValidationException;

    /**
     * @param content
     * @param base64Signature
     * @param base4Certificate - base64 encoded certificate
     * @throws DigitalSignatureValidationException
     */
    void validateSignature(String content, String base64Signature, String base4Certificate) throws DigitalSignatureValidationException;

}
