/*
 * Shared helpers for subject parsers: they load a base64 certificate path or a single certificate
 * through DigitalSignatureUtils, read the subject distinguished name, and cut a field out of it
 * between two markers.
 */
package cis.common.digsig.support;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public abstract class AbstractCertificateSubjectParser implements CertificateSubjectParser {

    /**
     * Only the first certificate of the path is read; an empty path throws
     * IndexOutOfBoundsException.
     */
    protected String getSubjectFromCertificatePath(String base64Cert) throws CertificateException, IOException {
        CertPath cp = DigitalSignatureUtils.loadCertPathFromBase64String(base64Cert);

        X509Certificate certificate = (X509Certificate) cp.getCertificates().get(0);
        String subject = certificate.getSubjectDN().getName();

        return subject;
    }

    protected String getSubjectFromPublicKey(String base64X509Certificate)
            throws CertificateException, IOException, GeneralSecurityException {
        X509Certificate certificate = DigitalSignatureUtils.loadX509CertificateFromBas64String(base64X509Certificate);

        String subject = certificate.getSubjectDN().getName();

        return subject;
    }

    /**
     * Returns the text after beginText up to the next endText, or up to the end when no endText
     * follows; for example "CN=Alpha, O=Org" with "CN=" and "," gives "Alpha". A missing beginText
     * yields null, and a null marker or subject throws NullPointerException.
     */
    protected String stripFromString(String beginText, String endText, String subject) {
        System.out.println("stripFromString with beginText = " + beginText + ", endText = " + endText + ",  subject  = " + subject);
        int beginIndex = subject.indexOf(beginText);
        int endIndex = subject.indexOf(endText, beginIndex);
        if (endIndex == -1) {
            endIndex = subject.length();
        }
        String toReturn = null;
        if (beginIndex > -1 && endIndex > -1) {
            toReturn = subject.substring(beginIndex + beginText.length(), endIndex);
        } else {
            toReturn = null;
        }
        System.out.println("stripFromString returns " + toReturn);
        return toReturn;
    }

}
