/*
 * Contract for reading a field out of a certificate subject, given base64 input or a subject
 * string.
 */
package cis.common.digsig.support;

//TODO refactor the name
public interface CertificateSubjectParser {

    public String parseSubjectFieldWithCertPath(String bas64Certificate);

    public String parseSubjectFiledWithPublicKey(String bas64PublicKey);

    public String parseSubjectField(String subject);

}
