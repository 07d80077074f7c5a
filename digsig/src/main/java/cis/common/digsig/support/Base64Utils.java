package cis.common.digsig.support;

import java.util.Base64;

/**
 * Base64 text of binary data such as signatures, certificates and certificate paths.
 */
public abstract class Base64Utils {

    /**
     * The basic encoder writes one line with padding and no line breaks.
     */
    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks inside the text are ignored, as XML signatures often wrap their Base64 values.
     */
    public static byte[] base64Decode(String base64Data) {
        return Base64.getMimeDecoder().decode(base64Data);
    }
}
