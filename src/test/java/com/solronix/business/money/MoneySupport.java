/*
 * Drives the app's own launch and login screens under Robolectric and holds small helpers the
 * money tests share. These start activities, type into fields, wait for started screens and
 * toasts, and fetch backend pages over HTTP. submitLogin resets the backend and clears stored
 * registration before each login, so every test starts from seeded data and an empty session.
 * login then waits until the app moves on to the main screen.
 */
package com.solronix.business.money;

import static com.solronix.business.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.activity.LaunchActivity;
import com.solronix.business.ui.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The money tests' way into the app: the launch page, then a password login, as a user does.
 */
final class MoneySupport {
    /**
     * Private, so the helper class is never instantiated.
     */
    private MoneySupport() {
    }

    /** Resets the backend and logs in through the app's own screens (the session is real). */
    static void login(String phone, String password) throws Exception {
        LoginActivity login = submitLogin(phone, password);
        waitUntil(() -> {
            // peekNextStartedActivity leaves the intent queued, so callers checking afterwards
            // still see it.
            Intent next = shadowOf(login).peekNextStartedActivity();
            return next != null && MainTabFragmentActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    /** Resets the backend, fills in the login screen after the launch page and taps 登录; the login screen. */
    static LoginActivity submitLogin(String phone, String password) throws Exception {
        TestSupport.resetBackend();
        // The reset can leave the API host unset for a while, and login requests need it.
        waitUntil(() -> ServerEndpoints.apiHost != null);
        // Clearing stored registration makes the login run without any earlier session.
        RegistrationStore.clearInfo(RuntimeEnvironment.getApplication());
        View start = Robolectric.buildActivity(LaunchActivity.class).setup().get().findViewById(R.id.activity_launch_btn);
        // The launch layout may not have the button, so the click is skipped when the view is
        // absent.
        if (start != null) {
            start.performClick();
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_password_username, phone);
        type(login, R.id.et_passwd, password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Starts the screen an earlier screen asked for with this intent. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks and returns the intent of the screen the click (or the work it starts) opens. */
    static Intent clickOpens(Activity activity, int id) throws Exception {
        return clickOpens(activity, activity.findViewById(id));
    }

    static Intent clickOpens(Activity activity, View view) throws Exception {
        // Clearing first keeps an intent started earlier from being taken for the one this click
        // opens.
        shadowOf(activity).clearNextStartedActivities();
        view.performClick();
        return nextStarted(activity);
    }

    static Intent nextStarted(Activity activity) throws Exception {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Unlike peek, this removes the intent from the queue, so the next call waits for a new
        // screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for a toast (plain or the app's SuperToast) with this text. */
    static void waitForToast(String text) throws Exception {
        try {
            waitUntil(() -> text.equals(latestToast()));
        } catch (AssertionError e) {
            // Rethrows with the text of the last toast, so a failure shows what appeared instead.
            throw new AssertionError("toast \"" + text + "\" not shown; last: " + latestToast());
        }
    }

    static String latestToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with a TextView as its view is read from that view; otherwise the shadow's
        // recorded toast text is used.
        return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    /** A page of the backend stand-in, as a WebView with the app's bridge would get it. */
    static String page(String pathAndQuery) throws Exception {
        // BACKEND is prefixed to the argument, so callers pass only path and query. The body is
        // read whole and decoded as UTF-8.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TestSupport.BACKEND + pathAndQuery).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
