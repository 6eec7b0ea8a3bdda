package com.syrorex.isecurity2_0.util;

/**
 * Base64 text as the library sends and stores it, done by the JDK's codec.
 */
public class Base64 {

    /** One line of Base64 text, no line breaks. */
    public static String encode(byte[] data) {
        // The basic encoder pads with '=' and never inserts line breaks.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Characters outside the Base64 alphabet are skipped, such as line breaks in PEM text and the
     * zero bytes that a zero-padded decrypt leaves behind.
     */
    public static byte[] decode(String data) {
        // The MIME decoder skips non-alphabet characters instead of throwing, unlike the basic
        // decoder.
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
