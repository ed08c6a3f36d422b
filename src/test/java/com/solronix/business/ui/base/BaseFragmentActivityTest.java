/*
 * Checks that the alarm broadcast watched by the base activity ends a signed-in session. The test
 * stores a registration, opens the main screen, sends ACTION_ALARM with a message, and confirms
 * the dialog. The stored registration must then be cleared, and LoginActivity must be started from
 * the main screen.
 */
package com.solronix.business.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentActivityTest {

    @Test
    public void alarmBroadcastEndsTheSessionAndOpensLogin() {
        Context app = RuntimeEnvironment.getApplication();
        // Cached and then saved, so the main screen opens as signed in.
        RegistrationStore.setCachedInfo(new RegistrationInfo("13800000001", "hash", 7L, 2, "1", "15", "phone", "D100"));
        RegistrationStore.saveCurrent(app);
        // the main screen's own requests (banners) would fail on this made-up session: held back
        ShadowPausedAsyncTask.overrideExecutor(task -> {
        });
        MainTabFragmentActivity main = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
        // Clears what setup started so the next started activity can only come from the alarm
        // handling.
        shadowOf(main).clearNextStartedActivities();

        app.sendBroadcast(new Intent(BaseFragmentActivity.ACTION_ALARM).putExtra("msg", "登录已失效"));
        // The broadcast is delivered through the main looper, so it must run before the dialog
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("登录已失效", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();

        // Confirming the dialog clears the stored session, so getInfo returns null.
        assertNull(RegistrationStore.getInfo(app));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
