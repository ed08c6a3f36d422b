package com.solronix.business.service;

import static com.solronix.business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonElement;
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

/**
 * The services that run by themselves: log and usage-log upload, against the backend's log server.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBackend();
        waitUntil(() -> ServerEndpoints.pushHost != null);
        RegistrationStore.clearInfo(app);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * On Wi-Fi the login screen asks LogHelper for the log upload: the intent of the service it starts.
     */
    private Intent loginScreenOnWifi() {
        LogHelper.getInstance(app).writeLog("Test", "before login", null);
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LogUploadService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Service> T runUntilStopped(Class<T> type, Intent intent) throws Exception {
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    private static String received(String type) throws Exception {
        StringBuilder text = new StringBuilder();
        for (JsonElement log : TestSupport.receivedLogs()) {
            if (log.getAsJsonObject().get("type").getAsString().equals(type)) {
                text.append(log.getAsJsonObject().get("content").getAsString());
            }
        }
        return text.toString();
    }

    private File[] appLogFiles() {
        return LogHelper.getInstance(app).getLogFile().getParentFile().listFiles();
    }

    @Test
    public void logFilesAreSentToTheLogServerAndRemoved() throws Exception {
        runUntilStopped(LogUploadService.class, loginScreenOnWifi());
        assertTrue(received("log").contains("Test before login"));
        assertEquals(java.util.Arrays.toString(appLogFiles()), 0, appLogFiles().length);
    }

    @Test
    public void failedUploadKeepsTheFiles() throws Exception {
        Intent intent = loginScreenOnWifi();
        int port = ServerEndpoints.logPort1;
        ServerEndpoints.logPort1 = 1;   // the log server can't be reached
        try {
            runUntilStopped(LogUploadService.class, intent);
        } finally {
            ServerEndpoints.logPort1 = port;
        }
        assertEquals(0, TestSupport.receivedLogs().size());
        assertEquals(1, appLogFiles().length);
        assertTrue(Files.readString(appLogFiles()[0].toPath()).contains("Test before login"));
    }

    @Test
    public void usageLogIsSentByItsService() throws Exception {
        ActionStatistics.getInstance(app).record("20010000");
        Intent intent = new Intent("com.solronix.business.action.LOGUPLOAD").setPackage(app.getPackageName());
        assertEquals(UserBehaviorLogUploadService.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        runUntilStopped(UserBehaviorLogUploadService.class, intent);
        assertTrue(received("behavior").contains(",20010000"));
        assertEquals(0, ActionStatistics.getInstance(app).getLogFile().length());
    }
}
