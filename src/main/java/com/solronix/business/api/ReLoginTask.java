/*
 * Runs a silent re-login on a background thread from the stored registration, rebuilding the full
 * login request from device and package data. doInBackground decrypts the session part of a
 * successful reply, rewrites the stored registration with the new tmsi and department, and returns
 * the reply. onPostExecute then decides, on the main thread, whether to broadcast an alarm.
 */
package com.solronix.business.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.solronix.business.YMengApp;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.DeviceInfo;
import com.solronix.business.domain.LoginRequestDomain;
import com.solronix.business.domain.http.HttpLoginDomain;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.tools.registration.TokenCrypto;

/**
 * 登录失效(401 等)后用保存的注册信息重新登录: 以保存的帐号与密码摘要调用 HttpApi.login, 成功后用新的
 * tmsi 与部门替换并保存注册信息, 之后的请求即用新会话。
 * 服务器拒绝时(如密码已修改、验证码登录的帐号没有密码)且 alarm 为 true, 广播提示用户重新登录。
 */
public class ReLoginTask extends BaseAsyncTask<String, Void, HttpLoginDomain> {
    private final Context context;
    private final boolean alarm;

    public ReLoginTask(Context context) {
        this(context, true);
    }

    public ReLoginTask(Context context, boolean alarm) {
        // Only the application context is kept, so a task that outlives its screen holds no
        // activity.
        this.context = context.getApplicationContext();
        this.alarm = alarm;
    }

    @Override
    protected HttpLoginDomain doInBackground(String... params) {
        RegistrationInfo info = RegistrationStore.getInfo(context);
        // Without stored registration nothing is sent, and the null result makes onPostExecute
        // skip the alarm.
        if (info == null) {
            return null;
        }
        DeviceInfo deviceInfo = YMengApp.getDeviceInfo();
        PackageInfo packageInfo = YMengApp.getPackageInfo2();
        LoginRequestDomain request = new LoginRequestDomain();
        request.username = info.getUserId();
        request.pwd = info.getPassword();
        request.pushId = YMengApp.getDeviceCode();
        request.packageName = context.getPackageName();
        // When package info is missing, version and subversion stay unset.
        if (packageInfo != null) {
            request.version = packageInfo.versionName;
            request.subversion = packageInfo.versionCode + "";
        }
        request.phoneType = deviceInfo.phoneType;
        request.osversion = deviceInfo.osversion;
        request.netType = deviceInfo.net;
        request.reqTimestamp = System.currentTimeMillis() + "";
        request.platformType = "2";
        request.latitude = YMengApp.getPushUserId();
        request.longitude = YMengApp.getChannelId();
        request.uuid = YMengApp.getImei();

        HttpLoginDomain response = HttpApi.login(request);
        if (response != null && response.code == 200) {
            // b 是以 a 的后 8 位为密钥加密的会话信息(tmsi、部门)
            String a = response.getA();
            // The reply itself serves as the session when a or b is absent, or when b's JSON fails
            // to parse.
            HttpLoginDomain session = response;
            if (a != null && response.getB() != null) {
                // The key is the last 8 characters of a, or all of a when a is shorter; for
                // example, an a of length 12 gives characters 4 to 11.
                String key = a.length() > 7 ? a.substring(a.length() - 8) : a;
                try {
                    session = GsonProvider.getInstance().getGson().fromJson(
                            TokenCrypto.decrypt(context, response.getB(), key, ""), HttpLoginDomain.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
            if (session == null || TextUtils.isEmpty(session.getTmsi())) {
                // -99 marks a reply that succeeded without a usable tmsi. Because it is negative
                // it raises no alarm, and nothing is stored.
                response.code = -99;
                return response;
            }
            // Only tmsi and department come from the session; the user id, password and device
            // fields are carried over from the stored info. tmsi must be a decimal number for
            // Long.parseLong.
            RegistrationStore.setCachedInfo(new RegistrationInfo(info.getUserId(), info.getPassword(),
                    Long.parseLong(session.getTmsi()), info.getOsType(), info.getAppVersion(), info.getOsVersion(),
                    info.getPhoneType(), session.getDepartmentId()));
            RegistrationStore.saveCurrent(context);
        }
        return response;
    }

    @Override
    protected void onPostExecute(HttpLoginDomain result) {
        // 负数为本地网络错误, 不是帐号问题
        if (alarm && result != null && result.code > 0 && result.code != 200) {
            Intent intent = new Intent();
            intent.setAction("com.solronix.business.broadcast.alarm");
            // The text shown comes from ErrorMessages by code, with the server's msg passed along.
            intent.putExtra("msg", ErrorMessages.getInstance().getMessage(result.code, result.msg));
            context.sendBroadcast(intent);
        }
    }
}
