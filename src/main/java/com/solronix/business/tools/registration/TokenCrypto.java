/*
 * Wraps EncryptionTools encode and decode with defaults for the caller. A null context becomes the
 * application context, an empty key becomes a built-in default, and msisdn is parsed as the
 * numeric time argument, falling back to 0 if it is empty or not a number. Both methods return
 * "error" instead of null, and decrypt also cuts the plaintext after its last closing brace.
 */
package com.solronix.business.tools.registration;

import android.content.Context;
import android.text.TextUtils;

import com.solronix.business.YMengApp;

public class TokenCrypto {

    public static String encrypt(Context context, String content, String key, String msisdn)
    {
        if(context == null)
        {
            context = YMengApp.getAppContext();
        }

        String result = "error";
        if (TextUtils.isEmpty(key)) {
            // placeholder default key
            byte[] bytes = new byte[]{'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'};
            try {
                key = new String(bytes, 0, bytes.length, "UTF-8");
            } catch (Exception e) {
                return result;
            }
            if (TextUtils.isEmpty(key))
                return "error";
        }
        long time = 0;
        try {
            // A non-numeric msisdn throws NumberFormatException, which is logged and leaves time
            // at 0.
            if (!TextUtils.isEmpty(msisdn))
                time = Long.parseLong(msisdn);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // Empty content makes EncryptionTools return null, which is turned into "error" below.
        result = EncryptionTools.getInstance(context).encode(content, key, time);
        if (TextUtils.isEmpty(result))
            result = "error";
        return result;
    }

    public static String decrypt(Context context, String content, String key, String msisdn)
    {
        if(context == null)
        {
            context = YMengApp.getAppContext();
        }
        String result = "error";
        if (TextUtils.isEmpty(key)) {
            // placeholder default key
            byte[] bytes = new byte[]{'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'};
            try {
                key = new String(bytes, 0, bytes.length, "UTF-8");
            } catch (Exception e) {
                return result;
            }
            if (TextUtils.isEmpty(key))
                return "error";
        }
        long time = 0;
        try {
            if (!TextUtils.isEmpty(msisdn))
                time = Long.parseLong(msisdn);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        result = EncryptionTools.getInstance(context).decode(content, key, time);
        if (TextUtils.isEmpty(result))
        {
            result = "error";
        }else
        {
            result = trimAfterJsonEnd(result);
        }
        return result;
    }

    /**
     * Keeps the text up to and including the last '}', and returns text without one unchanged; for
     * example, "{"a":1}xyz" becomes "{"a":1}".
     */
    private static String trimAfterJsonEnd(String result)
    {
        String key = "}";
        if(TextUtils.isEmpty(result))
            return result;

        String temp = result;

        if(temp.contains(key))
        {
            temp = result.substring(0, result.lastIndexOf(key)+1);
        }

        return temp;
    }
}
