/*
 * Holds app-wide values in one lazily created instance: the search unit list, a user key string
 * and a map of sockets keyed by a long. The first getInstance call sets up AppVersionStore, either
 * with defaults or for the registered user, and then starts a background thread that fills the
 * user key and the search units. Until that thread finishes, getSearchUnits returns null and
 * getUserKey returns the empty string.
 */
package com.solronix.business.config;

import android.content.Context;

import com.solronix.business.YMengApp;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.search.base.BaseSearchUnitEntity;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *  统一管理各类默认配置或本地的变量
 */
public class AppConfigManager{

    //查询出来的所有单元
    private volatile ArrayList<BaseSearchUnitEntity> searchUnits;

    /**
     * Overwritten by the init thread when a registration exists, and by setUserKey at any time.
     */
    private String userKey = "";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile AppConfigManager instance;

    /**
     * 连接句柄
     */
    private Map<Long,Socket> sockets = new HashMap<>();

    /**
     * The context here only picks the version store setup; the init thread reads the app context
     * from YMengApp instead.
     */
    private AppConfigManager(Context context){
        RegistrationInfo info = RegistrationStore.getInfo(context);
        if (info == null) {
            AppVersionStore.initDefault(context);
        }else{
            AppVersionStore.initForUser(context,info.getUserId());
        }

        initData();
    }

    /**
     * Only the first call's context is used; later arguments are ignored.
     */
    public static AppConfigManager getInstance(Context context){
        if (instance == null){
            synchronized (AppConfigManager.class){
                if (instance == null){
                    instance = new AppConfigManager(context);
                }
            }
        }
        return instance;
    }

    private void initData(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
                if (info != null){
                    userKey = UserInfoStore.getInstance(YMengApp.getAppContext(),info.getUserId()).getPhotoUrl();
                }

                // The contact map's values are copied into a new list and published by one
                // assignment.
                searchUnits = new ArrayList<>(ContactCache.getInstance().getContacts(YMengApp.getAppContext()).values());
            }
        }).start();
    }

    /**
     * Refills on a new thread. The list is replaced, so one already returned by getSearchUnits()
     * stays as it was.
     */
    public void refreshSearchUnits(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                searchUnits = new ArrayList<>(ContactCache.getInstance().getContacts(YMengApp.getAppContext()).values());
            }
        }).start();
    }

    public ArrayList<BaseSearchUnitEntity> getSearchUnits() {
        return searchUnits;
    }

    public Map<Long, Socket> getSockets() {
        return sockets;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
