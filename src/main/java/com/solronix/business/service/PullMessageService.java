/*
 * Asks the server which message types have new items and starts a fetch for each, holding a
 * partial wake lock while the request is in flight. Only PullMessage intents are handled. The
 * ready flag lets one pull run at a time, and requests that arrive meanwhile are dropped, not
 * queued. The result arrives in onPullResult on the main thread. Depending on the outcome, it
 * broadcasts refreshComplete or refreshErrorComplete, resets ready and releases the wake lock.
 */
package com.solronix.business.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.solronix.business.api.HttpApi;
import com.solronix.business.domain.http.HttpPullMsgRespDomain;
import com.solronix.business.domain.http.HttpPullMsgRespParamDomain;
import com.solronix.business.im.service.MessagerService;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.MessageSyncManager;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

/**
 * 拉取消息服务.
 */
public class PullMessageService extends Service {

    private RegistrationInfo registrationInfo;

    private String sign;

    /**
     * Cleared in onStartCommand before the task starts and set again at the ends of onPullResult.
     */
    private boolean ready = true;

    /**
     * Set on every start command, and used by the task's callbacks to send broadcasts and start
     * fetches.
     */
    private Context context;//get app context
    private PowerManager.WakeLock wakeLock;//唤醒锁.

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.solronix.business.action.PullMessage")) {
                String msgId = intent.getStringExtra("MSG_ID");
                String msgType = intent.getStringExtra("MSG_TYPE");
                // Notifications default to on when the sender omits the flag.
                boolean showNotification = intent.getBooleanExtra("MSG_SHOW_NOTI", true);
                // A sender with no extras, such as a plain connectivity trigger, ends up with id
                // "0" and type "0".
                if (msgId == null){
                    msgId = "0";
                }
                if (msgType == null){
                    msgType = "0";
                }
                if (ready) {
                    ready = false;
                    acquireWakeLock();
                    //1.获取签名   2.生成timeStamp  3.拉取消息
                    registrationInfo = RegistrationStore.getInfo(context);
                    long timeStamp = System.currentTimeMillis();
                    // If registration is missing, sign keeps the value from a previous pull, or
                    // null on the first.
                    if (registrationInfo != null) {
                        sign = registrationInfo.generateToken(timeStamp);
                    }
                    // The token goes into the task's uid slot and is passed as the first argument
                    // to pullMessages and fetchMessages.
                    new PullMessageTask(sign, msgType, msgId, timeStamp + "", showNotification).execute(new String[]{""});
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * 获取唤醒锁
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.
                    newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE, "PullMessageService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }
    //释放设备电源锁,释放设备CPU
    private void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 拉取消息服务类
     */
    class PullMessageTask extends BaseAsyncTask {
        String uid;
        String type;
        String timestamp;
        String msgId;
        HttpPullMsgRespDomain response;
        boolean showNotification;

        @Override
        protected Object doInBackground(Object[] params) {
            return pull((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onPullResult((HttpPullMsgRespDomain) o);
        }

        public PullMessageTask(String uid, String type, String msgId, String timestamp, boolean showNotification) {
            this.uid = uid;
            this.type = type;
            this.timestamp = timestamp;
            this.msgId = msgId;
            this.showNotification = showNotification;
        }

        protected HttpPullMsgRespDomain pull(String... params) {
            response = HttpApi.pullMessages(uid, type, msgId, timestamp);
            return response;
        }

        protected void onPullResult(HttpPullMsgRespDomain httpPullMsgRespDomain) {
            super.onPostExecute(httpPullMsgRespDomain);
            // A null response is treated as a network failure, and listeners get the error
            // broadcast.
            if (httpPullMsgRespDomain == null) {
                //网络失败
                Intent intent = new Intent("com.solronix.yuanmeng.action.refreshErrorComplete");
                context.sendBroadcast(intent);
                ready = true;
                releaseWakeLock();
            } else {
                if (httpPullMsgRespDomain.getCode() == 200) {
                    //解析返回消息，根据消息类型以及消息来源做不同的处理
                    if(response.getData() == null ||response.getData().size() == 0){
                        //当前没有需要更新的消息
                        //发送广播告知刷新结束
                        Intent intent = new Intent("com.solronix.yuanmeng.action.refreshComplete");
                        context.sendBroadcast(intent);
                        ready = true;
                        releaseWakeLock();
                        return;
                    }
                    for (HttpPullMsgRespParamDomain param : response.getData()) {
                        int has_count = 0;
                        try {

                            // A count that is not a number stays 0, and that entry is skipped.
                            has_count = Integer.valueOf(param.getHasCount());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if (has_count > 0) {
                            // Each message type pairs with one request type: "1" with "100", "7"
                            // with "200", "8" with "300", "9" with "400", "500" with "500" and
                            // "600" with "600". If the request type matches, fetching starts from
                            // msgId; otherwise it starts from "0". For example, request type "100"
                            // with msgId "42" fetches type "1" from "42", but type "7" from "0".
                            if (TextUtils.equals(param.getType(), "1")) {
                                if (TextUtils.equals("100",type)){
                                    MessageSyncManager.getInstance(context).fetchMessages(uid,msgId, "1", showNotification,timestamp);
                                }else{
                                    MessageSyncManager.getInstance(context).fetchMessages(uid,"0", "1", showNotification,timestamp);
                                }
                            } else if (TextUtils.equals(param.getType(), "7")) {
                                if (TextUtils.equals("200",type)){
                                    MessageSyncManager.getInstance(context).fetchMessages(uid, msgId, "7", showNotification, timestamp);
                                }else{
                                    MessageSyncManager.getInstance(context).fetchMessages(uid,"0", "7", showNotification,timestamp);
                                }
                            } else if (TextUtils.equals(param.getType(), "8")) {
                                if(TextUtils.equals("300",type)){
                                    MessageSyncManager.getInstance(context).fetchMessages(uid, msgId, "8", showNotification, timestamp);
                                }else {
                                    MessageSyncManager.getInstance(context).fetchMessages(uid, "0", "8", showNotification, timestamp);
                                }
                            } else if (TextUtils.equals(param.getType(), "9")) {
                                if (TextUtils.equals("400",type)){
                                    MessageSyncManager.getInstance(context).fetchMessages(uid, msgId, "9", showNotification,timestamp);
                                }else{
                                    MessageSyncManager.getInstance(context).fetchMessages(uid, "0", "9", showNotification,timestamp);
                                }
                            } else if(TextUtils.equals(param.getType(),"500")){
                                if (TextUtils.equals("500",type)){
                                    MessageSyncManager.getInstance(context).fetchMessages(uid,msgId,"500",showNotification,timestamp);
                                }else{
                                    MessageSyncManager.getInstance(context).fetchMessages(uid,"0","500",showNotification,timestamp);
                                }
                            } else if (TextUtils.equals(param.getType(), "600")) {
                                if (TextUtils.equals("600", type)) {
                                    MessageSyncManager.getInstance(context).fetchMessages(uid, msgId, "600", showNotification, timestamp);
                                } else {
                                    MessageSyncManager.getInstance(context).fetchMessages(uid, "0", "600", showNotification, timestamp);
                                }
                            } else if (TextUtils.equals(param.getType(), "3")) {

                                // This return skips the completion broadcast and the ready reset
                                // below.
                                if(context == null){
                                    releaseWakeLock();
                                    return;
                                }
                                Intent startServiceIntent = new Intent(context, MessagerService.class);
                                startServiceIntent.setAction("com.solronix.business.action.EIM_START_IM_SERVICE");
                                startServiceIntent.setPackage(context.getPackageName());
                                context.getApplicationContext().startService(startServiceIntent);
                            }
                        }
                    }
                    //发送广播告知刷新结束
                    Intent intent = new Intent("com.solronix.yuanmeng.action.refreshComplete");
                    context.sendBroadcast(intent);

                } else {
                    // A non-200 code is reported with the same error broadcast as a network
                    // failure.
                    Intent intent = new Intent("com.solronix.yuanmeng.action.refreshErrorComplete");
                    context.sendBroadcast(intent);
                }
                ready = true;
                releaseWakeLock();
            }
        }
    }

}
