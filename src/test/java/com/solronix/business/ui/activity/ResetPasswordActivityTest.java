/*
 * Walks the forgotten-password flow end to end against the test backend. The login screen's link
 * opens the phone step, which starts the code step for a result; that step must reject mismatched
 * new passwords and then accept matching ones. Afterwards the old password must fail and the new
 * one must log in. Steps run as background work, so every check polls with waitUntil instead of
 * idling the looper once.
 */
package com.solronix.business.ui.activity;

import static com.solronix.business.TestSupport.waitUntil;
import static com.solronix.business.ui.activity.LoginActivityTest.passwordLogin;
import static com.solronix.business.ui.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.registration.RegistrationStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        TestSupport.resetBackend();
        // Requests need the server endpoints, so the test waits until pushHost has been set after
        // the backend reset.
        waitUntil(() -> ServerEndpoints.pushHost != null);
        LoginActivity login = LoginActivityTest.start();
        login.findViewById(R.id.forgot_password).performClick();
        Intent toReset = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), toReset.getComponent().getClassName());

        ResetPasswordActivity phoneStep = Robolectric.buildActivity(ResetPasswordActivity.class, toReset).setup().get();
        type(phoneStep, R.id.et_my_phone, "13800000002");
        // Clears earlier starts so that only what btn_next launches is seen by the for-result
        // checks.
        shadowOf(phoneStep).clearNextStartedActivities();
        phoneStep.findViewById(R.id.btn_next).performClick();
        waitUntil(() -> shadowOf(phoneStep).peekNextStartedActivityForResult() != null);
        Intent toCode = shadowOf(phoneStep).getNextStartedActivityForResult().intent;
        assertEquals(ResetPasswordActivity2.class.getName(), toCode.getComponent().getClassName());

        ResetPasswordActivity2 codeStep = Robolectric.buildActivity(ResetPasswordActivity2.class, toCode).setup().get();
        // The code comes from TestSupport for the same number entered in the phone step.
        type(codeStep, R.id.et_Verification_code, TestSupport.smsCode("13800000002"));
        type(codeStep, R.id.et_my_new_passwd1, "NewPass99");
        type(codeStep, R.id.et_my_new_passwd2, "Other999");
        codeStep.findViewById(R.id.btn_next2).performClick();
        // Mismatched entries must be stopped with this toast before anything is sent.
        waitUntil(() -> "新密码输入不一致".equals(ShadowToast.getTextOfLatestToast()));
        type(codeStep, R.id.et_my_new_passwd2, "NewPass99");
        codeStep.findViewById(R.id.btn_next2).performClick();
        waitUntil(codeStep::isFinishing);
        // A successful reset finishes the code step with RESULT_OK for the phone step that started
        // it.
        assertEquals(Activity.RESULT_OK, shadowOf(codeStep).getResultCode());

        LoginActivity oldPassword = LoginActivityTest.start();
        type(oldPassword, R.id.et_password_username, "13800000002");
        type(oldPassword, R.id.et_passwd, "Agent5678");
        oldPassword.findViewById(R.id.btn_login).performClick();
        EditText passwordField = oldPassword.findViewById(R.id.et_passwd);
        // The test treats the cleared password field as the sign that the old password was
        // refused.
        waitUntil(() -> passwordField.getText().length() == 0);

        passwordLogin(LoginActivityTest.start(), "13800000002", "NewPass99");
        // A successful login with the new password must leave registration info stored.
        assertTrue(RegistrationStore.getInfo(RuntimeEnvironment.getApplication()) != null);
    }
}
