/*
 * Supplies the verification key for JDK XML signature validation, taken from the certificate the
 * signature carries in its own KeyInfo.
 */
package cis.common.digsig.signature.validate;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Gives the public key of the first certificate found in the signature's KeyInfo/X509Data.
 */
public class PublicKeySelector extends KeySelector {

    @Override
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
            XMLCryptoContext context) throws KeySelectorException {
        // Purpose and algorithm are not looked at; the first X509Certificate in document order
        // wins, and other X509Data entries are skipped.
        if (keyInfo != null) {
            for (Object info : keyInfo.getContent()) {
                if (info instanceof X509Data) {
                    for (Object data : ((X509Data) info).getContent()) {
                        if (data instanceof X509Certificate) {
                            final Key key = ((X509Certificate) data).getPublicKey();
                            return () -> key;
                        }
                    }
                }
            }
        }
        // Reached for a null KeyInfo, a KeyInfo without X509Data, or X509Data that holds no
        // certificate.
        throw new KeySelectorException("No X509Certificate found in the signature's KeyInfo");
    }
}
