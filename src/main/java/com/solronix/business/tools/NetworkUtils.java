/*
 * Reads this build's version code and name from the package info that YMengApp holds, and
 * classifies the active network; connection checks are inherited from NetworkUtils2.
 */
package com.solronix.business.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solronix.business.YMengApp;

/**
 * 网络与版本工具类; the connection checks come from NetworkUtils2.
 */
public class NetworkUtils extends NetworkUtils2 {

    /**
     * From the app's package info, which YMengApp reads once and keeps; "" when it cannot be read.
     */
    public static String getVersionCode(Context context) {
        PackageInfo info = YMengApp.getPackageInfo2();
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    /**
     * Returns "" when the package info is unavailable.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = YMengApp.getPackageInfo2();
        return info == null ? "" : info.versionName;
    }

    /**
     * 当前网络类型: "WIFI", "MOBILE" for any other network, "NONE" without one.
     */
    public static String getNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Any non-Wi-Fi type, Ethernet included, reports MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }
}
