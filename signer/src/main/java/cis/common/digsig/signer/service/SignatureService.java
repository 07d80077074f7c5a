/*
 * Signs a payload using the configured signing standard and strategy and the key from the
 * configured key store, and returns the signature string. Each call builds a new signing
 * instruction, key store manager and signer from the current KeyStoreConfiguration values.
 */
package cis.common.digsig.signer.service;

import cis.common.digsig.DigitalSigningFactory;
import cis.common.digsig.certificate.AbstractKeyStoreManager;
import cis.common.digsig.signature.AbstractDigitalSigner;
import cis.common.digsig.signature.SigningInstruction;
import cis.common.digsig.support.DocumentSignException;

import java.security.cert.CertificateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SignatureService {

    private final KeyStoreConfiguration configuration;

    @Autowired
    public SignatureService(KeyStoreConfiguration configuration) {
        this.configuration = configuration;
    }

    public String createSignature(String payload) {
        try {
            // The standard and strategy getters throw a RuntimeException when unset, and that
            // exception passes through the catch below unchanged.
            SigningInstruction signingInstruction = DigitalSigningFactory.newSigningInstruction(
                    configuration.getSigningStandard(), payload, false, configuration.getSigningStrategy()
            );

            AbstractKeyStoreManager keyStoreManager = DigitalSigningFactory.newKeyStoreLoader(
                    configuration.getKeyStoreContainerType(),
                    configuration.getKeystoreLocation(),
                    configuration.getKeyStorePasscode(),
                    configuration.getKeyStoreAlias()
            );

            AbstractDigitalSigner digitalSigner = DigitalSigningFactory.newDigitalSigner(signingInstruction, keyStoreManager);

            return digitalSigner.signContent(signingInstruction).getSignature();

        } catch (DocumentSignException | CertificateException ex) {
            ex.printStackTrace();
            throw new RuntimeException("Exception has occurred while creating the signature.");
        }
    }
}
