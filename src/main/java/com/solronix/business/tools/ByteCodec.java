/*
 * Decodes Base64 text with Android's Base64 after trimming it, and returns an empty payload for
 * blank text or a lone "=" without decoding.
 */
package com.solronix.business.tools;

import android.util.Base64;

/**
 * Base64 as XMPP carries binary data (the SASL success data).
 */
public class ByteCodec {

    /**
     * The bytes of the Base64 text; none for null or empty text.
     */
    public static byte[] decode(String text) {
        if (text == null || text.trim().length() == 0 || text.trim().equals("=")) {
            return new byte[0];
        }
        return Base64.decode(text.trim(), Base64.DEFAULT);
    }
}
