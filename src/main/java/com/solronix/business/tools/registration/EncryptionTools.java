/*
 * Wraps four routines of the loaded native library behind one shared instance. Each public method
 * picks a mode constant and forwards to crypt, which checks the inputs, turns strings into bytes,
 * calls the matching native method with the stored context, and converts the result to or from
 * single-line Base64. crypt is synchronized on the instance, so native calls made through it run
 * one at a time. Rejected input, a null native result or an exception all yield null rather than a
 * thrown error.
 */
package com.solronix.business.tools.registration;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

/**
 * Encryption util class backed by the native "encryption" library
 */
public class EncryptionTools {
    /**
     * Created by the first getInstance call and kept for the life of the process; later calls
     * ignore their context argument.
     */
    private static EncryptionTools instance;

    /**
     * Selectors that crypt uses to choose which native routine runs; any other value makes crypt
     * return null.
     */
    private static final int MODE_ENCODE = 0;
    private static final int MODE_DECODE = 1;
    private static final int MODE_GET_TOKEN = 2;
    private static final int MODE_GET_XMPP_TOKEN = 3;

    static {
        // Runs once when the class is initialized, so the native methods below resolve before any
        // instance exists; if the library cannot be loaded, loading the class throws.
        System.loadLibrary("encryption");
    }

    private Context context;

    private EncryptionTools(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance, building it with the given context only when none exists yet.
     */
    public static synchronized EncryptionTools getInstance(Context context) {
        if (instance == null) {
            synchronized (EncryptionTools.class) {
                if (instance == null) {
                    instance = new EncryptionTools(context);
                }
            }
        }
        return instance;
    }

    /**
     * Content and password must both be non-empty or the result is null; time is passed to the
     * native routine unchanged.
     */
    public String encode(String content, String password, long time) {
        return crypt(content, password, null, 0, time, MODE_ENCODE);
    }

    public String decode(String string, String password, long time) {
        return crypt(string, password, null, 0, time, MODE_DECODE);
    }

    /**
     * length is forwarded to native code as given; crypt does not check it against the array, so
     * callers such as RegistrationInfo compute it themselves.
     */
    public String getToken(String[] array, int length, long time) {
        return crypt(null, null, array, length, time, MODE_GET_TOKEN);
    }

    public String getXmppToken(String[] array, int length, long time) {
        return crypt(null, null, array, length, time, MODE_GET_XMPP_TOKEN);
    }

    /**
     * option decides which inputs matter: modes 0 and 1 use string and password, modes 2 and 3 use
     * array and length, and the unused ones are passed as null or 0.
     */
    private synchronized String crypt(String string, String password, String[] array, int length, long time, int option) {
        String result = null;
        if (option == MODE_ENCODE) {
            if (!TextUtils.isEmpty(string) && !TextUtils.isEmpty(password)) {
                try {
                    // UTF-8 bytes go to native code and the output becomes NO_WRAP Base64, a
                    // one-line ASCII string; the decode branch undoes both steps in reverse order.
                    byte[] data = string.getBytes("UTF-8");
                    byte[] encryptData = encode(context, data, password, time);
                    if (encryptData != null) {
                        result = new String(Base64.encode(encryptData, Base64.NO_WRAP), "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (option == MODE_DECODE) {
            if (!TextUtils.isEmpty(string) && !TextUtils.isEmpty(password)) {
                try {
                    // Base64.decode throws IllegalArgumentException on malformed text, which the
                    // catch turns into a null result.
                    byte[] data = Base64.decode(string, Base64.NO_WRAP);
                    byte[] decryptData = decode(context, data, password, time);
                    if (decryptData != null) {
                        result = new String(decryptData, "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (option == MODE_GET_TOKEN) {
            // Only a null or zero-length array is rejected here; null entries inside it still
            // reach native code.
            if (array != null && array.length != 0) {
                byte[] token = getToken(context, array, length, time);
                if (token != null) {
                    try {
                        result = new String(Base64.encode(token, Base64.NO_WRAP), "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = null;
                    }
                }
            }
        } else if (option == MODE_GET_XMPP_TOKEN) {
            if (array != null && array.length != 0) {
                byte[] token = getXmppToken(context, array, length, time);
                if (token != null) {
                    try {
                        result = new String(Base64.encode(token, Base64.NO_WRAP), "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    private native byte[] encode(Context context, byte[] data, String password, long time);

    private native byte[] decode(Context context, byte[] data, String password, long time);

    private native byte[] getToken(Context context, String[] array, int length, long time);

    private native byte[] getXmppToken(Context context, String[] array, int length, long time);
}
