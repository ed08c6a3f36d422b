/*
 * Two roles share this class. An instance runs the update check: it posts this build's package
 * name and version code to the client-package endpoint and routes the answer to a CheckCallback.
 * The check consults ApkUpdater.downloading, so a download already in progress suppresses a second
 * offer. Static helpers read and write the update state in one private SharedPreferences file.
 * Writes use apply(), so they reach disk asynchronously but later reads in the process see them at
 * once.
 */
package com.solronix.business.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpHelper;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.ClientPackage;
import com.solronix.business.domain.PackageModel;
import com.solronix.business.domain.http.HttpBannerPicDomain;

import java.util.ArrayList;

/**
 * 应用更新记录: whether an update package has been downloaded, and its version code and name,
 * kept in SharedPreferences; and the update check against the server's client package.
 */
public class AppUpdatePrefs {

    /**
     * Every key below lives in this one preferences file; changing a key string orphans the value
     * already stored under the old one.
     */
    private static final String PREFS_NAME = "app_update";
    private static final String KEY_DOWNLOADED = "downloaded";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_BANNER_PICS = "banner_pics";
    private static final String KEY_NEW_VERSION = "new_version";
    private static final String KEY_UPDATE_VALID = "update_valid";
    private static final String KEY_UPDATE_VERSION = "update_version";
    private static final String KEY_UPDATE_URL = "update_url";
    /**
     * Holds the newest code on the server, which is distinct from version_code, the code of the
     * package already downloaded.
     */
    private static final String KEY_LATEST_CODE = "latest_version_code";

    /**
     * 检查更新的结果
     */
    public interface CheckCallback {
        void onCheckFailed();

        void onUpdateAvailable(PackageModel pmodel);

        void onAlreadyLatest();

        /**
         * A newer version is there but its package is downloading already.
         */
        void onCheckIgnored();
    }

    private final Context context;
    /**
     * Must be set through setCallback before check() runs, since every outcome of the check calls
     * it.
     */
    private CheckCallback callback;

    public AppUpdatePrefs(Context context) {
        this.context = context;
    }

    public void setCallback(CheckCallback callback) {
        this.callback = callback;
    }

    /**
     * Asks the server for the newest client package (a network call: run it off the main thread)
     * and tells the callback: a target version above this build's version code is an update.
     */
    public void check() {
        // The version code comes from the cached package info; when that is unavailable the
        // current version counts as 0, so any positive target reads as an update.
        PackageInfo packageInfo = YMengApp.getPackageInfo2();
        long current = packageInfo == null ? 0 : packageInfo.versionCode;
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The JSON body is assembled by hand, with the version code sent as a string and osType
        // fixed.
        String params = "{\"packageName\":\"" + context.getPackageName() + "\",\"versionCode\":\"" + current
                + "\",\"osType\":\"2\"}";
        String url = ServerEndpoints.buildUrl("/omc/c/clientPackage/get", 4, 1);
        ClientPackage result = null;
        // A malformed response is only logged; result stays null and falls into the failure branch
        // below.
        try {
            result = GsonProvider.getInstance().getGson().fromJson(
                    HttpHelper.postEncrypted(url, params, true, "", true, timestamp), ClientPackage.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        // A missing or unparsable reply and any code other than 200 both count as a failed check.
        if (result == null || result.getCode() != 200) {
            callback.onCheckFailed();
            return;
        }
        PackageModel model = result.getPackageModel();
        long target = 0;
        try {
            // targetVersion is trimmed, then parsed as a long; a missing model or a non-numeric
            // value leaves target at 0, which the next test reports as already latest.
            target = model == null ? 0 : Long.parseLong(model.targetVersion.trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Example: current 57 and targetVersion " 58 " give target 58, so the callback gets
        // onUpdateAvailable, or onCheckIgnored while ApkUpdater.downloading is true; a target of
        // 57 or less gives onAlreadyLatest.
        if (target <= current) {
            callback.onAlreadyLatest();
        } else if (ApkUpdater.downloading) {
            callback.onCheckIgnored();
        } else {
            callback.onUpdateAvailable(model);
        }
    }

    /**
     * Every static helper opens the same private file through this method, so they all see each
     * other's writes.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whether the chat may log in over the data connection as well (on unless turned off).
     */
    public static boolean isInnerDataEnabled(Context context) {
        // Stored in the update preferences file rather than a separate one; a key that was never
        // written reads as enabled.
        return prefs(context).getBoolean("inner_data", true);
    }

    /**
     * 更新包是否已下载完成
     */
    public static boolean isDownloaded(Context context) {
        return prefs(context).getBoolean(KEY_DOWNLOADED, false);
    }

    public static void setDownloaded(Context context, boolean downloaded) {
        // Written in its own edit, separate from saveVersion's, so the flag and the recorded
        // version can change independently.
        prefs(context).edit().putBoolean(KEY_DOWNLOADED, downloaded).apply();
    }

    /**
     * 记录已下载的版本号和版本名
     */
    public static void saveVersion(Context context, long versionCode, String versionName) {
        // Code and name go in one edit, so after apply a reader never sees a new code paired with
        // an old name.
        prefs(context).edit().putLong(KEY_VERSION_CODE, versionCode).putString(KEY_VERSION_NAME, versionName).apply();
    }

    /**
     * 已下载更新包的版本号, 0 when none was recorded.
     */
    public static long getDownloadedVersion(Context context) {
        // 0 doubles as "nothing recorded" and compares below every real version code.
        return prefs(context).getLong(KEY_VERSION_CODE, 0);
    }

    /**
     * 已下载更新包的版本名, part of its file name; empty when none was recorded.
     */
    public static String getApkVersion(Context context) {
        return prefs(context).getString(KEY_VERSION_NAME, "");
    }

    /**
     * 首页广告图片, as the server last sent them; null when none were stored.
     */
    public static ArrayList<HttpBannerPicDomain> loadBannerPics(Context context) {
        // The list is stored as Gson JSON text; reading it back needs a TypeToken because the
        // generic element type is erased at runtime.
        String json = prefs(context).getString(KEY_BANNER_PICS, null);
        try {
            // Returns null both when nothing was stored and when the stored text no longer parses,
            // so callers cannot tell the two apart.
            return json == null ? null : GsonProvider.getInstance().getGson()
                    .<ArrayList<HttpBannerPicDomain>>fromJson(json, new TypeToken<ArrayList<HttpBannerPicDomain>>() {
                    }.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static void saveBannerPics(Context context, ArrayList<HttpBannerPicDomain> bannerPics) {
        // Gson serialises the whole list; a null list is stored as the text "null", which loads
        // back as null.
        prefs(context).edit().putString(KEY_BANNER_PICS, GsonProvider.getInstance().getGson().toJson(bannerPics)).apply();
    }

    /**
     * 记录服务器上最新的版本名
     */
    public static void saveNewVersion(Context context, String version) {
        prefs(context).edit().putString(KEY_NEW_VERSION, version).apply();
    }

    /**
     * 记录更新信息: whether the current version may still be used, the new version's name and
     * its download address.
     */
    public static void saveUpdateInfo(Context context, boolean valid, String showVersion, String url) {
        // The three fields go in one edit and are applied together.
        prefs(context).edit().putBoolean(KEY_UPDATE_VALID, valid).putString(KEY_UPDATE_VERSION, showVersion)
                .putString(KEY_UPDATE_URL, url).apply();
    }

    /**
     * 记录最新版本号
     */
    public static void saveVersionCode(Context context, long versionCode) {
        // Kept under latest_version_code, apart from the downloaded package's version_code.
        prefs(context).edit().putLong(KEY_LATEST_CODE, versionCode).apply();
    }
}
