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
