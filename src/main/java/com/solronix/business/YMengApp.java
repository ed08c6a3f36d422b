/*
 * Application entry point that sets up process-wide static state. onCreate stores the application
 * context and installs the crash handler. In the main and :messageservice processes only, it then
 * collects device and package info and starts the config, display and statistics helpers. Store
 * loading and asset copying run on a background thread. The static getters and setters hand this
 * state to the rest of the app. getDeviceInfo, getPackageInfo2 and getImei all read appContext, so
 * they depend on onCreate having set it first.
 */
package com.solronix.business;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.AppConfigManager;
import com.solronix.business.domain.DeviceInfo;
import com.solronix.business.im.media.FileHelper;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.log.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class YMengApp extends Application {
    private static Context appContext;
    private static PackageInfo packageInfo;
    private static DeviceInfo deviceInfo;
    /**
     * Defaults until the setters run: an empty device code, and "0" for the push user id and for
     * the value returned by getChannelId.
     */
    private static String deviceCode = "";
    private static String userId = "0";
    private static String imei = "0";
    /**
     * Assigned both by InitThread and by initMsgStore; whichever runs last decides which store
     * instance is held here.
     */
    private static AppVersionStore msgStore;//消息记录

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Installed before the process check, so crashes in every process reach the handler,
        // including processes that skip the setup below.
        CrashHandler.getInstance(appContext);
        final String TAG = getProcessName(appContext, android.os.Process.myPid());
        // Other processes skip the heavy setup. getProcessName may return null, which the
        // literal-first equals treats as a non-match.
        if ("com.solronix.business".equals(TAG) || "com.solronix.business:messageservice".equals(TAG)) {
            getDeviceInfo();
            getPackageInfo2();
            AppConfigManager.getInstance(appContext);
            DisplayUtils.init(this);
            ActionStatistics.getInstance(appContext).init();
            // Store loading and file copying run off the main thread, so onCreate returns without
            // waiting for them.
            startInitThread();
        }
    }

    private void startInitThread() {
        InitThread initThread = new InitThread();
        initThread.start();
    }


    /**
     * 初始化线程
     */
    private class InitThread extends Thread {
        @Override
        public void run() {
            msgStore = AppVersionStore.getInstance(appContext);
            msgStore.initData();
            msgStore.loadCache();
            copyWltlibAssets();
        }
    }


    /**
     * Finds the process name by matching pid against ActivityManager's running processes. Returns
     * null when the list is null, no entry matches, or the lookup throws.
     */
    public static String getProcessName(Context cxt, int pid) {
        try {
            ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningApps = am
                    .getRunningAppProcesses();
            if (runningApps == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
                if (procInfo.pid == pid) {
                    return procInfo.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 初始化私信数据
     */
    public static void initMsgStore(String accounts) {
        // Replaces the static store that InitThread set with the store for the given account.
        msgStore = AppVersionStore.getInstance(appContext, accounts);
    }


    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the time onCreate runs.
        MultiDex.install(context);
    }


    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Lazily caches the package info with its meta-data. If the package lookup fails the field
     * stays null, and the next call tries again.
     */
    public static PackageInfo getPackageInfo2() {
        if (packageInfo == null) {
            try {
                packageInfo = appContext.getPackageManager()
                        .getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return packageInfo;
    }


    private void copyWltlibAssets() {
        AssetManager assetManager = this.getAssets();
        String[] files;
        try {
            files = assetManager.list("wltlib");
            for (String filename : files) {

                InputStream in = assetManager.open("wltlib/" + filename);
                File outFile = new File(FileHelper.getFilesDir(), filename);
                // Files already present in the target directory are left as they are, so each file
                // name is copied at most once. The asset stream is still opened and then closed
                // for every file.
                if (!outFile.exists()) {
                    OutputStream out = new FileOutputStream(outFile);
                    copyStream(in, out);
                    out.flush();
                    out.close();
                }
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream, writing
        // only the count actually read.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Builds the DeviceInfo on the first call. Later calls reuse it and refresh only the network
     * type, since that can change while the app runs.
     */
    public static DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            //phoneType
            deviceInfo.phoneType = Build.MODEL;
            //osversion
            deviceInfo.osversion = Build.VERSION.RELEASE;
            deviceInfo.appVersionCode = NetworkUtils.getVersionCode(appContext);
            deviceInfo.appVersionName = NetworkUtils.getVersionName(appContext);
            //net
            deviceInfo.net = NetworkUtils.getNetType(appContext);
            deviceInfo.osType = 2;
            LogHelper.log("Device Info : " + deviceInfo.toString());
        } else {
            deviceInfo.net = NetworkUtils.getNetType(appContext);
        }
        return deviceInfo;
    }

    /**
     * Key that closes the token input of RegistrationInfo.generateToken: the same default key that
     * TokenCrypto takes when none is given.
     */
    public static String getTokenKey() {
        byte[] bytes = new byte[]{'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'};
        return new String(bytes);
    }

    public static String getDeviceCode() {
        return deviceCode;
    }

    public static void setDeviceCode(String deviceCode) {
        YMengApp.deviceCode = deviceCode;
    }

    public static String getPushUserId() {
        return userId;
    }

    public static void setPushUserId(String userId) {
        YMengApp.userId = userId;
    }

    public static String getChannelId() {
        return imei;
    }

    public static void setChannelId(String channelId) {
        YMengApp.imei = channelId;
    }

    /**
     * 获取手机识别码
     *
     * @return 手机的识别码
     */
    public static String getImei() {
        // Falls back to "0" when there is no telephony service or the device id is null or empty.
        String devId;

        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            devId = "0";
        } else {
            devId = tm.getDeviceId();
            if (TextUtils.isEmpty(devId)) {
                devId = "0";
            }
        }
        return devId;
    }
}
