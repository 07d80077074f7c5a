/*
 * Static helpers that pull signing data out of signed XML and split certificate distinguished
 * names. The XML methods parse the text with DOCTYPE declarations rejected and read the first
 * element with a given tag name. The DN methods cut out a value between a start marker and a
 * comma, and return the whole input when the markers are absent. getCompanyVatNumber picks a
 * VAT-number rule from the issuer organization and passes the cutting to a DefaultSubjectParser
 * supplied by the caller.
 */
package cis.common.digsig.support;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//TODO reafctor this methods
public abstract class CertificateDataHelper {

    private static final String SIGNATURE_ELEMENT = "SignatureValue";
    private static final String CERTIFICATE_ELEMENT = "X509Certificate";
    private static final String SIGNATURE_TIMESTAMP = "signatureTimestamp";
    private static final String SIGNATURE_DATE = "date";
    private static final String SIGNATURE_TIME = "time";
    private static final String ISSUER_START_STRING = "O=";
    private static final String SUBJECT_START_STRING = "CN=";
    /**
     * For the first issuer, two VAT prefixes are tried in order: this one, then the SERIALNUMBER=
     * prefix below.
     */
    private static final String KIBS_ESIG_VAT_START_STRING = "OU=VAT - ";
    private static final String KIBS_ORIGINAL_VAT_START_STRING = "SERIALNUMBER=";
    /**
     * For the second issuer, the VAT number is whatever follows the first colon in the subject, up
     * to a comma.
     */
    private static final String MK_TELECOMS_ORIGINAL_VAT_START_STRING = ":";
    private static final String MK_TELECOMS_ORIGINAL_ISSUER = "Makedonski Telekom";
    private static final String KIBS_ORIGINAL_ISSUER = "KIBS AD Skopje";
    private static final String ISSUER_CN_START_STRING = "CN=";

    /**
     * Returns the organization value: "CN=Root, O=Org, C=MK" gives "Org". When "O=" is absent, or
     * is the last component with no comma after it, the whole DN comes back; null or empty input
     * gives null.
     */
    public static String getIssuerString(String issuerDn) {
        String organization = getFromStringWithBegnAndEndString(issuerDn, ISSUER_START_STRING, ",");
        return organization;
    }

    /**
     * The same cut with "CN=", so it returns the first common name in the issuer DN.
     */
    public static String getIssuerCnString(String issuerDn) {
        String issuerCn = getFromStringWithBegnAndEndString(issuerDn, ISSUER_CN_START_STRING, ",");
        return issuerCn;
    }

    public static String getSubjectName(String subjectDn) {
        String subject = null;
        if (subjectDn == null || "".equals(subjectDn)) {
            return subject;
        }
        // A multi-valued name such as "CN=Alpha Beta+SERIALNUMBER=1, O=Org" first yields "Alpha
        // Beta+SERIALNUMBER=1"; the step below keeps the part before "+", trimmed, which gives
        // "Alpha Beta".
        subject = getFromStringWithBegnAndEndString(subjectDn, SUBJECT_START_STRING, ",");
        if (subject.contains("+") ) {
            subject = getFromStringWithBegnAndEndString(subject, null, "+");
            subject = subject!=null?subject.trim():subject;
        }
        return subject;
    }
 

    private static String getFromStringWithBegnAndEndString(String inputString, String beginString, String endString) {
        String ousputString = null;
        if (inputString == null || "".equals(inputString)) {
            return ousputString;
        }
        // A null beginString means the cut starts at the beginning; the end marker is searched
        // only from the begin position onward, so a comma earlier in the text is ignored.
        int beginIndex = beginString==null?0:inputString.indexOf(beginString);
        int endIndex = inputString.indexOf(endString, beginIndex);
        if (beginIndex > -1 && endIndex > -1) {
            ousputString = inputString.substring(beginIndex + (beginString==null?0:beginString.length()), endIndex);
        } else {
            // Unlike stripFromString in the parsers, no match returns the input unchanged rather
            // than null.
            ousputString = inputString;
        }
        return ousputString;
    }

    private static String extractElement(String signedXml, String element) throws IOException, GeneralSecurityException,
            SAXException, ParserConfigurationException {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setNamespaceAware(true);
        // Reject DOCTYPE declarations so no external entities are resolved.
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document document = docBuilder.parse(new InputSource(new StringReader(signedXml)));
        // getElementsByTagName matches the qualified name, so a prefixed element such as
        // ds:X509Certificate is not found; when nothing matches, item(0) is null and this line
        // throws NullPointerException.
        return document.getElementsByTagName(element).item(0).getTextContent();
    }

    public static X509Certificate extractCertificate(String signedXml) throws IOException, GeneralSecurityException,
            SAXException, ParserConfigurationException {
        X509Certificate clientCertificate = null;
        if (StringUtils.hasText(signedXml)) {
            String cert = CertificateDataHelper.extractElement(signedXml, CERTIFICATE_ELEMENT);
            // Only line breaks are removed before decoding; spaces or tabs inside the base64 text
            // are kept.
            cert = cert.replaceAll("\\r\\n|\\r|\\n", "");
            byte[] certificate = Base64Utils.base64Decode(cert);
            InputStream is = new ByteArrayInputStream(certificate);
            clientCertificate = DigitalSignatureUtils.loadX509CertificateFromStream(is);
            is.close();
        }
        return clientCertificate;
    }

    public static LocalDateTime extractTimeStamp(String signedXml) throws IOException, GeneralSecurityException,
            SAXException, ParserConfigurationException {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setNamespaceAware(true);
        // Reject DOCTYPE declarations so no external entities are resolved.
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document document = docBuilder.parse(new InputSource(new StringReader(signedXml)));
        // This method has no blank check; a missing signatureTimestamp element makes item(0) null,
        // and the next line throws NullPointerException.
        Node signatureTimestamp = document.getElementsByTagName(SIGNATURE_TIMESTAMP).item(0);

        if (signatureTimestamp.getNodeType() == Node.ELEMENT_NODE) {

            Element eElement = (Element) signatureTimestamp;
            String date = eElement.getElementsByTagName(SIGNATURE_DATE).item(0).getTextContent();
            String time = eElement.getElementsByTagName(SIGNATURE_TIME).item(0).getTextContent();
            System.out.println("Time : " + time);
            System.out.println("Date : " + date);
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
            // The date and time children are joined with one space, so the date must read
            // yyyy-MM-dd and the time HH:mm:ss.SSS, milliseconds included, or parse throws
            // IllegalArgumentException.
            LocalDateTime timestamp = LocalDateTime.parse(date + " " + time, dtf);
            return timestamp;
        }
        return new LocalDateTime();
    }

    public static String extractSignature(String signedXml) throws IOException, GeneralSecurityException, SAXException,
            ParserConfigurationException {
        String bae64Signature = null;
        if (StringUtils.hasText(signedXml)) {
            bae64Signature = CertificateDataHelper.extractElement(signedXml, SIGNATURE_ELEMENT);
            bae64Signature = bae64Signature.replaceAll("\\r\\n|\\r|\\n", "");
        }

        return bae64Signature;
    }

    /**
     * The same lookup as extractCertificate, but it returns the base64 text without decoding it.
     */
    public static String extractCertificateAsBase64String(String signedXml) throws IOException, GeneralSecurityException,
            SAXException, ParserConfigurationException {
        String clientCertificate = null;
        if (StringUtils.hasText(signedXml)) {
            clientCertificate = CertificateDataHelper.extractElement(signedXml, CERTIFICATE_ELEMENT);
            clientCertificate = clientCertificate.replaceAll("\\r\\n|\\r|\\n", "");
        }
        return clientCertificate;
    }

    public static String getCompanyVatNumber(String subject, String issuer, DefaultSubjectParser dsp) {
        String companyVatNumber = null;
        // The issuer is the organization value from getIssuerString and must match exactly; any
        // other issuer gives null.
        if (KIBS_ORIGINAL_ISSUER.equals(issuer)) {
            companyVatNumber = dsp.parseSubjectField(subject, KIBS_ESIG_VAT_START_STRING, ",");
            if (companyVatNumber == null) {
                // The fallback works because parseSubjectField returns null when its begin marker
                // is absent; each call also leaves its markers stored in dsp.
                companyVatNumber = dsp.parseSubjectField(subject, KIBS_ORIGINAL_VAT_START_STRING, ",");
            }
        } else if (MK_TELECOMS_ORIGINAL_ISSUER.equals(issuer)) {
            companyVatNumber = dsp.parseSubjectField(subject, MK_TELECOMS_ORIGINAL_VAT_START_STRING, ",");
        }
        return companyVatNumber;
    }
}
