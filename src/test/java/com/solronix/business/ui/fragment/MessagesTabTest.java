package com.solronix.business.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.msg.MsgSummaryItemDomain;
import com.solronix.business.service.BingdingUCIDService;
import com.solronix.business.service.PullMessageService;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages tab's jobs against the backend stand-in (stubs/backend/src/backend/MsgApi.java),
 * after logging in through the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBackend();
        TestSupport.waitUntil(() -> ServerEndpoints.socketHost != null);
        RegistrationStore.clearInfo(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_password_username)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_passwd)).setText("Pass1234");
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null && RegistrationStore.getInfo(app) != null);
    }

    private Map<String, Integer> unreadByType() {
        Map<String, Integer> unread = new HashMap<>();
        List<MsgSummaryItemDomain> list = AppVersionStore.getInstance(app).getMsgSummaryList();
        for (MsgSummaryItemDomain item : list) unread.put(item.getMsgType(), item.getUnread());
        return unread;
    }

    private static String backend(String method, String path, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TestSupport.BACKEND + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Job 2: the push service's broadcasts: a client id is bound, a control command is run and answered. */
    @Test
    public void pushBroadcastsBindTheClientAndRunControlCommands() throws Exception {
        Intent clientId = new Intent("com.igexin.sdk.action.solronix").setPackage(app.getPackageName())
                .putExtra("action", 10002).putExtra("clientid", "cid-0042");
        app.sendBroadcast(clientId);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals(BingdingUCIDService.class.getName(), bind.getComponent().getClassName());
        Robolectric.buildService(BingdingUCIDService.class, bind).create().startCommand(0, 1);
        TestSupport.waitUntil(() -> "1".equals(AppVersionStore.getInstance(app).getBindingStatus("13800000001")));
        assertTrue(backend("GET", "/test/msg/state", null).contains("\"13800000001\":\"cid-0042\""));

        backend("POST", "/test/msg/control", "{\"phone\":\"13800000001\",\"op\":\"LOG_WORK\",\"operator\":\"admin\"}");
        Intent command = new Intent("com.igexin.sdk.action.solronix").setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", "{\"type\":\"2\",\"uid\":\"13800000001\"}".getBytes("UTF-8"));
        app.sendBroadcast(command);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TestSupport.waitUntil(() -> backend("GET", "/test/msg/state", null).contains("\"result\""));
        String state = backend("GET", "/test/msg/state", null);
        assertTrue(state, state.contains("\"result\":{\"op\":\"LOG_WORK\",\"target\":\"\",\"msgId\":\"C1\""));

        // A message payload starts the pull.
        app.sendBroadcast(new Intent(command).putExtra("payload", "{\"type\":\"1\",\"uid\":\"13800000001\",\"id\":\"0\"}".getBytes("UTF-8")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> "com.solronix.business.action.PullMessage".equals(i.getAction())));
    }

    /** Job 2: the pull service (as the tab starts it) pulls and fetches the member's messages once. */
    @Test
    public void pullServiceFetchesNewMessagesIntoTheStore() throws Exception {
        Intent pull = new Intent("com.solronix.business.action.PullMessage").setPackage(app.getPackageName())
                .putExtra("MSG_ID", "0").putExtra("MSG_TYPE", "1");
        Robolectric.buildService(PullMessageService.class, pull).create().startCommand(0, 1);
        TestSupport.waitUntil(() -> unreadByType().size() == 2);
        assertEquals(Integer.valueOf(1), unreadByType().get("100"));
        assertEquals(Integer.valueOf(2), unreadByType().get("200"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.solronix.yuanmeng.action.refreshComplete".equals(i.getAction())));
        // A second pull finds nothing new: delivered messages are not handed out again.
        Robolectric.buildService(PullMessageService.class, pull).create().startCommand(0, 2);
        Thread.sleep(500);
        assertEquals(Integer.valueOf(2), unreadByType().get("200"));
    }
}
