/*
 * Loads the configured key store and describes its first certificate in a
 * CertificationChainDetails, together with the whole chain encoded as Base64 PkiPath. The key
 * store settings are read from KeyStoreConfiguration on every call, so values changed through its
 * setters apply to the next load. Checked security and I/O failures are rethrown as unchecked
 * RuntimeExceptions.
 */
package cis.common.digsig.signer.service;

import cis.common.digsig.DigitalSigningFactory;
import cis.common.digsig.certificate.AbstractKeyStoreManager;
import cis.common.digsig.support.Base64Utils;
import cis.common.digsig.support.CertificationChainDetails;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class CertificateService {

    private final KeyStoreConfiguration configuration;

    private static final String X509_CERTIFICATE_TYPE = "X.509";
    private static final String CERTIFICATION_CHAIN_ENCODING = "PkiPath";
    /**
     * Macedonian language locale, used only to format the certificate validity dates.
     */
    private static Locale MK_LOCALE = new Locale("mk");

    @Autowired
    public CertificateService(KeyStoreConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Builds a new key store manager on each call, loads it, and requires both a private key and a
     * chain. The details come from certChain[0], the first certificate of the chain. An empty
     * chain fails with ArrayIndexOutOfBoundsException, and a certificate that is not X.509 fails
     * the cast with ClassCastException.
     */
    public CertificationChainDetails loadCertificate() {
        try {
            AbstractKeyStoreManager keyStoreManager = DigitalSigningFactory.newKeyStoreLoader(
                    configuration.getKeyStoreContainerType(),
                    configuration.getKeystoreLocation(),
                    configuration.getKeyStorePasscode(),
                    configuration.getKeyStoreAlias());
            // The key store is loaded here, before its key and chain are queried below.
            keyStoreManager.loadKeyStore();

            // Assert.notNull throws IllegalArgumentException, which the catch at the end does not
            // match, so it reaches the caller unchanged.
            Assert.notNull(keyStoreManager.getPrivateKeyAndCertChain(), "The certificate should not be null");
            PrivateKey privateKey = keyStoreManager.getPrivateKeyAndCertChain().mPrivateKey;

            if (privateKey == null) {
                throw new RuntimeException("the private key is missing");
            }

            Certificate[] certChain = keyStoreManager.getPrivateKeyAndCertChain().mCertificationChain;
            if (certChain == null) {
                throw new RuntimeException("the crtificate chain is missing");
            }

            CertificationChainDetails certificateDetails = new CertificationChainDetails();

            // Medium style gives the date without a time of day.
            DateFormat dateFormatter =  DateFormat.getDateInstance(DateFormat.MEDIUM, MK_LOCALE);
            X509Certificate clientCert = (X509Certificate) certChain[0];

            certificateDetails.setSerialNumber(clientCert.getSerialNumber().toString());
            certificateDetails.setPublisher(clientCert.getIssuerX500Principal().getName());
            certificateDetails.setValidFrom(dateFormatter.format(clientCert.getNotBefore()));
            certificateDetails.setValidTo(dateFormatter.format(clientCert.getNotAfter()));
            // The issuer uses X500Principal's RFC 2253 form, while the subject comes from
            // getSubjectDN, whose name format may differ.
            certificateDetails.setSubject(clientCert.getSubjectDN().getName());

            try {
                // Only the first certificate is stored in DER form; the full chain is added
                // separately below.
                certificateDetails.setEncodedCertificate(clientCert.getEncoded());
            } catch (CertificateEncodingException e) {
                throw new RuntimeException(e);
            }

            try {
                certificateDetails.setCertificationChain(encodeX509CertChainToBase64(certChain));
            } catch (CertificateException cee) {
                throw new RuntimeException(cee);
            }

            return certificateDetails;

        } catch (GeneralSecurityException | IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds an X.509 CertPath from the certificates in the given order, encodes it as PkiPath,
     * and Base64-encodes the bytes. Throws CertificateException if the factory cannot accept a
     * certificate in the array.
     */
    protected String encodeX509CertChainToBase64(Certificate[] certificationChain) throws CertificateException {
        List certList = Arrays.asList(certificationChain);
        CertificateFactory certFactory = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
        CertPath certPath = certFactory.generateCertPath(certList);
        // PkiPath is one of the standard CertPath encodings, an ASN.1 sequence of the
        // certificates.
        byte[] certPathEncoded = certPath.getEncoded(CERTIFICATION_CHAIN_ENCODING);
        String base64encodedCertChain = Base64Utils.base64Encode(certPathEncoded);
        return base64encodedCertChain;
    }
}
