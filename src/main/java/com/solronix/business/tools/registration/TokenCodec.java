/*
 * Converts text to and from the one-line Base64 form used for stored values; decode(encode(s))
 * gives s back for any string.
 */
package com.solronix.business.tools.registration;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of the text that RegistrationStore and CardDataStore keep on disk: Base64 of its UTF-8
 * bytes, one line.
 */
public class TokenCodec {

    /**
     * Returns null for null text.
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        // NO_WRAP keeps line breaks out of the output, so each stored value stays on one line.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Returns null for null text; malformed Base64 throws IllegalArgumentException.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
