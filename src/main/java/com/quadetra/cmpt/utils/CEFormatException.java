package com.quadetra.cmpt.utils;

import java.io.IOException;

/**
 * The <code>CEFormatException</code> is a subclass of <code>IOException</code>.
 */
public class CEFormatException extends IOException {
    /**
     * The message is handed unchanged to IOException.
     */
    public CEFormatException(String message) {
        super(message);
    }
}
