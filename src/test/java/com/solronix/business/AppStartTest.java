package com.solronix.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.registration.TokenCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void bootLoadsSeededServerList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof YMengApp);
        // The server list loads in the background, so apiHost is polled every 50 ms for up to 10 s
        // instead of being read once.
        long end = System.currentTimeMillis() + 10000;
        while (ServerEndpoints.apiHost == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("127.0.0.1", ServerEndpoints.apiHost);
        // With the seeded list, the path is joined to the http scheme, host and port 18080 even
        // though buildUrl is given the extra arguments 3 and 1.
        assertEquals("http://127.0.0.1:18080/ems/c/member/smsCode",
                ServerEndpoints.buildUrl("/ems/c/member/smsCode", 3, 1));
        assertEquals(5222, ServerEndpoints.socketPort2);
    }

    @Test
    public void tokenCryptoRoundTrip() {
        String text = "{\"phone\":\"13800000001\",\"名\":\"值\"}";
        // The timestamp is the same in every call and only the key changes in the last check. That
        // check needs decrypt to return a value with the wrong key; if decrypt threw instead, the
        // test would end in an error.
        String sealed = TokenCrypto.encrypt(null, text, "key-1", "1700000000000");
        assertNotEquals(text, sealed);
        assertEquals(text, TokenCrypto.decrypt(null, sealed, "key-1", "1700000000000"));
        assertNotEquals(text, TokenCrypto.decrypt(null, sealed, "key-2", "1700000000000"));
    }
}
