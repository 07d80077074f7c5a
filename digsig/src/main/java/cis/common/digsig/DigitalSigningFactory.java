/*
 * Builds the objects a signing run needs: a key store manager chosen by container type, a
 * SigningInstruction holding content, standard, strategy and timestamp flag, and a signer chosen
 * by the instruction's standard. newDigitalSigner reads only the standard from the instruction and
 * hands the manager to the signer it builds. The class keeps no state, and each successful call
 * returns a newly constructed object.
 */
package cis.common.digsig;

import cis.common.digsig.certificate.AbstractKeyStoreManager;
import cis.common.digsig.certificate.JksKeyStore;
import cis.common.digsig.certificate.KeyStoreContainerType;
import cis.common.digsig.certificate.PfxKeyStore;
import cis.common.digsig.certificate.SmartCardKeyStore;
import cis.common.digsig.certificate.WindowsKeyStore;
import cis.common.digsig.signature.AbstractDigitalSigner;
import cis.common.digsig.signature.ObjectDigitalSigner;
import cis.common.digsig.signature.SigningInstruction;
import cis.common.digsig.signature.XadesSigner;
import cis.common.digsig.signature.XmlSignSinger;
import cis.common.digsig.support.SigningStandard;
import cis.common.digsig.support.SigningStrategy;

/**
 * Being abstract, it cannot be instantiated; all of its members are static.
 */
public abstract class DigitalSigningFactory {

    /**
     * The type is matched with equals on each constant, so a null type matches no branch and ends
     * in IllegalArgumentException. The manager is only constructed here; its key store stays unset
     * until loadKeyStore is called.
     */
    public static AbstractKeyStoreManager newKeyStoreLoader(final KeyStoreContainerType keystoreContainerType,
            final String keystoreFileLocation, final String keystorePassCode, final String keystoreAlias) {
        if (KeyStoreContainerType.JKS.equals(keystoreContainerType)) {
            return new JksKeyStore(keystoreFileLocation, keystorePassCode, keystoreAlias);
        } else if (KeyStoreContainerType.PFX.equals(keystoreContainerType)) {
            return new PfxKeyStore(keystoreFileLocation, keystorePassCode, keystoreAlias);
        } else if (KeyStoreContainerType.SC.equals(keystoreContainerType)) {
            return new SmartCardKeyStore(keystoreFileLocation, keystorePassCode, keystoreAlias);
        } else if (KeyStoreContainerType.WKS.equals(keystoreContainerType)) {
            return new WindowsKeyStore(keystoreFileLocation, keystorePassCode, keystoreAlias);
        } else {
            throw new IllegalArgumentException("Digital Signing Factory does not support  keystore of type "
                    + keystoreContainerType);
        }
    }

    /**
     * The argument order differs from the SigningInstruction constructor, which takes content,
     * standard, strategy, then the timestamp flag.
     */
    public static SigningInstruction newSigningInstruction(final SigningStandard standard, final String contnetToSign,
            final boolean addTimestamp, final SigningStrategy strategy) {
        return new SigningInstruction(contnetToSign, standard, strategy, addTimestamp);
    }

    /**
     * This helper and the two after it fix the strategy to DETACHED, ENVELOPED and ENVELOPING
     * respectively, and otherwise match newSigningInstruction.
     */
    public static SigningInstruction newDetachedSigningInstruction(final SigningStandard standard,
            final String contnetToSign, final boolean addTimestamp) {
        return new SigningInstruction(contnetToSign, standard, SigningStrategy.DETACHED, addTimestamp);
    }

    public static SigningInstruction newEnvelopedSigningInstruction(final SigningStandard standard,
            final String contnetToSign, final boolean addTimestamp) {
        return new SigningInstruction(contnetToSign, standard, SigningStrategy.ENVELOPED, addTimestamp);
    }

    public static SigningInstruction newEnvelopingSigningInstruction(final SigningStandard standard,
            final String contnetToSign, final boolean addTimestamp) {
        return new SigningInstruction(contnetToSign, standard, SigningStrategy.ENVELOPING, addTimestamp);
    }

    public static AbstractDigitalSigner newDigitalSigner(final SigningInstruction signingInstruction,
            final AbstractKeyStoreManager ksl) {

        // The instruction is checked first because its standard decides the signer; ksl is not
        // checked and is passed on as given.
        if (signingInstruction == null) {
            throw new NullPointerException("The signingInstrution cannot be null");
        }

        // A null standard matches no constant and reaches the IllegalArgumentException, whose
        // message then ends in "null"; XADES, for example, yields a XadesSigner.
        if (SigningStandard.OBJ_SIGN.equals(signingInstruction.getSigningStandard())) {
            return new ObjectDigitalSigner(ksl);
        } else if (SigningStandard.XML_SIGN.equals(signingInstruction.getSigningStandard())) {
            return new XmlSignSinger(ksl);
        } else if (SigningStandard.XADES.equals(signingInstruction.getSigningStandard())) {
            return new XadesSigner(ksl);
        } else {
            throw new IllegalArgumentException("Digital Signing Factory does not support "
                    + signingInstruction.getSigningStandard());
        }
    }
}
