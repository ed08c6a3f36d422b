package com.solronix.business.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.solronix.business.domain.http.HttpBannerPicDomain;

import java.util.ArrayList;

/**
 * 应用更新记录: whether an update package has been downloaded, and its version code and name,
 * kept in SharedPreferences.
 */
public class AppUpdatePrefs {

    private static final String PREFS_NAME = "app_update";
    private static final String KEY_DOWNLOADED = "downloaded";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_BANNER_PICS = "banner_pics";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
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

    /**
     * 首页广告图片, as the server last sent them; null when none were stored.
     */
    public static ArrayList<HttpBannerPicDomain> loadBannerPics(Context context) {
        String json = prefs(context).getString(KEY_BANNER_PICS, null);
        try {
            return json == null ? null : GsonProvider.getInstance().getGson()
                    .<ArrayList<HttpBannerPicDomain>>fromJson(json, new TypeToken<ArrayList<HttpBannerPicDomain>>() {
                    }.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static void saveBannerPics(Context context, ArrayList<HttpBannerPicDomain> bannerPics) {
        prefs(context).edit().putString(KEY_BANNER_PICS, GsonProvider.getInstance().getGson().toJson(bannerPics)).apply();
    }
}
