/*
 * Drives the upload services and the connectivity receiver against the test backend. setUp resets
 * the backend, waits for the endpoint fields, clears any registration and makes Wi-Fi the active
 * connected network, and every test relies on that state. loginScreenOnWifi supplies the
 * LogUploadService intent, and runUntilStopped runs such an intent to its end. received and
 * keptLog then compare what reached the server with what stays on disk.
 */
package com.solronix.business.service;

import static com.solronix.business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The services that run by themselves: log and usage-log upload, against the backend's log server,
 * and the network receiver that starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBackend();
        // A non-null pushHost is taken as the sign that ServerEndpoints holds the reset backend's
        // addresses, including the log port changed below.
        waitUntil(() -> ServerEndpoints.pushHost != null);
        RegistrationStore.clearInfo(app);
        // A connected, available Wi-Fi network with subtype 0; on this state the login screen
        // starts the log upload, which loginScreenOnWifi asserts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * On Wi-Fi the login screen asks LogHelper for the log upload: the intent of the service it starts.
     */
    private Intent loginScreenOnWifi() {
        // Gives the upload something to send; the line shows up on the server and in the files as
        // tag and text joined by a space, "Test before login".
        LogHelper.getInstance(app).writeLog("Test", "before login", null);
        // Drops services started earlier, so the next started service is the one the login screen
        // starts.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LogUploadService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Service> T runUntilStopped(Class<T> type, Intent intent) throws Exception {
        // Passes flags 0 and start id 1. The work does not end inside startCommand, so waiting for
        // stopSelf is what marks the end, after a good upload and after a failed one alike.
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /**
     * Joins the content of every received log of the given type, in the order the backend returns
     * them; no match gives an empty string.
     */
    private static String received(String type) throws Exception {
        StringBuilder text = new StringBuilder();
        for (JsonElement log : TestSupport.receivedLogs()) {
            if (log.getAsJsonObject().get("type").getAsString().equals(type)) {
                text.append(log.getAsJsonObject().get("content").getAsString());
            }
        }
        return text.toString();
    }

    /**
     * What the app's log files still hold.
     */
    private String keptLog() throws Exception {
        StringBuilder text = new StringBuilder();
        // Reads every file beside the log file, so a file deleted after upload no longer adds to
        // the text.
        for (File file : LogHelper.getInstance(app).getLogFile().getParentFile().listFiles()) {
            text.append(Files.readString(file.toPath()));
        }
        return text.toString();
    }

    @Test
    public void logFilesAreSentToTheLogServerAndRemoved() throws Exception {
        runUntilStopped(LogUploadService.class, loginScreenOnWifi());
        assertTrue(received("log").contains("Test before login"));
        assertFalse(keptLog().contains("Test before login"));
        // the usage log (the login screen's entries) waits for switch 60, which login turns on
        assertEquals("", received("behavior"));
    }

    @Test
    public void failedUploadKeepsTheFiles() throws Exception {
        Intent intent = loginScreenOnWifi();
        // Port 1 makes the connection fail. The real port goes back in finally, so later tests
        // still reach the server even if the wait times out.
        int port = ServerEndpoints.logPort1;
        ServerEndpoints.logPort1 = 1;   // the log server can't be reached
        try {
            runUntilStopped(LogUploadService.class, intent);
        } finally {
            ServerEndpoints.logPort1 = port;
        }
        assertEquals(0, TestSupport.receivedLogs().size());
        assertTrue(keptLog().contains("Test before login"));
    }

    /**
     * After a login (which turns on the usage-log switch) the network goes and comes back on Wi-Fi:
     * the receiver starts the message pull, both log uploads and the push binding.
     */
    @Test
    public void networkBackOnWifiStartsPullUploadsAndBinding() throws Exception {
        // Logs in through the form; the next started activity signals that the login reply was
        // handled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_password_username)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_passwd)).setText("Pass1234");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Adds a usage entry after login so the usage upload has something to send; its code is
        // looked for in the uploaded content at the end.
        ActionStatistics.getInstance(app).record("20010000");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // Both the active network and the Wi-Fi slot go null and the broadcast reports no
        // connectivity, so the receiver sees a real loss before the return. idle delivers the
        // broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Services started by the disconnect are dropped, so only the reconnect's starts are
        // counted.
        shadowOf(app).clearStartedServices();

        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Without EXTRA_NO_CONNECTIVITY the broadcast reads as connected, and the receiver finds
        // the restored Wi-Fi info.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        Intent usageUpload = null;
        // Drains the started services in start order. resolveService maps each intent to its
        // service class, which also covers intents that name no component.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
            started.add(service.serviceInfo.name.replace("com.solronix.business.service.", ""));
            usageUpload = service.serviceInfo.name.equals(UserBehaviorLogUploadService.class.getName()) ? intent : usageUpload;
        }
        assertEquals(Arrays.asList("PullMessageService", "LogUploadService", "UserBehaviorLogUploadService", "BingdingUCIDService"), started);
        runUntilStopped(UserBehaviorLogUploadService.class, usageUpload);
        assertTrue(received("behavior").contains(",20010000"));
    }
}
