/*
 * Keeps per-user customization in a preferences file named by the registered user id plus
 * "userCustomization": a tab list, a list of extra functions, branding data, and logo and filter
 * flags. Static in-memory caches sit in front of the two lists and the branding data. Getters
 * first call syncWithRegistration, which drops the caches when the registered user changes or
 * disappears, then serve from the cache or load from preferences. Saving branding data also starts
 * a background logo download, whose result is recorded through saveLogoOk.
 */
package com.solronix.business.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpHelper;
import com.solronix.business.domain.http.SpecVersionDomain;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 用户定义的部分客户端数据
 */

public final class UserCustomization
{
    /**
     * Id of the user whose data the caches below hold; null when no registration info exists.
     */
    private static String userKey;

    /**
     * Raw comma-separated tab list; null or empty means the next getTabs reads preferences.
     */
    private static String tabsCache;

    private static String moreFunctionsCache;

    /**
     * Branding data last loaded or saved; null means getSpecVersion rebuilds it from preferences.
     */
    private static SpecVersionDomain specVersionCache;

    /**
     * Must run before any cache is read. If user A's tabs are cached and registration now reports
     * user B, all caches are cleared so that B's file is read instead of A's data being served.
     */
    private static void syncWithRegistration()
    {
        RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
        if (info == null)
        {
            clearCache();
            userKey = null;
        }
        else
        {
            if (!TextUtils.equals(userKey, info.getUserId()))
            {
                clearCache();
            }
            userKey = info.getUserId();
        }
    }

    private static void clearCache()
    {
        tabsCache = null;
        moreFunctionsCache = null;
        specVersionCache = null;
    }

    /**
     * Writes to the file of the current registration; with no registration, nothing is stored or
     * cached.
     */
    public static void saveTabsAndFunctions(String tabs, String moreFunctions)
    {
        RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
        if (info != null)
        {
            SharedPreferences.Editor editor = YMengApp.getAppContext().getSharedPreferences(info.getUserId() + "userCustomization", Context.MODE_PRIVATE).edit();

            if (!TextUtils.isEmpty(tabs))
            {
                String[] strings = tabs.split(",");
                // Kept only with exactly four items, e.g. "a,b,c,d"; "a,b,c" is ignored and the
                // earlier value stays. split drops trailing empty items, so "a,b,c," counts as
                // three.
                if (strings.length == 4)
                {
                    tabsCache = tabs;
                    editor.putString("tabs", tabs);
                }
            }
            if (!TextUtils.isEmpty(moreFunctions))
            {
                String[] strings = moreFunctions.split(",");
                // Same rule as for tabs, but with exactly three items.
                if (strings.length == 3)
                {
                    moreFunctionsCache = moreFunctions;
                    editor.putString("moreFunctions", moreFunctions);
                }
            }

            editor.apply();
        }
    }

    public static void saveSpecVersion(SpecVersionDomain specVersion)
    {
        RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
        if (info != null && specVersion != null)
        {
            // Cached before the write so getSpecVersion returns this very object at once.
            specVersionCache = specVersion;
            SharedPreferences.Editor editor = YMengApp.getAppContext().getSharedPreferences(info.getUserId() + "userCustomization", Context.MODE_PRIVATE).edit();

            editor.putString("buddyName", specVersion.getBuddyName());
            editor.putString("logoPath", specVersion.getLogoPath());
            editor.putString("logoSize", specVersion.getLogoSize());
            editor.putString("copyrightCn", specVersion.getCopyrightCn());
            editor.putString("copyrightEn", specVersion.getCopyrightEn());

            editor.apply();

            // The download runs in the background; isLogoOk turns true only after it finishes with
            // a true result.
            if (!TextUtils.isEmpty(specVersion.getLogoPath()))
            {
                downloadLogo(specVersion.getLogoPath());
            }
        }
    }

    public static void saveLogoOk(boolean isOk)
    {
        RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
        if (info != null)
        {
            SharedPreferences.Editor editor = YMengApp.getAppContext().getSharedPreferences(info.getUserId() + "userCustomization", Context.MODE_PRIVATE).edit();

            editor.putBoolean("isLogoOk", isOk);

            editor.apply();
        }
    }

    public static void saveFilter(boolean isFilter)
    {
        RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
        if (info != null)
        {
            SharedPreferences.Editor editor = YMengApp.getAppContext().getSharedPreferences(info.getUserId() + "userCustomization", Context.MODE_PRIVATE).edit();

            editor.putBoolean("isFilter", isFilter);

            editor.apply();
        }
    }

    /**
     * Returns null when no user is registered or no tab list was saved; otherwise returns the
     * split items.
     */
    public static String[] getTabs()
    {
        String[] strings = null;

        syncWithRegistration();

        if (!TextUtils.isEmpty(userKey))
        {
            if (!TextUtils.isEmpty(tabsCache))
            {
                strings = tabsCache.split(",");
            }
            else
            {
                // An empty stored value leaves the cache empty, so the next call reads preferences
                // again.
                tabsCache = YMengApp.getAppContext().getSharedPreferences(userKey + "userCustomization", Context.MODE_PRIVATE).getString("tabs", "");

                if (!TextUtils.isEmpty(tabsCache))
                {
                    strings = tabsCache.split(",");
                }
            }
        }

        return strings;
    }

    public static String[] getMoreFunctions()
    {
        String[] strings = null;

        syncWithRegistration();

        if (!TextUtils.isEmpty(userKey))
        {
            if (!TextUtils.isEmpty(moreFunctionsCache))
            {
                strings = moreFunctionsCache.split(",");
            }
            else
            {
                moreFunctionsCache = YMengApp.getAppContext().getSharedPreferences(userKey + "userCustomization", Context.MODE_PRIVATE).getString("moreFunctions", "");
                if (!TextUtils.isEmpty(moreFunctionsCache))
                {
                    strings = moreFunctionsCache.split(",");
                }
            }
        }

        return strings;
    }

    /**
     * Unlike the lists, a rebuilt object is cached even when every field is an empty string, so
     * preferences are read once per user until the cache is cleared.
     */
    public static SpecVersionDomain getSpecVersion()
    {
        SpecVersionDomain specVersion = null;

        syncWithRegistration();

        if (!TextUtils.isEmpty(userKey))
        {
            if (specVersionCache != null)
            {
                specVersion = specVersionCache;
            }
            else
            {
                SharedPreferences preferences = YMengApp.getAppContext().getSharedPreferences(userKey + "userCustomization", Context.MODE_PRIVATE);
                specVersionCache = new SpecVersionDomain();

                specVersionCache.setBuddyName(preferences.getString("buddyName", ""));
                specVersionCache.setLogoPath(preferences.getString("logoPath", ""));
                specVersionCache.setLogoSize(preferences.getString("logoSize", ""));
                specVersionCache.setCopyrightCn(preferences.getString("copyrightCn", ""));
                specVersionCache.setCopyrightEn(preferences.getString("copyrightEn", ""));

                specVersion = specVersionCache;
            }
        }

        return specVersion;
    }

    /**
     * Reads preferences on every call with no cache; false when unregistered or never saved.
     */
    public static boolean isLogoOk()
    {
        boolean result = false;

        RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
        if (info != null)
        {
            result = YMengApp.getAppContext().getSharedPreferences(info.getUserId() + "userCustomization", Context.MODE_PRIVATE).getBoolean("isLogoOk", false);
        }

        return result;
    }

    public static boolean isFilter()
    {
        boolean result = false;

        RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
        if (info != null)
        {
            result = YMengApp.getAppContext().getSharedPreferences(info.getUserId() + "userCustomization", Context.MODE_PRIVATE).getBoolean("isFilter", false);
        }

        return result;
    }

    /**
     * Returns the target path of downloadLogo whether or not a file exists there; isLogoOk tells
     * whether the last download reported success.
     */
    public static String getLogoPath()
    {
        return getLogoDirectory() + "logo.jpg";
    }

    /**
     * Both the download and the saveLogoOk call run on the io scheduler, off the caller's thread.
     */
    private static void downloadLogo(final String url)
    {
        Observable.create(new Observable.OnSubscribe<Boolean>()
        {
            @Override
            public void call(Subscriber<? super Boolean> subscriber)
            {
                subscriber.onNext(HttpHelper.downloadFile(url, "logo.jpg", getLogoDirectory()));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Action1<Boolean>()
        {
            @Override
            public void call(Boolean downloaded)
            {
                UserCustomization.saveLogoOk(downloaded);
            }
        });
    }

    private static String getLogoDirectory()
    {
        // A dot-named directory under the path from RegistrationStore.getFilesPath, ending with a
        // separator so that getLogoPath and the download can append the file name.
        return RegistrationStore.getFilesPath(YMengApp.getAppContext()) + File.separator + ".synclogo" + File.separator;
    }
}
