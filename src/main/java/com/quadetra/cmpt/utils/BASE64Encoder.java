package com.quadetra.cmpt.utils;

import java.util.Base64;

/**
 * Standard Base64 encoding through java.util.Base64.
 */
public class BASE64Encoder {

    public static String encodeBase64(byte[] data) {
        // The output has padding and no line breaks, unlike the MIME encoder.
        return Base64.getEncoder().encodeToString(data);
    }
}
