/*
 * Checks how subject and issuer distinguished names are split into fields. The fields are read
 * through the getters of CertificationChainDetails, the static calls of CertificateDataHelper, and
 * DefaultSubjectParser. The parser takes the text between a prefix and a terminator from a DN
 * string, a Base64 certificate or a Base64 PkiPath.
 */
package cis.common.digsig.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cis.common.digsig.TestKeys;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Test;

public class CertificateDataHelperTest {

    private final DefaultSubjectParser parser = new DefaultSubjectParser();

    @Test
    public void subjectNameIssuerAndVatNumberOfAKnownIssuer() {
        CertificationChainDetails details = new CertificationChainDetails();
        details.setSubject(TestKeys.DN);
        details.setPublisher("CN=KIBS Root, O=KIBS AD Skopje, C=MK");

        assertEquals("Name", details.getSubjectName());
        assertEquals("KIBS AD Skopje", details.getIssuerString());
        assertEquals("KIBS Root", CertificateDataHelper.getIssuerCnString(details.getPublisher()));
        assertEquals("12345", details.getCompanyVatNumber());
    }

    @Test
    public void vatNumberFallsBackOrDependsOnTheIssuer() {
        String subject = "CN=Name, SERIALNUMBER=MK4030, C=MK";
        // Where the VAT number comes from depends on the issuer: for the first issuer it is the
        // SERIALNUMBER value as written, for the second the digits after OU=ID:, and any other
        // issuer gives null.
        assertEquals("MK4030", CertificateDataHelper.getCompanyVatNumber(subject, "KIBS AD Skopje", parser));
        assertEquals("4030999",
                CertificateDataHelper.getCompanyVatNumber("CN=Name, OU=ID:4030999, C=MK", "Makedonski Telekom", parser));
        assertNull(CertificateDataHelper.getCompanyVatNumber(TestKeys.DN, "Other CA", parser));
        // An empty subject gives null, not an empty name.
        assertNull(CertificateDataHelper.getSubjectName(""));
    }

    @Test
    public void subjectParserReadsFieldsFromEncodedCertificatesAndPaths() throws Exception {
        X509Certificate certificate = (X509Certificate) TestKeys.keyStore("PKCS12", -1, 30)
                .getCertificate(TestKeys.ALIAS);
        String path = Base64Utils.base64Encode(CertificateFactory.getInstance("X.509")
                .generateCertPath(Collections.singletonList(certificate)).getEncoded("PkiPath"));

        // The path was encoded as PkiPath and then Base64, and the field is read from the single
        // certificate in it.
        assertEquals("12345", parser.parseSubjectFieldWithCertPath(path, "OU=VAT - ", ","));
        assertEquals("KIBS AD Skopje",
                parser.parseSubjectFiledWithPublicKey(Base64Utils.base64Encode(certificate.getEncoded()), "O=", ","));
        assertEquals("MK", parser.parseSubjectField("CN=A, C=MK", "C=", ","));
        // Input that is Base64 but no PkiPath gives null rather than an exception.
        assertNull(parser.parseSubjectFieldWithCertPath("bm90IGEgcGF0aA==", "O=", ","));
    }
}
