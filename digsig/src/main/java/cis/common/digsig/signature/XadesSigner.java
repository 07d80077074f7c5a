/*
 * Produces a XAdES-BES signature through xades4j and returns the signed XML as text. The strategy
 * decides which document is serialized, which node the signature is appended to, and the one data
 * object it references. When a timestamp is asked for, it is added as a second signed object.
 */
package cis.common.digsig.signature;

import cis.common.digsig.certificate.AbstractKeyStoreManager;
import cis.common.digsig.support.DocumentSignException;
import cis.common.digsig.support.KeyPairAndCertChain;
import cis.common.digsig.support.SigningStrategy;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import xades4j.XAdES4jException;
import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.AnonymousDataObjectReference;
import xades4j.production.DataObjectReference;
import xades4j.production.EnvelopedXmlObject;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.properties.DataObjectDesc;
import xades4j.providers.impl.DirectKeyingDataProvider;

/**
 * XAdES-BES through xades4j, in the same three strategies as the XML-DSig signer.
 */
public class XadesSigner extends AbstractDigitalSigner {

    public XadesSigner(final AbstractKeyStoreManager keyStoreManager) {
        super(keyStoreManager);
    }

    @Override
    protected String sign(final SigningInstruction signingInstruction, final KeyPairAndCertChain keyAndChain)
            throws DocumentSignException {
        // Parsing also rejects non-XML content, even for DETACHED, whose branch uses only the raw
        // text.
        final Document content = parseXml(signingInstruction.getContent());
        Document document = newDocument();
        Node parent = document;
        final DataObjectDesc dataObject;

        if (SigningStrategy.ENVELOPED.equals(signingInstruction.getSigningStrategy())) {
            document = content;
            parent = content.getDocumentElement();
            // The empty URI with the enveloped transform digests the whole document except the
            // signature itself.
            dataObject = new DataObjectReference("").withTransform(new EnvelopedSignatureTransform());
        } else if (SigningStrategy.ENVELOPING.equals(signingInstruction.getSigningStrategy())) {
            // The root is imported because a node of the parsed document cannot be placed in the
            // new one.
            dataObject = new EnvelopedXmlObject(document.importNode(content.getDocumentElement(), true));
        } else {
            dataObject = new AnonymousDataObjectReference(
                    signingInstruction.getContent().getBytes(StandardCharsets.UTF_8));
        }
        final SignedDataObjects dataObjects = new SignedDataObjects(dataObject);
        if (signingInstruction.isAddTimestamp()) {
            // The element is created by the document that is serialized, so it can be inserted
            // into that document's signature.
            dataObjects.withSignedDataObject(new EnvelopedXmlObject(newTimestampElement(document)));
        }

        try {
            new XadesBesSigningProfile(new DirectKeyingDataProvider((X509Certificate) keyAndChain.mCertificate,
                    keyAndChain.mPrivateKey)).newSigner().sign(dataObjects, parent);
        } catch (XAdES4jException ex) {
            throw new DocumentSignException(ex);
        }
        return toXml(document);
    }
}
