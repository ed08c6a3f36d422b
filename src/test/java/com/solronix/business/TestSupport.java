package com.solronix.business;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: waiting for the app's background work, and the backend stand-in's test
 * calls (stubs/backend, 127.0.0.1:18080).
 */
public final class TestSupport {
    public static final String BACKEND = "http://127.0.0.1:18080";

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 s.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /**
     * Puts the backend back to its seed data.
     */
    public static void resetBackend() throws Exception {
        call("POST", "/test/reset");
    }

    /**
     * The SMS code the backend issued last for the phone.
     */
    public static String smsCode(String phone) throws Exception {
        return JsonParser.parseString(call("GET", "/test/smsCode?phone=" + phone)).getAsJsonObject().get("code").getAsString();
    }

    /**
     * Ages the phone's sessions past their lifetime: the backend answers 401 to them.
     */
    public static void expireSession(String phone) throws Exception {
        call("POST", "/test/expire?phone=" + phone);
    }

    private static String call(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
