/*
 * Subclasses use encrypt and decrypt as a pair. decrypt undoes encrypt only because both build the
 * cipher from the same transformation, key bytes and charset. Changing any of these constants
 * leaves passcodes already saved undecryptable.
 */
package cis.common.digsig.signer.service;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a passcode for the saved settings, and decrypts it back: AES with the application's own
 * key, the cipher text in Base64.
 */
public abstract class Encryptable {

    private static final String ALGORITHM = "AES";

    /**
     * PKCS5Padding pads to whole 16-byte AES blocks: a 6-character ASCII passcode becomes 16 bytes
     * of cipher text, which is 24 Base64 characters.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final String CHARSET = "UTF-8";

    /**
     * Its UTF-8 bytes are used directly as the AES key, so it must keep a valid AES key length
     * such as 16 bytes, or init throws InvalidKeyException.
     */
    private static final String KEY = "cis.digsig.key16";

    protected String encrypt(String plainText) throws NoSuchAlgorithmException, UnsupportedEncodingException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(CHARSET), ALGORITHM));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(CHARSET)));
    }

    protected String decrypt(String encryptedText) throws NoSuchAlgorithmException, UnsupportedEncodingException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(CHARSET), ALGORITHM));
        // Input that is not Base64 throws IllegalArgumentException from the decoder, and a decoded
        // length that is not a multiple of 16 throws IllegalBlockSizeException.
        return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText)), CHARSET);
    }
}
