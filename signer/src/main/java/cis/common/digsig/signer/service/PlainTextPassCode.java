/*
 * Wraps a plain-text passcode and encrypts it through the routine inherited from Encryptable;
 * KeyStoreConfiguration's passcode setter uses it so that only the encrypted form is stored.
 */
package cis.common.digsig.signer.service;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PlainTextPassCode extends Encryptable {

    private final String value;

    /**
     * Package-private, so code outside the package creates instances through init.
     */
    PlainTextPassCode(String value) {
        this.value = value;
    }

    public static PlainTextPassCode init(String value) {
        return new PlainTextPassCode(value);
    }

    public String getValue() {
        return value;
    }

    public String encrypt() throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return encrypt(value);
    }
}
