/*
 * Drives LoginActivity through password login, a wrong password, no network, SMS code login, a
 * remembered password, and the choice of screen after login. start, type, screenOpenedBy,
 * nextScreen and passwordLogin are package-level helpers that the other activity tests reuse to
 * reach a logged-in state. setUp resets the backend, waits for ServerEndpoints.pushHost, clears
 * the stored registration and blanks the stored version, so each test starts like a fresh install
 * that has never logged in. The screen that follows login depends on that version state and on the
 * account: welcome pages, the agreement, or the main tabs.
 */
package com.solronix.business.ui.activity;

import static com.solronix.business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.config.ContactCache;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBackend();
        waitUntil(() -> ServerEndpoints.pushHost != null);
        RegistrationStore.clearInfo(app);
        // as after installing: no version stored, so the first login shows the welcome pages
        AppVersionStore.getInstance(app).saveVersionAndState("", 0);
    }

    /**
     * Builds LoginActivity and runs it through setup; every login in these tests starts from a new
     * instance.
     */
    static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Sets the text of an EditText by id; the cast fails if the id belongs to some other kind of
     * view.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks the view and returns the screen that the click opens.
     */
    static String screenOpenedBy(Activity activity, int id) throws Exception {
        // Earlier starts are cleared so the returned screen is the one this click caused, not a
        // leftover.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        return nextScreen(activity);
    }

    static String nextScreen(Activity activity) throws Exception {
        // A start may only follow a network reply, so this waits for one to be queued before
        // taking it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Logs in with the password and returns the screen that login opens.
     */
    static String passwordLogin(LoginActivity login, String phone, String password) throws Exception {
        // Fills the phone, then the password, then clicks login; the button is enabled only once
        // both are filled, as the first test shows.
        type(login, R.id.et_password_username, phone);
        type(login, R.id.et_passwd, password);
        return screenOpenedBy(login, R.id.btn_login);
    }

    @Test
    public void passwordLoginStoresStructureAndOpensNextScreen() throws Exception {
        LoginActivity login = start();
        Button loginButton = login.findViewById(R.id.btn_login);
        type(login, R.id.et_password_username, "13800000001");
        // With only the phone typed, the login button stays disabled.
        assertFalse(loginButton.isEnabled());
        type(login, R.id.et_passwd, "Pass1234");
        assertTrue(loginButton.isEnabled());
        // the first login after installing opens the welcome pages
        assertEquals(WelcomePageActivity.class.getName(), screenOpenedBy(login, R.id.btn_login));
        // A successful login stores the registration under the phone number and fills the contact
        // cache.
        assertEquals("13800000001", RegistrationStore.getInfo(app).getUserId());
        assertFalse(ContactCache.getInstance().getContacts(app).isEmpty());
    }

    @Test
    public void wrongPasswordIsRefusedWithCode614() throws Exception {
        LoginActivity login = start();
        type(login, R.id.et_password_username, "13800000001");
        type(login, R.id.et_passwd, "wrong-password");
        login.findViewById(R.id.btn_login).performClick();
        EditText password = login.findViewById(R.id.et_passwd);
        // A refused login clears the password field, which is the signal to read the toast.
        waitUntil(() -> password.getText().length() == 0);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(ErrorMessages.getInstance().getMessage(614, "密码错误，请重新输入"), toast.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The refused login stores nothing and starts no screen.
        assertNull(RegistrationStore.getInfo(app));
    }

    @Test
    public void withoutNetworkTheDialogShows() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen show a dialog instead of sending the login.
        shadowOf(manager).setActiveNetworkInfo(null);
        LoginActivity login = start();
        type(login, R.id.et_password_username, "13800000001");
        type(login, R.id.et_passwd, "Pass1234");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void smsCodeLogin() throws Exception {
        LoginActivity login = start();
        // Switches the form to SMS login before the SMS phone field is typed.
        login.findViewById(R.id.btn_login_sms).performClick();
        type(login, R.id.et_sms_username, "13800000005");
        Button getCode = login.findViewById(R.id.btn_getcode);
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        // The button text ending with the seconds character means the countdown has begun, so a
        // code has been sent.
        waitUntil(() -> getCode.getText().toString().endsWith("秒"));
        // TestSupport.smsCode gives the code that was sent to that phone.
        type(login, R.id.et_code, TestSupport.smsCode("13800000005"));
        assertEquals(WelcomePageActivity.class.getName(), screenOpenedBy(login, R.id.btn_login));
        assertEquals("13800000005", RegistrationStore.getInfo(app).getUserId());
    }

    @Test
    public void rememberedPasswordFillsTheNextStart() throws Exception {
        LoginActivity login = start();
        // Clicking the row toggles the checkbox.
        login.findViewById(R.id.ll_remenber_password).performClick();
        assertTrue(((CheckBox) login.findViewById(R.id.cb_remenber_password)).isChecked());
        passwordLogin(login, "13800000001", "Pass1234");

        // Only the registration is cleared; the remembered credentials survive this.
        RegistrationStore.clearInfo(app);
        LoginActivity next = start();
        // The phone comes back grouped 3-4-4 with spaces, which is the form's display format.
        assertEquals("138 0000 0001", ((TextView) next.findViewById(R.id.et_password_username)).getText().toString());
        assertEquals("Pass1234", ((TextView) next.findViewById(R.id.et_passwd)).getText().toString());
        assertTrue(next.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void unsignedAgreementOpensTheAgreementFirst() throws Exception {
        assertEquals(CooperationAgreementActivity.class.getName(), passwordLogin(start(), "13800000002", "Agent5678"));
    }

    @Test
    public void loginAfterTheWelcomeWasSeenOpensTheMainScreen() throws Exception {
        // the launch page stores this version, so the welcome pages are not due
        Robolectric.buildActivity(LaunchActivity.class).setup().get()
                .findViewById(R.id.activity_launch_btn).performClick();
        // The same account that opens the welcome pages in the first test now opens the main tabs.
        assertEquals(MainTabFragmentActivity.class.getName(), passwordLogin(start(), "13800000001", "Pass1234"));
    }
}
