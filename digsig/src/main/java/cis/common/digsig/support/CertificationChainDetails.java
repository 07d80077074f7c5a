/*
 * Serializable holder of a certificate's details kept as strings, with derived views: the issuer
 * organization from publisher, the common name from subject, and a VAT number chosen by issuer.
 * The derived getters compute their value through CertificateDataHelper on every call and store
 * nothing.
 */
package cis.common.digsig.support;

import java.io.Serializable;

public class CertificationChainDetails implements Serializable {

    private static final long serialVersionUID = 1L;
    private String certificationChain = null;
    private String signature = null;
    private String serialNumber = null;
    private String publisher = null;
    private String validFrom = null;
    private String validTo = null;
    private String subject = null;
    private byte[] encodedCertificate = null;
    /**
     * Each instance has its own parser, and getCompanyVatNumber overwrites its markers on every
     * call, so calls on one instance should not overlap.
     */
    private DefaultSubjectParser dsp = new DefaultSubjectParser();

    public CertificationChainDetails() {
    }

    /**
     * The stored array is returned directly, so changes the caller makes to it show in this
     * object.
     */
    public byte[] getEncodedCertificate() {
        return encodedCertificate;
    }

    public String getCertificationChain() {
        return certificationChain;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSignature() {
        return signature;
    }

    public String getSubject() {
        return subject;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setCertificationChain(String certificationChain) {
        this.certificationChain = certificationChain;
    }

    public void setEncodedCertificate(byte[] encodedCertificate) {
        this.encodedCertificate = encodedCertificate;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getIssuerString() {
        return CertificateDataHelper.getIssuerString(this.publisher);
    }

    public String getSubjectName() {
        return CertificateDataHelper.getSubjectName(this.subject);
    }

    /**
     * Both publisher and subject must be set to get a VAT number; a null publisher gives a null
     * issuer, which matches neither rule and yields null.
     */
    public String getCompanyVatNumber() {
        String issuer = getIssuerString();
        String companyVatNumber = CertificateDataHelper.getCompanyVatNumber(this.subject, issuer, this.dsp);
        return companyVatNumber;
    }

    @Override
    public String toString() {
        // The chain, the signature and the encoded bytes are left out of the text.
        return "CertificationChainDetails{serialNumber=" + serialNumber + ", publisher=" + publisher + ", validFrom=" + validFrom + ", validTo=" + validTo + ", subject=" + subject + '}';
    }

}
