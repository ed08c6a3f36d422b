/*
 * Clicks help on the login screen and checks that HelpActivity is what gets started. It then
 * builds HelpActivity from that same intent and checks that its WebView loaded the backend's help
 * page.
 */
package com.solronix.business.ui.activity;

import static com.solronix.business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.solronix.business.R;
import com.solronix.business.config.ServerEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpFromLoginLoadsTheBackendsHelpPage() throws Exception {
        // Waits for ServerEndpoints.fileHost before opening help, because the loaded address is
        // checked against the backend's.
        waitUntil(() -> ServerEndpoints.fileHost != null);
        LoginActivity login = LoginActivityTest.start();
        login.findViewById(R.id.login_tv_help).performClick();
        Intent toHelp = shadowOf(login).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), toHelp.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, toHelp).setup().get();
        WebView page = help.findViewById(R.id.help_web);
        // Only the prefix is compared, so any query text after the page name is accepted.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/omc/info/help.html"));
    }
}
