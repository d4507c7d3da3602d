/*
 * Converts between bytes and Base64 text with java.util.Base64's basic encoder and decoder.
 */
package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648) of bytes, as characters.
 */
public class Base64Coder {
    public static char[] encode(byte[] in) {
        return Base64.getEncoder().encodeToString(in).toCharArray();
    }

    /**
     * Invalid Base64 text throws IllegalArgumentException.
     */
    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
