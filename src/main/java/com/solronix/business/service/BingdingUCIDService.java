/*
 * Binds the current user id to the push client id on the server, then records the binding locally.
 * onStartCommand signs a timestamp with the stored registration and starts a BindUcidTask unless
 * one is already running. The task's result returns on the main thread and is handed to
 * resultHandler. On code 200, the handler marks the binding status "1" while keeping the current
 * login status. In either case it stops the service.
 */
package com.solronix.business.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.solronix.business.api.HttpApi;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

/**
 * 设备绑定UCID服务.
 */
public class BingdingUCIDService extends Service {

    private String uid;
    private String cid;
    private String signature;
    private AppVersionStore bindingStore;
    public String loginStatus;

    /**
     * Prevents overlapping binds. It is cleared just before the task runs and set again in
     * onBindingResult, so start requests that arrive meanwhile are ignored.
     */
    private boolean ready = true;
    private String classStack;
    private LogHelper logHelper;

    private final String tag = "BingdingUCIDService";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        bindingStore = AppVersionStore.getInstance(context);
        logHelper = LogHelper.getInstance(context);
        logHelper.info(tag,"BingdingUCIDService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logHelper.info(tag,"BingdingUCIDService onStartCommand");
        long timeStamp = System.currentTimeMillis();
        if (intent != null) {
            uid = intent.getStringExtra("uid");
            cid = intent.getStringExtra("cid");
            classStack = intent.getStringExtra("classStack");
            classStack = "BingdingUCIDService-" + classStack;
        }
        // Always replaced by the client id the push receiver stored, so the "cid" extra read above
        // has no effect.
        cid = AmountFormats.pushConfig.clientId;
        RegistrationInfo registrationInfo = RegistrationStore.getInfo(getApplicationContext());
        // Without registration info, no token can be made, so nothing is sent and the service
        // stays started.
        if (registrationInfo == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        if(ready) {
            signature = registrationInfo.generateToken(timeStamp);
            BindUcidTask task = new BindUcidTask(uid, cid, signature, timeStamp + "");
            ready = false;
            task.execute(new String[]{""});
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        logHelper.info(tag,"BingdingUCIDService onDestroy");
        super.onDestroy();
    }

    private final Integer messageWhat = 1;
    /**
     * Created in a field initializer, so the no-argument Handler binds to the looper of the thread
     * that constructs the service, which is the main thread.
     */
    private final Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HttpBase httpBase = (HttpBase) msg.obj;
            // Only code 200 updates the store. Any other code just stops the service, leaving
            // binding status unchanged so a later client-id broadcast can retry.
            switch (httpBase.code) {
                case 200:
                    bindingStore.updateLoginState(bindingStore.getLoginStatus(uid), "1", uid);
                    logHelper.info(tag,"loginStatu: " + loginStatus + "   bindingStatu: 1");
                    stopSelf();
                    break;
                default:
                    stopSelf();
            }

        }
    };

    /**
     * 设备绑定ucid
     */
    class BindUcidTask extends BaseAsyncTask {
        String uid;
        String cid;
        String signature;
        String timestamp;

        HttpBase result;

        public BindUcidTask(String uid, String cid, String signature, String timestamp) {
            this.uid = uid;
            this.cid = cid;
            this.signature = signature;
            this.timestamp = timestamp;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The parameter array is only cast and passed along; bindUcid uses the fields captured
            // in the constructor.
            return bindUcid((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onBindingResult((HttpBase) o);
        }

        protected HttpBase bindUcid(String... params) {
            result = HttpApi.bindUser(uid, cid, signature, timestamp);
            return result;
        }

        protected void onBindingResult(HttpBase httpBase) {
            super.onPostExecute(httpBase);

            // ready is reset before the null check, so a failed request still allows the next
            // start to try again.
            ready = true; //标记结束

            // A null result posts no message, so stopSelf is not reached from this path.
            if (httpBase != null) {
                Message msg = resultHandler.obtainMessage();
                msg.obj = httpBase;
                msg.what = messageWhat;
                // Any result still queued is dropped, so the handler acts only on the newest one.
                resultHandler.removeMessages(messageWhat);
                resultHandler.sendMessage(msg);//将返回结果发Handler
            }
        }
    }
}
