/*
 * Runs the whole Spring Boot application on a random port and checks the certificate endpoint, the
 * signing endpoint and the selector window against one PFX. configurePfx runs before the Spring
 * context is created and builds a PKCS#12 key pair with the JDK's keytool in a temporary folder.
 * It then points the configuration at that store through system properties, which Spring reads
 * ahead of properties files. All three tests share that context and that file.
 */
package cis.common.digsig.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cis.common.digsig.signature.validate.DefaultDigitalSignatureValidator;
import cis.common.digsig.signer.service.EncryptedPassCode;
import cis.common.digsig.signer.service.KeyStoreConfiguration;
import cis.common.digsig.signer.service.PlainTextPassCode;
import cis.common.digsig.signer.ui.CertificateSelectorUI;
import cis.common.digsig.signer.ui.SelectorWindowDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The program as Application starts it, with a PFX configured, under a display (Xvfb in CI).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = WebEnvironment.RANDOM_PORT)
public class SignerApplicationTest {

    private static final String PASSCODE = "secret";

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static File pfx;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private CertificateSelectorUI selector;

    @Autowired
    private KeyStoreConfiguration configuration;

    @BeforeClass
    public static void configurePfx() throws Exception {
        // The class rule has created the folder before any @BeforeClass method runs, so getRoot is
        // usable here.
        pfx = new File(FOLDER.getRoot(), "signer.pfx");
        // The keytool of the running JDK is used, with its output shown in the test log. The
        // subject carries CN=Name and OU=VAT - 12345, the values the certificate test expects back
        // as subjectName and companyVatNumber.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "signer", "-validity", "30", "-dname",
                "CN=Name+SERIALNUMBER=1, OU=VAT - 12345, O=KIBS AD Skopje, C=MK", "-storetype", "PKCS12",
                "-keystore", pfx.getPath(), "-storepass", PASSCODE).inheritIO().start();
        // Exit code 0 means the store was written; any other code stops the class before the
        // context starts.
        assertEquals(0, keytool.waitFor());
        System.setProperty("configuration.keystore.containerType", "PFX");
        System.setProperty("configuration.keystore.location", pfx.getPath());
        // The configuration holds the passcode in the encrypted form, as the selector saves it.
        System.setProperty("configuration.keystore.passcode", PlainTextPassCode.init(PASSCODE).encrypt());
    }

    @Test
    public void getCertificateReturnsTheConfiguredCertificate() {
        // The JSON body is read into a raw Map, so its fields are looked up by name.
        ResponseEntity<Map> response = rest.getForEntity("/certificate", Map.class);

        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertEquals("Name", response.getBody().get("subjectName"));
        assertEquals("12345", response.getBody().get("companyVatNumber"));
        // Only a rough check that a whole encoded chain came back, not an empty or short value.
        assertTrue(((String) response.getBody().get("certificationChain")).length() > 500);
    }

    @Test
    public void postSignatureSignsTheXmlBodyInTheConfiguredStandard() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_XML);
        ResponseEntity<String> response = rest.postForEntity("/signature",
                new HttpEntity<>("<invoice><amount>100</amount></invoice>", headers), String.class);

        assertEquals(HttpStatus.CREATED, response.getStatusCode());
        // The Signature element follows the amount element directly, inside the invoice element.
        assertTrue(response.getBody().contains("<amount>100</amount><Signature "));
        // The validator throws on any refusal, so a normal return is the pass.
        new DefaultDigitalSignatureValidator().validateSignature(response.getBody());
    }

    @Test
    public void selectorReadsAndSavesAPfxWithItsPasscodeEncrypted() throws Exception {
        SelectorWindowDriver window = new SelectorWindowDriver(selector);
        // readPfx returns only after the clicks have run on the event thread, so the subject field
        // has already been filled.
        window.readPfx(pfx.getPath(), PASSCODE);
        assertTrue(window.subject().contains("CN=Name"));
        // Saving writes application.properties in the working directory, which is read back below.
        window.save();

        Properties saved = new Properties();
        try (InputStream in = new FileInputStream("application.properties")) {
            saved.load(in);
        }
        assertEquals("PFX", saved.getProperty("configuration.keystore.containerType"));
        assertEquals(pfx.getPath(), saved.getProperty("configuration.keystore.location"));
        assertEquals(window.subject(), saved.getProperty("configuration.certificate.subject"));
        String encrypted = saved.getProperty("configuration.keystore.passcode");
        assertNotEquals(PASSCODE, encrypted);
        // The saved value must decrypt back to the passcode typed in.
        assertEquals(PASSCODE, EncryptedPassCode.init(encrypted).decrypt());
        // The configuration bean hands out the plain passcode.
        assertEquals(PASSCODE, configuration.getKeyStorePasscode());
    }
}
