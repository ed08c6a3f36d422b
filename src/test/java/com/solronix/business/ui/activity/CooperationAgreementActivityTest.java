/*
 * Logs in an account whose agreement is still unsigned and expects CooperationAgreementActivity
 * next. It then agrees on that screen and expects the welcome pages. Finally it logs in again and
 * expects some other screen, showing that the signing was kept.
 */
package com.solronix.business.ui.activity;

import static com.solronix.business.TestSupport.waitUntil;
import static com.solronix.business.ui.activity.LoginActivityTest.passwordLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.registration.RegistrationStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CooperationAgreementActivityTest {

    @Test
    public void signingTheAgreementIsStoredAndNotAskedAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.resetBackend();
        // Login is attempted only after ServerEndpoints.pushHost has been set.
        waitUntil(() -> ServerEndpoints.pushHost != null);
        assertEquals(CooperationAgreementActivity.class.getName(),
                passwordLogin(LoginActivityTest.start(), "13800000002", "Agent5678"));

        CooperationAgreementActivity agreement = Robolectric.buildActivity(CooperationAgreementActivity.class).setup().get();
        WebView page = agreement.findViewById(R.id.wv_agreement);
        assertEquals("file:///android_asset/agreement/agreement.html", shadowOf(page).getLastLoadedUrl());
        // After the click the agreement screen must finish and must have started
        // WelcomePageActivity.
        agreement.findViewById(R.id.btn_agree).performClick();
        waitUntil(agreement::isFinishing);
        assertEquals(WelcomePageActivity.class.getName(),
                shadowOf(agreement).getNextStartedActivity().getComponent().getClassName());

        // Only the stored registration is cleared, so the second login reaches the agreement check
        // again while whatever records the signing stays in place.
        RegistrationStore.clearInfo(app);
        assertNotEquals(CooperationAgreementActivity.class.getName(),
                passwordLogin(LoginActivityTest.start(), "13800000002", "Agent5678"));
    }
}
