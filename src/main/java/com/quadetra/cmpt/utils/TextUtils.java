/*
 * Null-tolerant checks and joining for character sequences, plus byte-to-hex conversion in which
 * each byte becomes two digits taken from a lower- or upper-case table; both hex helpers without a
 * flag use lower case.
 */
package com.quadetra.cmpt.utils;

/**
 * Null-safe string helpers and hex encoding.
 */
public class TextUtils {
    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    /**
     * Null and a zero-length sequence count as empty.
     */
    public static boolean isEmpty(CharSequence str) {
        return null == str || str.length() <= 0;
    }

    /**
     * Compares the contents; two nulls are equal.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (null == a || null == b) {
            return false;
        }
        // contentEquals compares characters, so a String and a StringBuilder holding the same text
        // are equal.
        return a.toString().contentEquals(b);
    }

    /**
     * A null element is appended as the text null, while a null tokens array throws on its length.
     */
    public static String join(CharSequence delimiter, Object[] tokens) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            if (0 < i) {
                sb.append(delimiter);
            }
            sb.append(tokens[i]);
        }
        return sb.toString();
    }

    public static String bytesToHexString(byte[] data) {
        return encodeHexString(data, true);
    }

    public static String encodeHexString(byte[] data) {
        return encodeHexString(data, true);
    }

    public static String encodeHexString(byte[] data, boolean toLowerCase) {
        final char[] digits = toLowerCase ? HEX_LOWER : HEX_UPPER;
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops sign-extended bits: byte 0xA5 is -91, which shifts to -6 and masks to
            // 10, giving 'a', and its low nibble 5 gives '5'.
            out[2 * i] = digits[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = digits[data[i] & 0x0F];
        }
        return new String(out);
    }
}
