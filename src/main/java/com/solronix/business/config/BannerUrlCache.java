/*
 * Caches the banner picture list in memory on one instance bound to the application context,
 * loading it from AppUpdatePrefs on the first read. A list with fewer than three entries counts as
 * no cache, so getBannerPics returns null for it.
 */
package com.solronix.business.config;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.solronix.business.domain.http.HttpBannerPicDomain;
import com.solronix.business.tools.AppUpdatePrefs;

import java.util.ArrayList;

//缓存下bannerpic的url
public class BannerUrlCache {

    private static volatile BannerUrlCache instance;

    private Context appContext;

    private ArrayList<HttpBannerPicDomain> bannerPics;

    private BannerUrlCache(Context context){
        if (context == null){
            throw new IllegalArgumentException();
        }
        // Keeps the application context so the long-lived instance holds no shorter-lived one.
        if (!(context instanceof Application)){
            appContext = context.getApplicationContext();
        }else{
            appContext = context;
        }
    }

    public static BannerUrlCache getInstance(Context context){
        if (instance == null){
            synchronized (BannerUrlCache.class){
                if (instance == null){
                    // A null context leaves instance null, so getInstance returns null and the
                    // next call tries again.
                    try {
                        instance = new BannerUrlCache(context);
                    } catch (IllegalArgumentException e) {
                        Log.e("ADBannerUrlCache","context is null");
                    }
                }
            }
        }
        return instance;
    }

    public ArrayList<HttpBannerPicDomain> getBannerPics(){
        // While the field is null, every call reads preferences again; a stored list of two
        // entries is loaded, dropped and reloaded each time.
        if (bannerPics == null){
            bannerPics = AppUpdatePrefs.loadBannerPics(appContext);
        }

        if (bannerPics != null){
            //不足3条时视为无效缓存
            if (bannerPics.size() < 3){
                bannerPics = null;
            }
        }

        return bannerPics;
    }

    public void setBannerPics(ArrayList<HttpBannerPicDomain> bannerPics) {
        this.bannerPics = bannerPics;
    }


}
