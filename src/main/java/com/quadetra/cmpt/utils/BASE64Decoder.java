package com.quadetra.cmpt.utils;

import java.util.Base64;

/**
 * Standard Base64 decoding through java.util.Base64.
 */
public class BASE64Decoder {

    /**
     * @throws CEFormatException when the text is not Base64
     */
    public static byte[] decodeBase64(byte[] data) throws CEFormatException {
        try {
            // The basic decoder rejects line breaks and URL-safe characters.
            return Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            // The unchecked error becomes a checked one that callers must handle.
            throw new CEFormatException(e.getMessage());
        }
    }
}
