/*
 * Builds a JDK XML-DSig signature whose references and Object elements depend on the strategy,
 * then serializes the document that holds it. sign first collects references and objects and picks
 * the document and parent node. For DETACHED it also installs a dereferencer that feeds the
 * content bytes. Only after that is the SignedInfo assembled and signed into the parent.
 */
package cis.common.digsig.signature;

import cis.common.digsig.certificate.AbstractKeyStoreManager;
import cis.common.digsig.support.DocumentSignException;
import cis.common.digsig.support.KeyPairAndCertChain;
import cis.common.digsig.support.SigningStrategy;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML-DSig through the JDK's javax.xml.crypto.dsig, RSA-SHA256 with SHA-256 digests and the
 * signing certificate in KeyInfo/X509Data. The Signature keeps the default namespace (no ds:
 * prefix), so its SignatureValue and X509Certificate are found by their plain names.
 */
public class XmlSignSinger extends AbstractDigitalSigner {

    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    /**
     * Id of the Object that holds the enveloping content; its reference points to it as
     * "#content".
     */
    private static final String CONTENT_ID = "content";

    /**
     * Id of the timestamp Object, referenced as "#timestamp"; it differs from CONTENT_ID, so each
     * reference resolves to its own Object.
     */
    private static final String TIMESTAMP_ID = "timestamp";

    public XmlSignSinger(final AbstractKeyStoreManager keyStoreManager) {
        super(keyStoreManager);
    }

    /**
     * ENVELOPED puts the Signature inside the content's root element, ENVELOPING puts the content
     * in an Object of the Signature, and DETACHED gives the Signature alone, its reference
     * digesting the content's UTF-8 bytes. A timestamp goes in an Object of its own, signed with
     * the content.
     */
    @Override
    protected String sign(final SigningInstruction signingInstruction, final KeyPairAndCertChain keyAndChain)
            throws GeneralSecurityException, DocumentSignException {
        final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        final DigestMethod digest = fac.newDigestMethod(DigestMethod.SHA256, null);
        final List<Reference> references = new ArrayList<>();
        final List<XMLObject> objects = new ArrayList<>();
        final Document content = parseXml(signingInstruction.getContent());
        // A fresh document holds the Signature for ENVELOPING and DETACHED; the enveloped branch
        // replaces it with the parsed content.
        Document document = newDocument();
        Node parent = document;
        // Stays null except for DETACHED, so the other strategies keep the context's default
        // dereferencer.
        URIDereferencer dereferencer = null;

        if (SigningStrategy.ENVELOPED.equals(signingInstruction.getSigningStrategy())) {
            document = content;
            parent = content.getDocumentElement();
            // The empty URI selects the whole document, and the enveloped transform drops the
            // Signature from it; without the transform, the digest would cover the Signature,
            // which is still being built.
            references.add(fac.newReference("", digest, Collections.singletonList(
                    fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null));
        } else if (SigningStrategy.ENVELOPING.equals(signingInstruction.getSigningStrategy())) {
            // The node must belong to the document the Signature is created in, hence the import
            // before it is wrapped in the Object.
            final Node imported = declareNoNamespace((Element) document.importNode(content.getDocumentElement(), true));
            objects.add(fac.newXMLObject(Collections.singletonList(new DOMStructure(imported)), CONTENT_ID, null, null));
            references.add(fac.newReference("#" + CONTENT_ID, digest));
        } else {
            // The reference has no URI; its data is the content itself.
            final byte[] bytes = signingInstruction.getContent().getBytes(StandardCharsets.UTF_8);
            references.add(fac.newReference(null, digest));
            // Only the URI-less reference gets the content bytes; any other reference, such as
            // "#timestamp", falls back to the factory's dereferencer, so a timestamp still
            // resolves when detached.
            dereferencer = (uriReference, context) -> uriReference.getURI() == null
                    ? new OctetStreamData(new ByteArrayInputStream(bytes))
                    : fac.getURIDereferencer().dereference(uriReference, context);
        }
        if (signingInstruction.isAddTimestamp()) {
            // Created by the target document, so the element can be marshalled into the
            // Signature's Object.
            final DOMStructure timestamp = new DOMStructure(newTimestampElement(document));
            objects.add(fac.newXMLObject(Collections.singletonList(timestamp), TIMESTAMP_ID, null, null));
            references.add(fac.newReference("#" + TIMESTAMP_ID, digest));
        }

        final KeyInfoFactory kif = fac.getKeyInfoFactory();
        // The Signature becomes a child of parent: the content root when enveloped, otherwise the
        // empty document, where it becomes the root.
        final DOMSignContext signContext = new DOMSignContext(keyAndChain.mPrivateKey, parent);
        if (dereferencer != null) {
            signContext.setURIDereferencer(dereferencer);
        }
        // KeyInfo carries only the signing certificate, not the chain, which signContent returns
        // separately.
        try {
            fac.newXMLSignature(
                    fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                            (C14NMethodParameterSpec) null), fac.newSignatureMethod(RSA_SHA256, null), references),
                    kif.newKeyInfo(Collections.singletonList(
                            kif.newX509Data(Collections.singletonList(keyAndChain.mCertificate)))),
                    objects, null, null)
                    .sign(signContext);
        } catch (MarshalException | XMLSignatureException ex) {
            throw new DocumentSignException(ex);
        }
        return toXml(document);
    }
}
