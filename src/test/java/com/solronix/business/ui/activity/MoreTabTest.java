package com.solronix.business.ui.activity;

import static com.solronix.business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen's "more" tab and the screens it opens, from the app's start: login, main screen,
 * "more".
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBackend();
        waitUntil(() -> ServerEndpoints.pushHost != null);
        RegistrationStore.clearInfo(app);
        AppVersionStore.getInstance(app).saveVersionAndState("", 0);
        // the launch page stores this version, so login opens the main screen
        Robolectric.buildActivity(LaunchActivity.class).setup().get().findViewById(R.id.activity_launch_btn).performClick();
    }

    /**
     * Logs in with the password and opens the main screen's "more" tab.
     */
    private MainTabFragmentActivity moreTab(String phone, String password) throws Exception {
        LoginActivity login = LoginActivityTest.start();
        LoginActivityTest.type(login, R.id.et_password_username, phone);
        LoginActivityTest.type(login, R.id.et_passwd, password);
        return moreTabAfter(login, R.id.btn_login);
    }

    private MainTabFragmentActivity moreTabAfter(LoginActivity login, int loginButton) throws Exception {
        MainTabFragmentActivity main = Robolectric.buildActivity(MainTabFragmentActivity.class, opened(login, loginButton)).setup().get();
        main.findViewById(R.id.tab_more).performClick();
        waitUntil(() -> main.findViewById(R.id.ll_me) != null);
        return main;
    }

    /**
     * Clicks the view and returns the intent of the screen the click opens.
     */
    private static Intent opened(Activity activity, int id) throws Exception {
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheMemberAndMeShowsTheirDetails() throws Exception {
        MainTabFragmentActivity main = moreTab("13800000001", "Pass1234");
        waitUntil(() -> text(main, R.id.me_textView2).equals("张伟"));
        assertEquals("1200", text(main, R.id.integral_textView3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_modify_login_pwd).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_set_login_pwd).getVisibility());

        Intent toMe = opened(main, R.id.ll_me);
        assertEquals(MeActivity.class.getName(), toMe.getComponent().getClassName());
        MeActivity me = Robolectric.buildActivity(MeActivity.class, toMe).setup().get();
        assertEquals("张伟", text(me, R.id.tv_me_name));
        assertEquals("13800000001", text(me, R.id.tv_me_phone));
        assertEquals("华东分公司", text(me, R.id.tv_me_department));
    }
}
