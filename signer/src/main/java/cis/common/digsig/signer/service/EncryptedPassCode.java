/*
 * Wraps a passcode that is already encrypted and turns it back into plain text through the decrypt
 * routine inherited from Encryptable; KeyStoreConfiguration uses it whenever the passcode is read.
 */
package cis.common.digsig.signer.service;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EncryptedPassCode extends Encryptable {

    private final String value;

    /**
     * Package-private, so code outside the package creates instances through init.
     */
    EncryptedPassCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static EncryptedPassCode init(String value) {
        return new EncryptedPassCode(value);
    }

    public String decrypt() throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return decrypt(value);
    }
}
