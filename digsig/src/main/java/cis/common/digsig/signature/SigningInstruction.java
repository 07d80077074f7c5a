package cis.common.digsig.signature;

import cis.common.digsig.support.SigningStandard;
import cis.common.digsig.support.SigningStrategy;

/**
 * What to sign and how: the content, the standard that picks the signer, the strategy that places
 * the signature, and whether a signed timestamp is added.
 */
public class SigningInstruction {

    /**
     * Kept as text. The XML signers parse it, the object signer signs its default-charset bytes,
     * and the detached strategies digest its UTF-8 bytes.
     */
    private final String content;

    private final SigningStandard signingStandard;

    private final SigningStrategy signingStrategy;

    /**
     * When true, the signers add a timestamp element that is signed together with the content.
     */
    private final boolean addTimestamp;

    /**
     * No argument is checked. A null content fails only when a signer reads it.
     */
    public SigningInstruction(final String content, final SigningStandard signingStandard,
            final SigningStrategy signingStrategy, final boolean addTimestamp) {
        this.content = content;
        this.signingStandard = signingStandard;
        this.signingStrategy = signingStrategy;
        this.addTimestamp = addTimestamp;
    }

    public String getContent() {
        return content;
    }

    public SigningStandard getSigningStandard() {
        return signingStandard;
    }

    public SigningStrategy getSigningStrategy() {
        return signingStrategy;
    }

    public boolean isAddTimestamp() {
        return addTimestamp;
    }
}
