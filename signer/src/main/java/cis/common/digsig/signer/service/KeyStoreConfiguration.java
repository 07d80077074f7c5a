/*
 * Holds the signing and key store settings injected from Spring properties, lets callers change
 * the key store and certificate values at runtime, and writes them back to application.properties.
 * The passcode is kept encrypted in memory. The setter encrypts it through PlainTextPassCode, and
 * the getter decrypts it through EncryptedPassCode on every read, so the injected property must
 * already hold the encrypted form. Key store getters turn blank values into null, while the
 * signing standard and strategy getters throw when blank.
 */
package cis.common.digsig.signer.service;

import cis.common.digsig.certificate.KeyStoreContainerType;
import cis.common.digsig.support.SigningStandard;
import cis.common.digsig.support.SigningStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.DefaultPropertiesPersister;
import org.springframework.util.StringUtils;

@Configuration
public class KeyStoreConfiguration {

    @Value("${signingStandard}")
    private String signingStandard;

    @Value("${signingStrategy}")
    private String signingStrategy;

    @Value("${configuration.keystore.containerType}")
    private String keyStoreContainerType;

    @Value("${configuration.keystore.location}")
    private String keyStoreLocation;

    @Value("${configuration.keystore.alias}")
    private String keyStoreAlias;

    // held in encrypted form, decrypted on read
    @Value("${configuration.keystore.passcode}")
    private String keyStorePasscode;

    @Value("${configuration.certificate.subject}")
    private String certificateSubject;

    @Value("${configuration.certificate.issuer}")
    private String certificateIssuer;

    @Value("${configuration.certificate.serialNumber}")
    private String certificateSerialNumber;

    @Value("${configuration.certificate.validFrom}")
    private String certificateValidFrom;

    @Value("${configuration.certificate.validTo}")
    private String certificateValidTo;

    /**
     * A blank or whitespace-only alias is passed on as null rather than as an empty string.
     */
    public String getKeyStoreAlias() {
        if (!StringUtils.hasText(keyStoreAlias)) {
            return null;
        }
        return keyStoreAlias;
    }

    /**
     * Enum valueOf is case-sensitive and throws IllegalArgumentException for a name that matches
     * no constant.
     */
    public KeyStoreContainerType getKeyStoreContainerType() {
        if (!StringUtils.hasText(keyStoreContainerType)) {
            return null;
        }
        return KeyStoreContainerType.valueOf(keyStoreContainerType);
    }

    /**
     * Decrypts on every call. Any failure, such as a value that is not in encrypted form, becomes
     * a RuntimeException.
     */
    public String getKeyStorePasscode() {
        if (!StringUtils.hasText(keyStorePasscode)) {
            return null;
        }

        try {
            return EncryptedPassCode.init(keyStorePasscode)
                    .decrypt();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | NoSuchPaddingException
                | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {

            throw new RuntimeException("Something went wrong during Decryption of password");
        }
    }

    public String getKeystoreLocation() {
        if (!StringUtils.hasText(keyStoreLocation)) {
            return null;
        }

        return keyStoreLocation;
    }

    /**
     * Unlike the key store getters, a missing value here is an error rather than null.
     */
    public SigningStandard getSigningStandard() {
        if (!StringUtils.hasText(signingStandard)) {
            throw new RuntimeException("Signing Standard property is missing from the configuration file");
        }
        return SigningStandard.valueOf(signingStandard);
    }

    public SigningStrategy getSigningStrategy() {
        if (!StringUtils.hasText(signingStrategy)) {
            throw new RuntimeException("Signing Strategy property is missing from the configuration file");
        }
        return SigningStrategy.valueOf(signingStrategy);
    }

    public void setKeyStoreAlias(String keyStoreAlias) {
        this.keyStoreAlias = keyStoreAlias;
    }

    public void setKeyStoreLocation(String keyStoreLocation) {
        this.keyStoreLocation = keyStoreLocation;
    }

    /**
     * Stores the encrypted form, which matches what getKeyStorePasscode decrypts and what
     * saveApplicationProperties writes. A blank input is stored as an empty string, which the
     * getter then reports as null.
     */
    public void setKeyStorePasscode(String keyStorePasscode) {
        if (!StringUtils.hasText(keyStorePasscode)) {
            this.keyStorePasscode = "";
            return;
        }

        try {
            this.keyStorePasscode = PlainTextPassCode.init(keyStorePasscode)
                    .encrypt();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | NoSuchPaddingException
                | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {

            throw new RuntimeException("Something went wrong during Encrypting password");
        }
    }

    public void setKeyStoreContainerType(String keyStoreContainerType) {
        this.keyStoreContainerType = keyStoreContainerType;
    }

    public String getCertificateIssuer() {
        return certificateIssuer;
    }

    public String getCertificateSerialNumber() {
        return certificateSerialNumber;
    }

    public String getCertificateSubject() {
        return certificateSubject;
    }

    public String getCertificateValidFrom() {
        return certificateValidFrom;
    }

    public String getCertificateValidTo() {
        return certificateValidTo;
    }

    public void setCertificateIssuer(String certificateIssuer) {
        this.certificateIssuer = certificateIssuer;
    }

    public void setCertificateSerialNumber(String certificateSerialNumber) {
        this.certificateSerialNumber = certificateSerialNumber;
    }

    public void setCertificateSubject(String certificateSubject) {
        this.certificateSubject = certificateSubject;
    }

    public void setCertificateValidFrom(String certificateValidFrom) {
        this.certificateValidFrom = certificateValidFrom;
    }

    public void setCertificateValidTo(String certificateValidTo) {
        this.certificateValidTo = certificateValidTo;
    }

    /**
     * Writes the nine key store and certificate keys. Any exception is printed and swallowed, so
     * the caller is not told whether the save succeeded.
     */
    public void saveApplicationProperties() {
        try {

            Properties props = new Properties();
            props.setProperty("configuration.keystore.containerType", safeNull(keyStoreContainerType));
            props.setProperty("configuration.keystore.location", safeNull(keyStoreLocation));
            props.setProperty("configuration.keystore.alias", safeNull(keyStoreAlias));
            // The passcode is written as held, that is encrypted, so on the next start the
            // injected value is again the form the getter expects.
            props.setProperty("configuration.keystore.passcode", safeNull(keyStorePasscode));
            props.setProperty("configuration.certificate.subject", safeNull(certificateSubject));
            props.setProperty("configuration.certificate.issuer", safeNull(certificateIssuer));
            props.setProperty("configuration.certificate.serialNumber", safeNull(certificateSerialNumber));
            props.setProperty("configuration.certificate.validFrom", safeNull(certificateValidFrom));
            props.setProperty("configuration.certificate.validTo", safeNull(certificateValidTo));

            // The relative name resolves against the process working directory, and any existing
            // file there is overwritten.
            File propertiesFile = new File("application.properties");
            try (OutputStream out = new FileOutputStream(propertiesFile)) {
                DefaultPropertiesPersister propertiesPersister = new DefaultPropertiesPersister();
                propertiesPersister.store(props, out, "KeyStore Configuration Properties");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Properties.setProperty throws NullPointerException for a null value, so unset fields are
     * written as empty strings.
     */
    private static String safeNull(String value) {
        return Optional.ofNullable(value).orElse("");
    }
}
