package com.solronix.business.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用更新记录: whether an update package has been downloaded, and its version code and name,
 * kept in SharedPreferences.
 */
public class AppUpdatePrefs {

    private static final String PREFS_NAME = "app_update";
    private static final String KEY_DOWNLOADED = "downloaded";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_VERSION_NAME = "version_name";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whether the chat may log in over the data connection as well (on unless turned off).
     */
    public static boolean isInnerDataEnabled(Context context) {
        return prefs(context).getBoolean("inner_data", true);
    }

    /**
     * 更新包是否已下载完成
     */
    public static boolean isDownloaded(Context context) {
        return prefs(context).getBoolean(KEY_DOWNLOADED, false);
    }

    public static void setDownloaded(Context context, boolean downloaded) {
        prefs(context).edit().putBoolean(KEY_DOWNLOADED, downloaded).apply();
    }

    /**
     * 记录已下载的版本号和版本名
     */
    public static void saveVersion(Context context, long versionCode, String versionName) {
        prefs(context).edit().putLong(KEY_VERSION_CODE, versionCode).putString(KEY_VERSION_NAME, versionName).apply();
    }

    /**
     * 已下载更新包的版本号, 0 when none was recorded.
     */
    public static long getDownloadedVersion(Context context) {
        return prefs(context).getLong(KEY_VERSION_CODE, 0);
    }

    /**
     * 已下载更新包的版本名, part of its file name; empty when none was recorded.
     */
    public static String getApkVersion(Context context) {
        return prefs(context).getString(KEY_VERSION_NAME, "");
    }
}
