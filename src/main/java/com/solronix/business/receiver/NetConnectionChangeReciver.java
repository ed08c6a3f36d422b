/*
 * Reacts to connectivity broadcasts by tracking whether data is connected and which network type
 * is active. Whenever Wi-Fi reports connected, it starts the pull-message service and triggers a
 * log upload. When the active type differs from the last one seen, it resyncs stored registration
 * info with the server. The value -100 in lastNetworkType marks "no network", so the first
 * connection after a disconnect always counts as a change.
 */
package com.solronix.business.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solronix.business.tools.RegistrationSyncer;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

/**
 * 网络检测监听.
 */
public class NetConnectionChangeReciver extends BroadcastReceiver {
    String tag = "NetConnectionChangeReciver";
    private boolean connected;
    private RegistrationInfo registrationInfo;

    /**
     * -100 is not a valid ConnectivityManager network type, so any real type compares unequal to
     * it.
     */
    private int lastNetworkType = -100;
    LogHelper logHelper;

    public NetConnectionChangeReciver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        logHelper = LogHelper.getInstance(context);
        Log.d(tag, "ConnectivityReceiver: onReceive() is called with " + intent);

        String action = intent.getAction();

        // Any broadcast other than CONNECTIVITY_ACTION is logged and ignored.
        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d("ConnectivityReceiver", "onReceive() called with " + intent);
            return;
        }
        // When the extra is absent, the default is false, and the code then queries the active
        // network itself.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        // 手机网络和Wi-Fi两个链接都断开了
        if (noConnectivity) {
            lastNetworkType = -100;
            connected = false;
            Log.d(tag, "Data disconnected!");
            LogHelper.log("--onLogin:1073");
        }
        else {
            Log.d(tag, "Data connected!");
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {

                // 获取网络状态与上一次的值比较
                connected = true;
                int networkType = info.getType();

                NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // This runs on every connected broadcast while Wi-Fi is up, even if the type did
                // not change, so pulls and uploads can repeat.
                if (wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    startPullMessageService(context);
                    uploadLogsAfterWifi(context);
                    LogHelper.log("Current net type:  WIFI.");
                }

                Log.d(tag, "current active network:" + info.getTypeName());

                // For example, going from -100 (disconnected) to Wi-Fi, or from mobile to Wi-Fi,
                // triggers one sync and then records the new type.
                if (lastNetworkType != networkType) {
                    // 同步注册信息到服务器
                    registrationInfo = RegistrationStore.getInfo(context);
                    if (registrationInfo != null) {
                        RegistrationSyncer.syncRegistration(context, tag, registrationInfo);
                    }

                    Log.d(tag, "Network type changed!");
                    lastNetworkType = networkType;
                }
            } else {
                lastNetworkType = -100;
                connected = false;
                Log.w(tag, "No network!");
            }
        }
    }

    /**
     * No extras are added, so PullMessageService uses "0" for both message id and type.
     */
    private void startPullMessageService(Context context) {
        Intent startServiceIntent = new Intent();
        startServiceIntent.setAction("com.solronix.business.action.PullMessage");
        startServiceIntent.setPackage(context.getPackageName());
        context.startService(startServiceIntent);
    }

    private void uploadLogsAfterWifi(Context context) {
        logHelper.info(tag, "Start uploadLogFile After Wifi changed");
        Log.d(tag, "Start uploadLogfile After Wifi changed!");

        // uploadLogs runs first, and the upload service is started only if canUpload then reports
        // true.
        LogHelper.getInstance(context).uploadLogs();
        if (logHelper.canUpload()) {
            Intent intent = new Intent();
            intent.setAction("com.solronix.business.action.LOGUPLOAD");
            intent.setPackage(context.getPackageName());
            context.startService(intent);
            Log.d(tag, "Start uploadLogfile After Wifi changed success!");
        }
    }

}
