package cis.common.digsig.signature;

import cis.common.digsig.certificate.AbstractKeyStoreManager;
import cis.common.digsig.support.Base64Utils;
import cis.common.digsig.support.CertificationChainDetails;
import cis.common.digsig.support.DocumentSignException;
import cis.common.digsig.support.KeyPairAndCertChain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.LocalDateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Signs with the key and chain of the key store manager it is built with. The manager is loaded
 * on each signContent call, so it may be handed over unloaded.
 */
public abstract class AbstractDigitalSigner {

    /**
     * Local name of the timestamp element, which is always created in no namespace.
     */
    private static final String SIGNATURE_TIMESTAMP = "signatureTimestamp";

    /**
     * Reloaded at the start of each signContent. A change in the underlying store is therefore
     * seen on the next call.
     */
    protected final AbstractKeyStoreManager keyStoreManager;

    public AbstractDigitalSigner(final AbstractKeyStoreManager keyStoreManager) {
        this.keyStoreManager = keyStoreManager;
    }

    /**
     * Returns the signature together with the signing certificate's details and its chain, Base64
     * PkiPath encoded. Key store and signing failures are reported as DocumentSignException.
     */
    public CertificationChainDetails signContent(final SigningInstruction signingInstruction)
            throws DocumentSignException, CertificateException {
        try {
            keyStoreManager.loadKeyStore();
            final KeyPairAndCertChain keyAndChain = keyStoreManager.getPrivateKeyAndCertChain();
            // The cast expects an X.509 certificate. Any other type throws ClassCastException,
            // which the catches below do not wrap.
            final X509Certificate certificate = (X509Certificate) keyAndChain.mCertificate;

            final CertificationChainDetails result = new CertificationChainDetails();
            result.setSignature(sign(signingInstruction, keyAndChain));
            result.setSerialNumber(certificate.getSerialNumber().toString());
            result.setPublisher(certificate.getIssuerX500Principal().getName());
            result.setSubject(certificate.getSubjectDN().getName());
            result.setEncodedCertificate(certificate.getEncoded());
            // The chain array, in the order the store returned it, becomes a CertPath. It is
            // written in PkiPath encoding and then Base64. The validator's String overload decodes
            // such a path and takes its first certificate.
            result.setCertificationChain(Base64Utils.base64Encode(CertificateFactory.getInstance("X.509")
                    .generateCertPath(Arrays.asList(keyAndChain.mCertificationChain)).getEncoded("PkiPath")));
            return result;
        } catch (CertificateException ex) {
            // Certificate errors are a declared exception of this method, so they are rethrown
            // unwrapped. This catch must stay before the GeneralSecurityException catch, because
            // that is their superclass.
            throw ex;
        } catch (GeneralSecurityException | IOException ex) {
            // Errors from loading the store, reading the key and signing are all wrapped the same
            // way.
            throw new DocumentSignException(ex);
        }
    }

    /**
     * Returns the signature of the instruction's content as text.
     */
    protected abstract String sign(SigningInstruction signingInstruction, KeyPairAndCertChain keyAndChain)
            throws GeneralSecurityException, DocumentSignException;

    /**
     * The text is encoded as UTF-8 bytes. The parser then follows the encoding named in the XML
     * declaration, if there is one.
     */
    protected Document parseXml(final String xml) throws DocumentSignException {
        try {
            return newDocumentBuilderFactory().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new DocumentSignException("The content is not an XML document", ex);
        }
    }

    /**
     * An empty document. The detached and enveloping strategies build their output in it.
     */
    protected Document newDocument() throws DocumentSignException {
        try {
            return newDocumentBuilderFactory().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new DocumentSignException(ex);
        }
    }

    protected String toXml(final Document document) throws DocumentSignException {
        try {
            final StringWriter writer = new StringWriter();
            // A default Transformer writes an XML declaration and no indentation.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
                    new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException ex) {
            throw new DocumentSignException(ex);
        }
    }

    /**
     * The signatureTimestamp element, in no namespace, with the current local date (yyyy-MM-dd)
     * and time (HH:mm:ss.SSS) as its date and time children.
     */
    protected Element newTimestampElement(final Document document) {
        // The clock is read once, so the date and the time describe the same instant. A local time
        // carries no zone.
        final LocalDateTime now = new LocalDateTime();
        final Element timestamp = declareNoNamespace(document.createElementNS(null, SIGNATURE_TIMESTAMP));
        final Element date = document.createElementNS(null, "date");
        date.setTextContent(now.toString("yyyy-MM-dd"));
        final Element time = document.createElementNS(null, "time");
        time.setTextContent(now.toString("HH:mm:ss.SSS"));
        timestamp.appendChild(date);
        timestamp.appendChild(time);
        return timestamp;
    }

    /**
     * Declares xmlns="" on an element of no namespace, so that it keeps no namespace, and the same
     * canonical form, when it is written inside a Signature of the default XML-DSig namespace and
     * read back.
     */
    protected Element declareNoNamespace(final Element element) {
        if (element.getNamespaceURI() == null) {
            element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "");
        }
        return element;
    }

    private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace URIs on parsed content have to survive for signing and canonicalisation.
        factory.setNamespaceAware(true);
        // Reject DOCTYPE declarations so no external entities are resolved.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory;
    }
}
