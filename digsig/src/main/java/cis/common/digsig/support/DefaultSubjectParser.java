/*
 * Subject parser that stores its start and end markers in the instance: the three-argument methods
 * set them and then call the one-argument forms, which read them. The variants that load a
 * certificate return null instead of throwing when loading fails.
 */
package cis.common.digsig.support;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;

public class DefaultSubjectParser extends AbstractCertificateSubjectParser {

    /**
     * Both markers start null, so a one-argument call on a fresh instance reaches stripFromString
     * with a null marker and throws NullPointerException; later calls reuse whatever the last
     * three-argument call stored.
     */
    private String beginString;
    private String endString;

    public DefaultSubjectParser() {
    }

    @Override
    public String parseSubjectFieldWithCertPath(String base64CertPath) {
        try {
            String subjectDn = this.getSubjectFromCertificatePath(base64CertPath);
            String value = this.stripFromString(this.beginString, this.endString, subjectDn);
            return value;
        } catch (CertificateException | IOException ex) {
            return null;
        }
    }

    @Override
    public String parseSubjectFiledWithPublicKey(String base64X509Cert) {
        try {
            String subjectDn = this.getSubjectFromPublicKey(base64X509Cert);
            String value = this.stripFromString(this.beginString, this.endString, subjectDn);
            return value;
        } catch (CertificateException | IOException ex) {
            return null;
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }

    public String parseSubjectField(String subject, String beginString, String endString) {
        this.beginString = beginString;
        this.endString = endString;
        return this.parseSubjectField(subject);
    }

    public String parseSubjectFieldWithCertPath(String base64CertPath, String beginString, String endString) {
        this.beginString = beginString;
        this.endString = endString;
        return this.parseSubjectFieldWithCertPath(base64CertPath);
    }

    public String parseSubjectFiledWithPublicKey(String bas64PublicKey, String beginString, String endString) {
        this.beginString = beginString;
        this.endString = endString;
        return this.parseSubjectFiledWithPublicKey(bas64PublicKey);
    }

    @Override
    public String parseSubjectField(String subject) {
        String value = this.stripFromString(this.beginString, this.endString, subject);
        return value;
    }

    /**
     * Adds "MK" in front when the extracted value lacks it: "12345" gives "MK12345", "MK12345"
     * stays as it is, and null or blank input is returned unchanged.
     */
    protected String stripVatAndAddMK(String beginString, String endString, String subjectDn) {
        String vatNumber = this.stripFromString(beginString, endString, subjectDn);
        if (StringUtils.hasText(vatNumber) && !vatNumber.startsWith("MK")) {
            vatNumber = "MK" + vatNumber;
        }
        return vatNumber;
    }
}
