package cis.common.digsig.signature;

import cis.common.digsig.certificate.AbstractKeyStoreManager;
import cis.common.digsig.support.Base64Utils;
import cis.common.digsig.support.DigitalSignatureUtils;
import cis.common.digsig.support.KeyPairAndCertChain;

import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Raw object signature: the Base64 of a SHA1withRSA signature over the content's bytes, in the
 * JVM default charset as DefaultDigitalSignatureValidator reads them. The strategy is not read.
 */
public class ObjectDigitalSigner extends AbstractDigitalSigner {

    public ObjectDigitalSigner(final AbstractKeyStoreManager keyStoreManager) {
        super(keyStoreManager);
    }

    @Override
    protected String sign(final SigningInstruction signingInstruction, final KeyPairAndCertChain keyAndChain)
            throws GeneralSecurityException {
        final Signature signature = Signature.getInstance(DigitalSignatureUtils.DIGITAL_SIGNATURE_ALGORITHM_NAME);
        signature.initSign(keyAndChain.mPrivateKey);
        // getBytes() without a charset uses the JVM default, as the validator does. The signer and
        // the validator need the same default for non-ASCII content.
        signature.update(signingInstruction.getContent().getBytes());
        // Base64 text, in the form the validator passes to base64Decode.
        return Base64Utils.base64Encode(signature.sign());
    }
}
