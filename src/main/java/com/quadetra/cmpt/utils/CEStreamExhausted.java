package com.quadetra.cmpt.utils;

import java.io.IOException;

/**
 * The exception <code>CEStreamExhausted</code> is a subclass of
 * <code>IOException</code>.
 */
public class CEStreamExhausted extends IOException {
}
