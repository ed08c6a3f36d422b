/*
 * Handles broadcasts from the push SDK, branching on the integer "action" extra. A payload whose
 * JSON notice is for the signed-in user either starts the pull-message service (type "1") or, on a
 * background thread, fetches a control command and uploads a signed result (type "2"). A client-id
 * broadcast stores the id in shared push config and may resync registration. A third branch only
 * logs task details. Registration info, the log helper and the binding store are reloaded on each
 * broadcast and shared with the worker thread and reportControlResult.
 */
package com.solronix.business.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.solronix.business.api.HttpApi;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.msg.ControlCommandDomain;
import com.solronix.business.domain.msg.ControlResultDetailDomain;
import com.solronix.business.domain.msg.ControlResultDomain;
import com.solronix.business.domain.msg.NoticeMessageDomain;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.RegistrationSyncer;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

/**
 * 个推 消息接收类
 */
public class GeTuiSdkMsgReceiver extends BroadcastReceiver {

    /**
     * Reassigned on every onReceive. The control thread and reportControlResult read this field,
     * not a local copy, so a later broadcast can replace it while a command is still being
     * handled.
     */
    private RegistrationInfo registrationInfo;

    private final String tag = "GeTuiSdkMsgReceiver";

    private LogHelper logHelper;
    private AppVersionStore bindingStore;

    public GeTuiSdkMsgReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            //没信息
            return;
        }

        // These lookups use the application context because this Context outlives the broadcast
        // and the thread started below.
        registrationInfo = RegistrationStore.getInfo(context.getApplicationContext());
        logHelper = LogHelper.getInstance(context.getApplicationContext());
        bindingStore = AppVersionStore.getInstance(context.getApplicationContext());
        switch (bundle.getInt("action")) {
            case 10001:

                // 获取透传(payload)数据
                byte[] bArray = bundle.getByteArray("payload");
                if (bArray != null) {
                    // The bytes are decoded with the platform default charset.
                    String jsonStr = new String(bArray);
                    logHelper.info(tag, "Got Payload:" + jsonStr);
                    NoticeMessageDomain noticeMessageDomain = null;
                    Gson gson = GsonProvider.getInstance().getGson();
                    // If the JSON cannot be parsed, noticeMessageDomain stays null, and neither
                    // branch below runs.
                    try {
                        noticeMessageDomain = gson.fromJson(jsonStr, NoticeMessageDomain.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only notice types "1" and "2" are acted on, and only when the notice's uid
                    // equals the stored user id. TextUtils.equals is null-safe and treats two
                    // nulls as equal.
                    if (noticeMessageDomain != null && noticeMessageDomain.type.equals("1")) {
                        if (registrationInfo != null) {
                            String uid = registrationInfo.getUserId();
                            if (TextUtils.equals(noticeMessageDomain.uid, uid)) {
                                sendPullMessage(context, noticeMessageDomain.type, noticeMessageDomain.id);
                            }
                        }
                    } else if (noticeMessageDomain != null && noticeMessageDomain.type.equals("2")) {
                        if (registrationInfo != null) {
                            String uid = registrationInfo.getUserId();
                            if (TextUtils.equals(noticeMessageDomain.uid, uid)) {
                                // 网络请求不能在主线程上进行，控制命令在自己的线程里取回并回报
                                new Thread() {
                                    public void run() {
                                        long timeStamp = System.currentTimeMillis();
                                        // The token is built from the same timestamp that is later
                                        // sent with the upload. The server can then match the
                                        // token to that value.
                                        String sign = registrationInfo.generateToken(timeStamp);
                                        //获取控制命令
                                        ControlCommandDomain commendOut = HttpApi.getControlCommand(sign);

                                        // The command is handled only when it parsed, its code is
                                        // 200 and it names an operation. Any other result is
                                        // dropped silently.
                                        if (commendOut != null && commendOut.code == 200 && commendOut.op != null) {
                                            // parseControl maps the op and data strings to a
                                            // command kind. Kinds not listed below fall to default
                                            // and get no reply.
                                            LogHelper.NET_CONTROL net_control = logHelper.parseControl(commendOut.op, commendOut.data);
                                            switch (net_control) {
                                                // All three log commands share one reply whose
                                                // detail comes from buildDetail for the specific
                                                // kind.
                                                case LOG_UPLOAD:
                                                case LOG_WORK:
                                                case LOG_ERROR:
                                                    //拼装控制结果
                                                    ControlResultDetailDomain controlResultDetailDomain = logHelper.buildDetail(net_control);
                                                    final ControlResultDomain uploadControlResultDomain = new ControlResultDomain();
                                                    uploadControlResultDomain.code = 200;
                                                    uploadControlResultDomain.msg = "sucess";
                                                    uploadControlResultDomain.op = commendOut.op;
                                                    uploadControlResultDomain.target = commendOut.target;
                                                    uploadControlResultDomain.msgId = commendOut.msgId;
                                                    uploadControlResultDomain.operator = commendOut.operator;
                                                    uploadControlResultDomain.data = controlResultDetailDomain;

                                                    // The token is regenerated with the original
                                                    // timestamp, so it still matches
                                                    // String.valueOf(timeStamp) passed alongside it.
                                                    sign = registrationInfo.generateToken(timeStamp);
                                                    //同步上传控制结果
                                                    HttpApi.uploadControlResult(sign,uploadControlResultDomain, String.valueOf(timeStamp));
                                                    break;
                                                // Data commands get a reply with an empty detail
                                                // object, built and sent by reportControlResult on
                                                // this same worker thread.
                                                case DATA_CLEAR:
                                                    //拼装控制结果
                                                    reportControlResult(new ControlResultDomain(),commendOut);
                                                    break;
                                                case DATA_LOCK:
                                                    //拼装控制结果
                                                    reportControlResult(new ControlResultDomain(),commendOut);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }.start();
                            }
                        }
                    }
                }
                break;
            case 10002:
                // 获取ClientID(CID)
                AmountFormats.pushConfig.clientId = bundle.getString("clientid");
                // Registration is synced only for a user whose login status is "1", and only when
                // a non-empty client id arrived and binding status is "0".
                if (registrationInfo != null && TextUtils.equals(bindingStore.getLoginStatus(registrationInfo.getUserId()), "1")) {
                    if (!TextUtils.isEmpty(AmountFormats.pushConfig.clientId) && TextUtils.equals(bindingStore.getBindingStatus(registrationInfo.getUserId()), "0")) {
                        RegistrationSyncer.syncRegistration(context,tag,registrationInfo);
                    }
                }
                Log.d("GeTuiTest","clientid:" + AmountFormats.pushConfig.clientId);
                break;
            case 10006:
                String appid = bundle.getString("appid");
                String taskid = bundle.getString("taskid");
                String actionid = bundle.getString("actionid");
                String result = bundle.getString("result");
                long timestamp = bundle.getLong("timestamp");

                Log.d("GeTuiTest","appid:" + appid);
                Log.d("GeTuiTest","taskid:" + taskid);
                Log.d("GeTuiTest","actionid:" + actionid);
                Log.d("GeTuiTest","result:" + result);
                Log.d("GeTuiTest","timestamp:" + timestamp);
                break;

            default:
                break;
        }
    }
    /**
     * The explicit package means only this app can handle the intent. PullMessageService reads
     * MSG_ID and MSG_TYPE and defaults each to "0" if absent.
     */
    private void sendPullMessage(Context context,String type,String id){
        Intent startServiceIntent = new Intent();
        startServiceIntent.setAction("com.solronix.business.action.PullMessage");
        startServiceIntent.putExtra("MSG_ID", id);
        startServiceIntent.putExtra("MSG_TYPE", type);
        startServiceIntent.setPackage(context.getPackageName());
        context.startService(startServiceIntent);
    }
    /**
     * Copies the command's op, target, msgId and operator into the reply and signs it with a fresh
     * timestamp. The upload is blocking, so callers must be off the main thread.
     */
    private void reportControlResult(ControlResultDomain uploadControlResultDomain , ControlCommandDomain commendOut){
        uploadControlResultDomain.code = 200;
        uploadControlResultDomain.msg = "sucess";
        uploadControlResultDomain.op = commendOut.op;
        uploadControlResultDomain.target = commendOut.target;
        uploadControlResultDomain.msgId = commendOut.msgId;
        uploadControlResultDomain.operator = commendOut.operator;
        uploadControlResultDomain.data = new ControlResultDetailDomain();

        long curTime = System.currentTimeMillis();
        final String sign = registrationInfo.generateToken(curTime);//生成签名
        //同步上传控制结果
        HttpApi.uploadControlResult(sign,uploadControlResultDomain,String.valueOf(curTime));
    }
}
