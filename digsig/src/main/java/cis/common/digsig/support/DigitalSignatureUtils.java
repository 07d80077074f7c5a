/*
 * Static helpers that verify raw SHA1withRSA signatures and read the Base64 certificates and
 * PkiPath chains that the signers emit.
 */
package cis.common.digsig.support;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Verifies raw signatures and reads certificates and certificate paths from their encoded forms.
 */
public abstract class DigitalSignatureUtils {

    /**
     * ObjectDigitalSigner uses this same name, so its raw signatures verify here only while both
     * use it.
     */
    public static final String DIGITAL_SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";

    private static final String X509_CERTIFICATE_TYPE = "X.509";

    private static final String CERTIFICATION_CHAIN_ENCODING = "PkiPath";

    /**
     * Returns false when the signature does not match the content; a malformed signature or an
     * unusable certificate throws instead.
     */
    public static boolean verifyDocumentSignature(byte[] content, X509Certificate certificate, byte[] signature)
            throws GeneralSecurityException {
        Signature verifier = Signature.getInstance(DIGITAL_SIGNATURE_ALGORITHM_NAME);
        verifier.initVerify(certificate);
        verifier.update(content);
        return verifier.verify(signature);
    }

    /**
     * Reads the Base64 text of a PkiPath encoded certificate path.
     */
    public static CertPath loadCertPathFromBase64String(String base64CertPath) throws CertificateException, IOException {
        // Reverses the Base64 PkiPath encoding made in AbstractDigitalSigner.signContent.
        try (InputStream is = new ByteArrayInputStream(Base64Utils.base64Decode(base64CertPath))) {
            return CertificateFactory.getInstance(X509_CERTIFICATE_TYPE).generateCertPath(is,
                    CERTIFICATION_CHAIN_ENCODING);
        }
    }

    /**
     * Base64 text, wrapped or not, is decoded before one certificate is read from the bytes.
     */
    public static X509Certificate loadX509CertificateFromBas64String(String base64Certificate)
            throws CertificateException, IOException {
        try (InputStream is = new ByteArrayInputStream(Base64Utils.base64Decode(base64Certificate))) {
            return loadX509CertificateFromStream(is);
        }
    }

    /**
     * Reads one certificate from the stream; the cast holds because the X.509 factory yields
     * X509Certificate.
     */
    public static X509Certificate loadX509CertificateFromStream(InputStream is) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance(X509_CERTIFICATE_TYPE).generateCertificate(is);
    }
}
