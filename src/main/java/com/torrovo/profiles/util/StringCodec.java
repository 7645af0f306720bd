/*
 * Converts bytes to single-line Base64 text and back. Any decode failure, including null input,
 * becomes an IOException, so callers handle one checked error.
 */
package com.torrovo.profiles.util;

import android.util.Base64;

import java.io.IOException;

/**
 * Turns stored bytes into text that can sit inside a rule string or a preference (Base64: no ';', space, '&', '#' or '~')
 * and back.
 */
public final class StringCodec {

    private StringCodec() {
    }

    public static String encode(byte[] bytes) {
        // NO_WRAP keeps the output on one line, with no line breaks to split a stored value.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Text that encode did not make surfaces as an IOException. */
    public static byte[] decode(String text) throws IOException {
        if (text == null) {
            throw new IOException("nothing to decode");
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("not encoded data: " + text, e);
        }
    }
}
