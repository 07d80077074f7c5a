/*
 * Checks digital signatures in two forms: an XML document that carries an XML Signature element,
 * or raw content plus a base64 signature and the signer's certificate. The certificate can be
 * given as an object, a certificate path or a base64 encoded certificate path. The CertPath and
 * base64 overloads pick the first certificate and pass it to the X509Certificate overload, which
 * checks the validity period and then hands the bytes to DigitalSignatureUtils. Failures the code
 * detects are reported as DigitalSignatureValidationException carrying a message code, and a
 * normal return means the signature passed.
 */
package cis.common.digsig.signature.validate;

import cis.common.digsig.support.Base64Utils;
import cis.common.digsig.support.DigitalSignatureUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DefaultDigitalSignatureValidator implements DigitalSignatureValidator {

    @Override
    public void validateSignature(String signedXml) throws DigitalSignatureValidationException {
        // Null is rejected up front; an empty string reaches the parser instead, and its
        // SAXException becomes the technical-exception code.
        if (signedXml == null)
            throw new DigitalSignatureValidationException("signedXml_is_null");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required, otherwise getElementsByTagNameNS below would find no
        // Signature element.
        dbf.setNamespaceAware(true);
        try {
            // Reject DOCTYPE declarations so no external entities are resolved.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The string is turned into UTF-8 bytes before parsing; any IOException from this step
            // ends in the catch at the bottom.
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signedXml.getBytes("UTF-8")));
            // Only elements in the XML Signature namespace count, and when several exist only the
            // first in document order is validated.
            NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");

            if (nl.getLength() == 0) {
                // This exception and the two later validation exceptions are not in the catch list
                // at the end, so they reach the caller unchanged.
                throw new DigitalSignatureValidationException("digitalSignature_required");
            }

            // Create a DOMValidateContext and specify a KeySelector
            // and document context.
            DOMValidateContext valContext = new DOMValidateContext(new PublicKeySelector(), nl.item(0));
            // Register every Id attribute, so references by Id (such as XAdES SignedProperties)
            // resolve.
            NodeList all = doc.getElementsByTagName("*");
            // getElementsByTagName("*") yields only elements, so the cast below holds; the
            // attribute match is case-sensitive, so an attribute spelled "ID" or "id" is not
            // registered.
            for (int k = 0; k < all.getLength(); k++) {
                if (((Element) all.item(k)).hasAttribute("Id"))
                    valContext.setIdAttributeNS((Element) all.item(k), null, "Id");
            }

            // Unmarshal the XMLSignature.
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // Unmarshalling needs the context built above: its key selector supplies the
            // verification key and its node is the Signature element.
            XMLSignature signature = fac.unmarshalXMLSignature(valContext);

            // Validate the XMLSignature.
            boolean coreValidity = signature.validate(valContext);
            System.out.println("coreValidatity = " + coreValidity);
            // Check core validation status.
            if (coreValidity == false) {
                System.err.println("Signature failed core validation");
                // Core validation failed, so the signature value is checked on its own to tell a
                // bad signature value apart from a bad reference digest.
                boolean sv = signature.getSignatureValue().validate(valContext);
                System.out.println("signature validation status: " + sv);
                // Per-reference results are gathered only when the signature value itself failed;
                // if it passed, the generic not-valid code below is thrown with no detail.
                if (!sv) {
                    // check the validation status of each Reference
                    String invalidRef = "";
                    Iterator i = signature.getSignedInfo().getReferences().iterator();
                    for (int j = 0; i.hasNext(); j++) {
                        boolean refValid = ((Reference) i.next()).validate(valContext);
                        // With two references where only the second fails, the text becomes
                        // "ref[0] validity status: trueref[1] validity status: false".
                        invalidRef = invalidRef + "ref[" + j + "] validity status: " + refValid;
                    }
                    throw new DigitalSignatureValidationException("digital_signature_notValid_ref", invalidRef);
                }
                throw new DigitalSignatureValidationException("digital_signature_notValid");
            }

            System.out.println("Signature passed core validation");
        } catch (ParserConfigurationException | SAXException | IOException | XMLSignatureException | MarshalException ex) {
            // Parser, encoding, marshalling and signature-processing errors all map to one code,
            // and the original exception is not attached.
            throw new DigitalSignatureValidationException("digital_signature_technical_exception");
        }
    }

    /**
     * The certificate's validity period is checked against the current time before the signature,
     * so an expired or not-yet-valid certificate is reported even when the signature would verify.
     */
    @Override
    public void validateSignature(String content, String base4Signature, X509Certificate clientCertificate) throws DigitalSignatureValidationException {
        //First perform business checks, then check signature
        if (content == null)
            throw new DigitalSignatureValidationException("content_is_null");
        if (base4Signature == null)
            throw new DigitalSignatureValidationException("base4Signature_is_null");
        if (clientCertificate == null)
            throw new DigitalSignatureValidationException("clientCertificate_is_null");
        try {
            // check the validity period
            Calendar now = Calendar.getInstance();
            clientCertificate.checkValidity(now.getTime());

            byte[] digitalSignature = Base64Utils.base64Decode(base4Signature);
            // getBytes() without a charset uses the platform default, so verification sees the
            // text in that encoding.
            byte[] contentAsByteArray = content.getBytes();
            if (!DigitalSignatureUtils.verifyDocumentSignature(contentAsByteArray, clientCertificate, digitalSignature)) {
                // This exception is itself a GeneralSecurityException, so it is rethrown as it is
                // before the last catch below.
                throw new DigitalSignatureValidationException("digital_signature_notValid");
            }
        } catch (DigitalSignatureValidationException e) {
            throw e;
        } catch (CertificateExpiredException e) {
            throw new DigitalSignatureValidationException("certificate_expired");
        } catch (CertificateNotYetValidException e) {
            throw new DigitalSignatureValidationException("certificate_notyet_valid");
        } catch (GeneralSecurityException e) {
            // Any other GeneralSecurityException raised in the block ends here.
            throw new DigitalSignatureValidationException("digital_signature_compare_failed");
        }
    }

    /**
     * Only the first certificate of the path is used as the signer, and the rest of the chain is
     * not examined. An empty path makes get(0) throw IndexOutOfBoundsException, and a non-X.509
     * entry causes a ClassCastException; neither is mapped to a code.
     */
    @Override
    public void validateSignature(String content, String base64Signature, CertPath certificatePath) throws DigitalSignatureValidationException {
        if (certificatePath == null)
            throw new DigitalSignatureValidationException("certificatePath_is_null");

        X509Certificate clientCertificate = (X509Certificate) certificatePath.getCertificates().get(0);
        this.validateSignature(content, base64Signature, clientCertificate);
    }

    /**
     * @param content
     * @param base64Signature
     * @param base64Certificate base64 encoded certificate path
     * @throws DigitalSignatureValidationException
     */
    @Override
    public void validateSignature(String content, String base64Signature, String base64Certificate) throws DigitalSignatureValidationException {
        // Only this argument is checked here; a null content or signature is rejected by the
        // X509Certificate overload.
        if (base64Certificate == null)
            throw new DigitalSignatureValidationException("base64Certificate_is_null");

        CertPath certPath = null;
        X509Certificate clientCertificate = null;
        try {
            // The argument must encode a whole certificate path, not a single certificate, since
            // it is loaded as a CertPath.
            certPath = DigitalSignatureUtils.loadCertPathFromBase64String(base64Certificate);
            List<?> chainOfCertificates = certPath.getCertificates();
            clientCertificate = (X509Certificate) chainOfCertificates.get(0);
            this.validateSignature(content, base64Signature, clientCertificate);
        } catch (IOException | CertificateException ex) {
            // Only load failures land here; a DigitalSignatureValidationException from the
            // delegate call is not a CertificateException, so its own code reaches the caller.
            throw new DigitalSignatureValidationException("cannot_extract_certificate");
        }
    }

}
