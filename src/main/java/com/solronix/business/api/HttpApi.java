/*
 * Wraps the app's server endpoints as static calls that return typed replies. Each call builds a
 * JSON body, either by string concatenation or by serializing a request domain with the shared
 * Gson, sends it through HttpHelper and parses the reply into an HttpBase subclass. Typed calls
 * share one path: build the URL with ServerEndpoints.buildUrl, post, parse, fall back to a numeric
 * or -99 code, log, then pass through handleResponse. handleResponse can broadcast an alarm
 * intent, store the last server time, or return null, so callers must null-check. A few calls
 * return the raw reply string and skip parsing and handleResponse.
 */
package com.solronix.business.api;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.solronix.business.YMengApp;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.AliOrder;
import com.solronix.business.domain.HttpUserProfileCardDomain;
import com.solronix.business.domain.LoginRequestDomain;
import com.solronix.business.domain.RechargeActionDomain;
import com.solronix.business.domain.UserInfoDomain;
import com.solronix.business.domain.YiLianOrder;
import com.solronix.business.domain.http.HttpApplyBalanceRspDomain;
import com.solronix.business.domain.http.HttpBalance;
import com.solronix.business.domain.http.HttpBannerPicsDomain;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpCardStateDomain;
import com.solronix.business.domain.http.HttpCardStockDomain;
import com.solronix.business.domain.http.HttpCheckPhoneNumAndPwdDomain;
import com.solronix.business.domain.http.HttpCheckPhoneNumAndPwdRealNameReqDomain;
import com.solronix.business.domain.http.HttpCheckPhoneNumAndPwdReqDomain;
import com.solronix.business.domain.http.HttpCheckSimInfoDomain;
import com.solronix.business.domain.http.HttpCheckSimInfoReqDomain;
import com.solronix.business.domain.http.HttpCollectBalanceInfo;
import com.solronix.business.domain.http.HttpCommissionDataDomain;
import com.solronix.business.domain.http.HttpFastPayOrderGetDomain;
import com.solronix.business.domain.http.HttpFastPayOrderGetResult;
import com.solronix.business.domain.http.HttpGetMsgReqDomain;
import com.solronix.business.domain.http.HttpGetMsgRespDomain;
import com.solronix.business.domain.http.HttpGetMyConcernConsumeDomain;
import com.solronix.business.domain.http.HttpGetSpecVersionRspDomain;
import com.solronix.business.domain.http.HttpLoginDomain;
import com.solronix.business.domain.http.HttpMakeUpCardDomain;
import com.solronix.business.domain.http.HttpMakeUpCardReqDomain;
import com.solronix.business.domain.http.HttpNewTransUserUploadDomain;
import com.solronix.business.domain.http.HttpOrderGet;
import com.solronix.business.domain.http.HttpOrderSubmitReq;
import com.solronix.business.domain.http.HttpPassWordResetDataDomain;
import com.solronix.business.domain.http.HttpPay19Fu;
import com.solronix.business.domain.http.HttpPersonalDataDomain;
import com.solronix.business.domain.http.HttpPullMsgReqDomain;
import com.solronix.business.domain.http.HttpPullMsgRespDomain;
import com.solronix.business.domain.http.HttpQrcodeReqDomain;
import com.solronix.business.domain.http.HttpQrcodeRespDomain;
import com.solronix.business.domain.http.HttpQrcodeScanReqDomain;
import com.solronix.business.domain.http.HttpQrcodeScanRespDomain;
import com.solronix.business.domain.http.HttpQueryPhoneCard;
import com.solronix.business.domain.http.HttpQueryUserIntegralDetailReqDomain;
import com.solronix.business.domain.http.HttpQueryUserIntegralDetailRspDomain;
import com.solronix.business.domain.http.HttpQueryUserIntegralRspDomain;
import com.solronix.business.domain.http.HttpRandomCodeDomain;
import com.solronix.business.domain.http.HttpRealNameUserUploadDomain;
import com.solronix.business.domain.http.HttpShowBalanceRspDomain;
import com.solronix.business.domain.http.HttpSubmitOrderReqDomain;
import com.solronix.business.domain.http.HttpUpdateAuditingOrderRspDomain;
import com.solronix.business.domain.http.HttpUploadAnnexDomain;
import com.solronix.business.domain.http.HttpUploadHeadPicDomain;
import com.solronix.business.domain.http.HttpUploadUserInfoNewRespDomain;
import com.solronix.business.domain.http.HttpUserDomain;
import com.solronix.business.domain.http.HttpUserFeeDomain;
import com.solronix.business.domain.http.HttpVerifyPasswordDomain;
import com.solronix.business.domain.http.HttpWechatPayRspDomain;
import com.solronix.business.domain.http.ResetPasswdRequestDataDomain;
import com.solronix.business.domain.http.SetPasswdRequestDataDomain;
import com.solronix.business.domain.http.YuanMengPayDomain;
import com.solronix.business.domain.http.contacts.HttpDelUsualContactsReqDomain;
import com.solronix.business.domain.http.contacts.HttpUsualContactsReqDomain;
import com.solronix.business.domain.http.permission.HttpPermissionDomain;
import com.solronix.business.domain.msg.BindingRequestDataDomain;
import com.solronix.business.domain.msg.ControlCommandDomain;
import com.solronix.business.domain.msg.ControlResultDomain;
import com.solronix.business.im.domain.upload.FilePart;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 与服务器交互类。
 */

public class HttpApi {

    /**
     * Shared last step for every typed call. The argument is never null here, because each caller
     * has already replaced a null parse with a -99 object. Codes 2000, 671, 645, 647 and 674 send
     * the alarm broadcast and return null, so the caller gets null, not the object. Code 617 sends
     * the same text as 674 but still returns the response. Code 200 stores the reply time for the
     * registered user. Any other code, such as -99 or 503, passes through unchanged. Example: a
     * body of "671" is parsed to code 671, broadcast, and returned as null.
     */
    static <T extends HttpBase> T handleResponse(T response) {
        // Only this branch forwards the server's own model and msg into the intent; the other
        // alarm branches put in a fixed message and no model extra.
        if (response.getCode() == 2000) {//需要通知客户端弹窗提示的
            Intent intent = new Intent();
            intent.setAction("com.solronix.business.broadcast.alarm");
            intent.putExtra("model", response.getModel());
            intent.putExtra("msg", response.getMsg());
            // The broadcast is sent from the application context, so no Activity is needed; the
            // receiver registered for this action decides how the prompt is shown.
            YMengApp.getAppContext().sendBroadcast(intent);
            // Setting the local to null makes the final return yield null; this is how the method
            // tells its caller the reply was already handled by the broadcast.
            response = null;
        } else if (response.getCode() == 200) {
            // When no registration info is stored, the timestamp is not saved, and the response is
            // still returned as is.
            RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
            if (info != null) {
                // The store is looked up per user id, so each registered user keeps their own
                // last-server-time value, taken straight from the reply's responeTime field.
                UserInfoStore.getInstance(YMengApp.getAppContext(), info.getUserId()).saveLastHttpTime(response.responeTime);
            }
        } else if(response.getCode() == 671) {
            // The fixed message says the account has logged in elsewhere and asks the user to log
            // in again; only msg is put on the intent.
            Intent intent = new Intent();
            intent.setAction("com.solronix.business.broadcast.alarm");
            intent.putExtra("msg", "您的帐号在别处登录，请重新登录！");
            YMengApp.getAppContext().sendBroadcast(intent);
            response = null;
        } else if (response.code == 645) {
            Intent intent = new Intent();
            intent.setAction("com.solronix.business.broadcast.alarm");
            // The message tells the user the account does not exist and to contact an
            // administrator before logging in again.
            intent.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
            YMengApp.getAppContext().sendBroadcast(intent);
            response = null;
        } else if (response.code == 647) {
            Intent intent = new Intent();
            intent.setAction("com.solronix.business.broadcast.alarm");
            // The fixed message reports a wrong user name or password; login replies with this
            // code therefore reach the caller as null, not as an object carrying 647.
            intent.putExtra("msg", "用户名或密码错误，请重新登录！");
            YMengApp.getAppContext().sendBroadcast(intent);
            response = null;
        } else if (response.code == 674) {
            Intent intent = new Intent();
            intent.setAction("com.solronix.business.broadcast.alarm");
            // Codes 674 and 617 share the same "login info expired" text, but only 674 drops the
            // response.
            intent.putExtra("msg", "登录信息已失效，请重新登录！");
            YMengApp.getAppContext().sendBroadcast(intent);
            response = null;
        } else if (response.code == 617) {
            Intent intent = new Intent();
            intent.setAction("com.solronix.business.broadcast.alarm");
            intent.putExtra("msg", "登录信息已失效，请重新登录！");
            // No null assignment follows, so the caller receives both the broadcast and the object
            // with code 617.
            YMengApp.getAppContext().sendBroadcast(intent);
        }
        return response;
    }

    /**
     * 用户登录。
     *
     * @param loginDomain 用户身份域模型。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpLoginDomain login(LoginRequestDomain loginDomain) {
        // Gson comes from the shared GsonProvider, so serialization and parsing use one
        // configuration. This call uses postEncryptedWithFallback, not postEncrypted, and passes
        // the username and true as its fourth and fifth arguments. dynamicLogin and requestSmsCode
        // use the same pattern, and so does forgetPassword, with false as the fifth. None of these
        // four methods takes a token parameter.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpLoginDomain result;
        // Paths under /ems are always built with 8 as the second buildUrl argument, and every call
        // in this class passes 1 as the third; a new /ems endpoint should follow the same pairing.
        String urlStr = ServerEndpoints.buildUrl("/ems/c/member/login", 8, 1);
        String content = gson.toJson(loginDomain);
        String resultStr = HttpHelper.postEncryptedWithFallback(urlStr, content, true, loginDomain.username, true, loginDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpLoginDomain.class);
        } catch (JsonParseException e) {
            result = new HttpLoginDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        // Gson returns null instead of throwing when resultStr is null. This guard turns that case
        // into a -99 object, so handleResponse never receives null.
        if (result == null) {
            result = new HttpLoginDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        // Only the username is logged for login, not the serialized request, so the request's
        // other fields stay out of the log.
        LogHelper.log("Http params:" + loginDomain.username);
        LogHelper.log("Http result:" + resultStr);
        // Credential errors coded 645 or 647 and a session code of 671 or 674 all come back as
        // null after the alarm broadcast. Callers must therefore handle null as well as a non-200
        // code.
        return handleResponse(result);
    }

    /**
     * 用户动态密码登录。
     *
     * @param loginDomain 用户身份域模型。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpLoginDomain dynamicLogin(LoginRequestDomain loginDomain) {
        // Same transport, arguments and parsing as login, aimed at the dynamicLogin endpoint, so
        // both calls yield HttpLoginDomain and share the session-code handling.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpLoginDomain result;
        String urlStr = ServerEndpoints.buildUrl("/ems/c/member/dynamicLogin", 8, 1);
        String content = gson.toJson(loginDomain);
        String resultStr = HttpHelper.postEncryptedWithFallback(urlStr, content, true, loginDomain.username, true, loginDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpLoginDomain.class);
        } catch (JsonParseException e) {
            result = new HttpLoginDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpLoginDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        // Unlike login, the whole serialized request is logged here, not just the username.
        LogHelper.log("Http params:" + content);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 用户退出登录。
     *
     * @param token 动态token。
     * @param uuid  uuid。
     * @return 服务器返回的字符串。
     */
    public static String logout(String token, String uuid, String reqTimestamp) {
        // The JSON body is assembled by concatenation, with token and uuid inserted verbatim
        // between quotes.
        String params = "{\"token\":\"" + token + "\",\"uuid\":\"" + uuid + "\"}";
        String urlStr = ServerEndpoints.buildUrl("/ems/c/member/logout", 8, 1);
        // uuid takes the fourth-argument position that login fills with the username, but this
        // call goes through plain postEncrypted with false as the fifth argument.
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, uuid, false, reqTimestamp);
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        // The raw reply is returned without Gson parsing or handleResponse, so a session code from
        // this endpoint raises no broadcast and stores no server time.
        return resultStr;
    }

    /**
     * 开卡
     *
     * @return 服务器返回的对象的域模型。
     */
    public static HttpUploadUserInfoNewRespDomain openCard(HttpUserProfileCardDomain domain) {
        // The whole HttpUserProfileCardDomain is serialized as the body, and its reqTimestamp
        // field is passed separately to postEncrypted, so callers must set that field before
        // calling.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpUploadUserInfoNewRespDomain result;

        // Paths under /eas always use 3 as the second buildUrl argument in this class.
        String urlStr = ServerEndpoints.buildUrl("/eas/c/user/opencard", 3, 1);
        String paramStr = gson.toJson(domain);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, domain.reqTimestamp);

        try {
            result = gson.fromJson(resultStr, HttpUploadUserInfoNewRespDomain.class);
        } catch (JsonParseException e) {
            result = new HttpUploadUserInfoNewRespDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpUploadUserInfoNewRespDomain();
            result.code = -99;
        }

        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        // The domain's toString output is logged first, then papersType, openMode and selectMode
        // are read through their getters, so those three values appear in the log in any case.
        LogHelper.log("Http params:" + domain.toString());
        LogHelper.log("Http papersType:" + domain.getPapersType());
        LogHelper.log("Http openMode:" + domain.getOpenMode());
        LogHelper.log("Http selectMode:" + domain.getSelectMode());
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 支付宝充值
     *
     * @param token         动态Token。
     * @param rechNumber    充值号码
     * @param activityId    活动ID
     * @param rechAmount    充值金额
     * @param reqTimeStamp  当前请求的时间戳
     */
    public static AliOrder createAlipayOrder(String token, String rechNumber, String activityId, String rechAmount, String reqTimeStamp) {
        // The body carries token, rechNumber, activityId and amount, plus a constant flag of "1".
        // Every value is quoted, so a rechAmount of "50" is sent as "amount":"50", not as a
        // number.
        Gson gson = GsonProvider.getInstance().getGson();
        AliOrder result;
        String params = "{\"token\":\""
                + token + "\",\"rechNumber\":\""
                + rechNumber + "\",\"activityId\":\"" + activityId + "\",\"amount\":\""
                + rechAmount + "\",\"flag\":\"1\"}";

        // Paths under /ocs are built with 6 as the second buildUrl argument, shared by the
        // UnionPay, 19pay card and pay19 calls.
        String urlStr = ServerEndpoints.buildUrl("/ocs/c/alipay/recharge", 6, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, AliOrder.class);
        } catch (JsonParseException e) {
            result = new AliOrder();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new AliOrder();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        // AliOrder goes through handleResponse like the other typed replies, so an order reply
        // coded 2000 or 671 comes back as null.
        return handleResponse(result);
    }

    /**
     * 微信支付
     *
     * @param token         动态Token。
     * @param rechargePhone 号码信息
     * @param spbillCreateIp 终端IP
     * @param totalFee 充值金额
     * @param reqTimeStamp  当前请求的时间戳
     */
    public static HttpWechatPayRspDomain createWechatPay(String token, String rechargePhone, String spbillCreateIp, String totalFee, String reqTimeStamp) {
        // The body mixes the snake_case key spbill_create_ip with camelCase keys. The server reads
        // these literal keys, so renaming the Java parameter must not change the string.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpWechatPayRspDomain result;
        String params = "{\"token\":\""
                + token + "\",\"rechargePhone\":\""
                + rechargePhone + "\",\"spbill_create_ip\":\"" + spbillCreateIp
                + "\",\"totalFee\":\"" + totalFee + "\"}";

        // Unlike the Alipay and UnionPay orders, which go to /ocs, this payment posts to an /eas
        // path.
        String urlStr = ServerEndpoints.buildUrl("/eas/c/pay/weixinpay", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpWechatPayRspDomain.class);
        } catch (JsonParseException e) {
            result = new HttpWechatPayRspDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpWechatPayRspDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }


    /**
     * 银联充值。
     *
     * @param token       动态Token。
     * @param rechNumber  手机号码。
     * @param activityId  活动ID。
     * @param rechAmount  充值金额。
     * @return 服务器返回的对象的域模型。
     */
    public static YiLianOrder createUnionPayOrder(String token, String rechNumber, String activityId, String rechAmount, String reqTimeStamp) {
        // The body is the Alipay order body without the flag field; the reply is parsed into
        // YiLianOrder, with the same -99 fallback.
        Gson gson = GsonProvider.getInstance().getGson();
        YiLianOrder result;
        String params = "{\"token\":\""
                + token + "\",\"rechNumber\":\""
                + rechNumber + "\",\"activityId\":\"" + activityId + "\",\"amount\":\""
                + rechAmount + "\"}";

        String urlStr = ServerEndpoints.buildUrl("/ocs/c/unionpay/recharge", 6, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, YiLianOrder.class);
        } catch (JsonParseException e) {
            result = new YiLianOrder();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new YiLianOrder();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:GET");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 19付充值
     *
     * @param mobile       充值号码
     * @param cardNum      卡号
     * @param cardPassword 卡密码
     * @param cardType     卡类型
     * @param token        用户token
     * @return 服务器返回的对象的域模型。
     */
    public static HttpBase recharge19(String mobile, String cardNum, String cardPassword, String cardType, String token, RechargeActionDomain domain) {
        // Builds a 19pay card recharge from the card number, password and type, plus the activity
        // id and amount taken from the RechargeActionDomain. domain.id must be non-null, because
        // getBytes is called on it before any fallback.
        String params;
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        String activityId = domain.id;
        // String concatenation turns rechAmount into its text form, whatever its declared type in
        // RechargeActionDomain.
        String rechAmount = "" + domain.rechAmount;
        try {
            // The id's bytes are decoded again as UTF-8. If the charset were reported as
            // unsupported, the catch would only print the trace, and activityId would keep the
            // domain.id assigned above.
            activityId = new String(domain.id.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params = "{\"token\":\"" + token + "\",\"rechNumber\":\"" + mobile + "\",\"activityId\":\"" + activityId + "\",\"amount\":\""
                + rechAmount + "\",\"cardnum\":\""
                + cardNum + "\",\"password\":\"" + cardPassword + "\",\"cardType\":\"" + cardType + "\"}";

        String urlStr = ServerEndpoints.buildUrl("/ocs/c/19pay/recharge", 6, 1);
        // The timestamp comes from the domain's reqTimestamp field rather than from a separate
        // parameter, unlike the other recharge calls.
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, domain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        // Only the URL, method and result are logged; the body holding the card number and
        // password is not written out.
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取当前分配给本终端的控制指令。
     *
     * @param token 用户登录凭证。
     * @return 控制命令的域模型。
     */
    public static ControlCommandDomain getControlCommand(String token) {
        // The only call here that uses getWithParams: the token goes in a parameter map, not a
        // JSON body, and nothing is passed as a timestamp.
        Map<String, String> params = new HashMap<>();
        ControlCommandDomain result;
        Gson gson = GsonProvider.getInstance().getGson();
        params.put("token", token);
        String urlStr = ServerEndpoints.buildUrl("/ems/c/control/controlGet", 8, 1);
        // The third argument to getWithParams is false; its meaning lies inside HttpHelper.
        String resultStr = HttpHelper.getWithParams(urlStr, params, false);
        try {
            result = gson.fromJson(resultStr, ControlCommandDomain.class);
        } catch (JsonParseException e) {
            result = new ControlCommandDomain();
            try {
                // The null check and the broad catch (Exception) let any failure while reading the
                // code end as -99, not just NumberFormatException.
                result.code = Integer.parseInt(resultStr == null ? "-99" : resultStr);
            } catch (Exception ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new ControlCommandDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:GET");
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 上报当前已经执行的控制指令。
     *
     * @param token    用户登录凭证。
     * @param cmdDomain 指令执行结果域模型。
     */
    public static HttpBase uploadControlResult(String token, ControlResultDomain cmdDomain, String reqTimeStamp) {
        // The result domain is serialized as the body, and the token is added to the URL as a
        // query parameter instead of to the body.
        HttpBase result;
        Gson gson = GsonProvider.getInstance().getGson();
        String paramStr = gson.toJson(cmdDomain);
        String urlStr = ServerEndpoints.buildUrl("/ems/c/control/controlResult", 8, 1) + "?token=" + token;
        // This is the only postEncrypted call in the class with false as its third argument; every
        // other call passes true.
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, false, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }

        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 绑定用户。
     *
     * @param uid   用户UID。
     * @param cid   设备标识。
     * @param token 用户登录凭证。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpBase bindUser(String uid, String cid, String token, String reqTimeStamp) {
        // Fills a BindingRequestDataDomain from the arguments, with osType fixed to "2" for every
        // bind. The same timestamp is stored in the domain and passed on to postEncrypted.
        String urlStr;
        HttpBase result;
        Gson gson = GsonProvider.getInstance().getGson();
        BindingRequestDataDomain requestDomain = new BindingRequestDataDomain();
        requestDomain.cid = cid;
        requestDomain.uid = uid;
        requestDomain.token = token;
        requestDomain.osType = "2";
        requestDomain.reqTimestamp = reqTimeStamp;
        String paramStr = gson.toJson(requestDomain);
        // Paths under /mnc use 9 as the second buildUrl argument, shared by bindUser, pullMessages
        // and getMessages.
        urlStr = ServerEndpoints.buildUrl("/mnc/c/user/bind", 9, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, requestDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 拉取消息的标识号之后的消息。
     *
     * @param token   用户登录凭证。
     * @param initSeq 当前拉取的消息的初始标识号。
     * @param uid     用户标识。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpPullMsgRespDomain pullMessages(String token, String initSeq, String uid, String reqTimeStamp) {
        HttpPullMsgRespDomain result;
        Gson gson = GsonProvider.getInstance().getGson();
        // The constructor takes (token, uid, initSeq), while this method takes (token, initSeq,
        // uid). Both middle values are Strings, so swapping them compiles and sends the wrong
        // values.
        HttpPullMsgReqDomain requestDomain = new HttpPullMsgReqDomain(token, uid, initSeq);
        // The timestamp is set after construction because the constructor has no parameter for it;
        // the same field is then read back for postEncrypted.
        requestDomain.reqTimestamp = reqTimeStamp;
        String paramStr = gson.toJson(requestDomain);

        String urlStr = ServerEndpoints.buildUrl("/mnc/c/user/pull", 9, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, requestDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpPullMsgRespDomain.class);
        } catch (JsonParseException e) {
            result = new HttpPullMsgRespDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpPullMsgRespDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 查询指定标识号之后的消息。
     *
     * @param uid   UID。
     * @param token 用户登录凭证。
     * @param cid   设备标识号。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpGetMsgRespDomain getMessages(String token, String cid, String uid, String reqTimeStamp) {
        // The fourth constructor argument is always "-1", so callers cannot choose it. The
        // constructor takes (token, uid, cid), while this method's parameters are in the order
        // (token, cid, uid).
        HttpGetMsgReqDomain requestDomain = new HttpGetMsgReqDomain(token, uid, cid, "-1");
        requestDomain.reqTimestamp = reqTimeStamp;
        Gson gson = GsonProvider.getInstance().getGson();
        HttpGetMsgRespDomain result;
        String paramStr = gson.toJson(requestDomain);
        String urlStr = ServerEndpoints.buildUrl("/mnc/c/user/get", 9, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, requestDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpGetMsgRespDomain.class);
        } catch (JsonParseException e) {
            result = new HttpGetMsgRespDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpGetMsgRespDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 验证手机号密码服务器端是否可以开卡。
     */
    public static HttpBase checkPhoneNumberAndPassword(String token, String phoneNumber, String password, String reqTimeStamp) {
        // Builds the body by hand from phoneNumber, password and token and posts it to the /eas
        // check endpoint. The reply is kept as a plain HttpBase, so only code, msg and any other
        // base fields are read.
        String urlStr = ServerEndpoints.buildUrl("/eas/c/user/checkPhoneNumberAndPassword", 3, 1);
        String param;
        param = "{\"phoneNumber\":\"" + phoneNumber + "\",\"password\":\"" + password + "\",\"token\":\"" + token + "\"}";
        String resultStr = HttpHelper.postEncrypted(urlStr, param, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        // The body with the password is left out of the log; only the URL, method and result are
        // recorded.
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 行为验证密码
     * @param token 用户登录凭证
     */
    public static HttpVerifyPasswordDomain checkPassword(String token, String phoneNumber, String password, String reqTimeStamp) {
        // Same body keys and transport as checkPhoneNumberAndPassword, but a different endpoint
        // and an HttpVerifyPasswordDomain reply, so the two calls cannot replace each other.
        String urlStr = ServerEndpoints.buildUrl("/eas/c/user/checkPasswd", 3, 1);
        String param;
        param = "{\"phoneNumber\":\"" + phoneNumber + "\",\"password\":\"" + password + "\",\"token\":\"" + token + "\"}";
        String resultStr = HttpHelper.postEncrypted(urlStr, param, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        HttpVerifyPasswordDomain result;
        try {
            result = gson.fromJson(resultStr, HttpVerifyPasswordDomain.class);
        } catch (JsonParseException e) {
            result = new HttpVerifyPasswordDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpVerifyPasswordDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 修改密码
     */
    public static HttpBase modifyPassword(String token, String phoneNum, String oldPwd, String newPwd, String confirm, String reqTimeStamp) {
        // Copies each argument into a ResetPasswdRequestDataDomain field by field. confirmPassword
        // is sent exactly as given; this method compares nothing itself.
        Gson gson = GsonProvider.getInstance().getGson();
        ResetPasswdRequestDataDomain requestDomain = new ResetPasswdRequestDataDomain();
        requestDomain.token = token;
        requestDomain.phoneNumber = phoneNum;
        requestDomain.oldPassword = oldPwd;
        requestDomain.newPassword = newPwd;
        requestDomain.confirmPassword = confirm;
        requestDomain.reqTimestamp = reqTimeStamp;
        String param = gson.toJson(requestDomain);
        String urlStr = ServerEndpoints.buildUrl("/eas/c/user/modifyPassword", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, param, true, "", false, requestDomain.reqTimestamp);
        HttpBase result;
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        // Like the other password calls, this logs no parameters.
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 重置密码
     */
    public static HttpBase resetPayPassword(String token, String oldPassword, String newPassword, String passwordType, String reqTimeStamp) {
        // Uses the keys oldPwd, newPwd and passwordType and targets /ems, while modifyPassword
        // uses a request domain on /eas; the two flows are separate endpoints with separate field
        // names.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        String param = "{\"token\":\"" + token + "\",\"oldPwd\":\"" + oldPassword + "\",\"passwordType\":\"" + passwordType + "\",\"newPwd\":\"" + newPassword + "\"}";
        String urlStr = ServerEndpoints.buildUrl("/ems/c/member/resetPwd", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, param, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 设置密码
     */
    public static HttpBase setPassword(String token, String newPassword, String confirmPwd, String reqTimeStamp) {
        // Sets a password without an old one. newPwd and confirm travel in a
        // SetPasswdRequestDataDomain, which also carries the timestamp.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        SetPasswdRequestDataDomain requestDomain = new SetPasswdRequestDataDomain();
        requestDomain.token = token;
        requestDomain.newPwd = newPassword;
        requestDomain.confirm = confirmPwd;
        requestDomain.reqTimestamp = reqTimeStamp;
        String param = gson.toJson(requestDomain);
        String urlStr = ServerEndpoints.buildUrl("/ems/c/member/setPwd", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, param, true, "", false, requestDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 请求验证码
     *
     * @param username 用户名
     * @param type     类型
     */
    public static HttpRandomCodeDomain requestSmsCode(String username, int type, String reqTimeStamp) {
        // type is an int but is written into the JSON as a quoted string, so type 1 is sent as
        // "type":"1". Like login, this call takes no token and goes through the fallback transport
        // with the username.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpRandomCodeDomain result;
        String urlStr = ServerEndpoints.buildUrl("/ems/c/member/smsCode", 8, 1);
        String paramStr = "{\"username\":\"" + username + "\",\"type\":\"" + type + "\"}";
        String resultStr = HttpHelper.postEncryptedWithFallback(urlStr, paramStr, true, username, true, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpRandomCodeDomain.class);
        } catch (JsonParseException e) {
            result = new HttpRandomCodeDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpRandomCodeDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取首页的广告图片的域模型数组。
     *
     * @param token 用户登录凭证。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpBannerPicsDomain getBannerPics(String token, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBannerPicsDomain result;
        // The only /omc call in the class, built with 4 as the second buildUrl argument.
        String urlStr = ServerEndpoints.buildUrl("/omc/c/banner/list", 4, 1);
        String paramStr = "{\"token\":\"" + token + "\"}";
        // The body holds only the token. The reply type carries the banner list, and any failure
        // still yields an HttpBannerPicsDomain with code -99.
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpBannerPicsDomain.class);
        } catch (JsonParseException e) {
            result = new HttpBannerPicsDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBannerPicsDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 验证SIM卡信息是否可以用于开卡。
     * @param type 类型
     */
    public static HttpCheckSimInfoDomain checkSimInfo(String token, String phoneNumber, String cardNum, int type, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpCheckSimInfoDomain result;
        // The constructor builds the request from the token, number, card and int type; the
        // timestamp is set on it afterwards.
        HttpCheckSimInfoReqDomain requestDomain = new HttpCheckSimInfoReqDomain(token, phoneNumber, cardNum, type);
        requestDomain.reqTimestamp = reqTimeStamp;
        String urlStr = ServerEndpoints.buildUrl("/eas/c/user/checkPhoneNumberAndCard", 3, 1);
        String paramStr = gson.toJson(requestDomain);
        // The fifth postEncrypted argument is true here. It is also true in the business check,
        // getShowBalance, applyBalance, signAgreement, getSpecVersion and both credit calls; most
        // other posts pass false.
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", true, requestDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpCheckSimInfoDomain.class);
        } catch (JsonParseException e) {
            result = new HttpCheckSimInfoDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpCheckSimInfoDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * The constructor takes (token, password, phoneNumber, businessType), with the password before
     * the phone number, the reverse of this method's order. Only the phone number and business
     * type are logged, never the body that holds the password.
     */
    public static HttpCheckPhoneNumAndPwdDomain checkPhoneNumAndPasswordByBusiness(String token, String phoneNumber, String password, String businessType, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpCheckPhoneNumAndPwdDomain result;
        HttpCheckPhoneNumAndPwdReqDomain requestDomain = new HttpCheckPhoneNumAndPwdReqDomain(token, password, phoneNumber, businessType);
        requestDomain.reqTimestamp = reqTimeStamp;
        String urlStr = ServerEndpoints.buildUrl("/eas/c/user/checkPhoneNumberAndPasswordByBusiness", 3, 1);
        String paramStr = gson.toJson(requestDomain);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", true, requestDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpCheckPhoneNumAndPwdDomain.class);
        } catch (JsonParseException e) {
            result = new HttpCheckPhoneNumAndPwdDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpCheckPhoneNumAndPwdDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + phoneNumber + "," + businessType);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 补卡
     */
    public static HttpMakeUpCardDomain makeUpCard(String token, String phoneNumber, String newCardNum, String oldCardNum, String oldCardType, String pwd, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpMakeUpCardDomain result;
        // The constructor arguments follow this method's parameter order. reqTimeStamp is not a
        // constructor argument and is set on the next line.
        HttpMakeUpCardReqDomain requestDomain = new HttpMakeUpCardReqDomain(token, phoneNumber, newCardNum, oldCardNum, oldCardType, pwd);
        requestDomain.reqTimestamp = reqTimeStamp;
        String urlStr = ServerEndpoints.buildUrl("/eas/c/user/changeCardInfo", 3, 1);
        String paramStr = gson.toJson(requestDomain);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, requestDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpMakeUpCardDomain.class);
        } catch (JsonParseException e) {
            result = new HttpMakeUpCardDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpMakeUpCardDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        // Only the phone number is logged; the card numbers and password stay out of the log.
        LogHelper.log("Http params:" + phoneNumber);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 提交订单
     */
    public static HttpBase submitOrder(String token, String phoneNumber, String cardNumber, String orderType, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        // HttpSubmitOrderReqDomain takes cardNumber before phoneNumber, the reverse of this
        // method's parameter order.
        HttpSubmitOrderReqDomain requestDomain = new HttpSubmitOrderReqDomain(token, cardNumber, phoneNumber, orderType);
        requestDomain.reqTimestamp = reqTimeStamp;
        String urlStr = ServerEndpoints.buildUrl("/eas/c/user/submitOrder", 3, 1);
        String paramStr = gson.toJson(requestDomain);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, requestDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 忘记密码
     */
    public static HttpPassWordResetDataDomain forgetPassword(String username, String authCode, String newPassword, String passwordType, String balancePwd, String reqTimeStamp) {
        // Takes no token: the body carries username, authCode, newPwd, passwordType and
        // balancePwd, in that order.
        String urlStr;
        String paramStr;
        paramStr = "{\"username\":\"" + username + "\",\"authCode\":\"" + authCode + "\",\"newPwd\":\"" + newPassword + "\",\"passwordType\":\"" + passwordType + "\",\"balancePwd\":\"" + balancePwd + "\"}";
        urlStr = ServerEndpoints.buildUrl("/ems/c/member/forgetPwd", 8, 1);
        // Goes through the fallback transport with the username, like login, but with false as the
        // fifth argument, where login passes true.
        String resultStr = HttpHelper.postEncryptedWithFallback(urlStr, paramStr, true, username, false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        HttpPassWordResetDataDomain result;
        try {
            result = gson.fromJson(resultStr, HttpPassWordResetDataDomain.class);
        } catch (JsonParseException e) {
            result = new HttpPassWordResetDataDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpPassWordResetDataDomain();
            result.code = -99;
        }

        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        // No parameters are logged, because the body holds both the auth code and the passwords.
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取用户信息
     *
     * @param username 用户名
     */
    public static UserInfoDomain getUserInfo(String username, String token, String reqTimeStamp) {
        String urlStr;
        String paramStr;
        // The body pairs the username with the token. The reply is parsed into UserInfoDomain,
        // which extends HttpBase, since handleResponse accepts it.
        paramStr = "{\"username\":\"" + username + "\",\"token\":\"" + token + "\"}";
        urlStr = ServerEndpoints.buildUrl("/ems/c/member/get", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        UserInfoDomain result;
        try {
            result = gson.fromJson(resultStr, UserInfoDomain.class);
        } catch (JsonParseException e) {
            result = new UserInfoDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }

        }
        if (result == null) {
            result = new UserInfoDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        // A reply with code 200 also refreshes the stored last server time, as every typed call
        // does through handleResponse.
        return handleResponse(result);
    }

    /**
     * 获取用户上下级关系
     */
    public static String getRelation(String token, String idNum, String reqTimeStamp) {
        String urlStr;
        String paramStr;
        // The idNum argument is sent under the JSON key sign. getStructure, getPermissionList and
        // getContactList build the same two-key body.
        paramStr = "{\"sign\":\"" + idNum + "\",\"token\":\"" + token + "\"}";
        urlStr = ServerEndpoints.buildUrl("/ems/c/member/relation", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqTimeStamp);
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:GET");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        // The reply string from HttpHelper is returned as is, null included. There is no parse, no
        // -99 fallback and no handleResponse, so session codes raise no broadcast.
        return resultStr;
    }

    /**
     * 获取用户人员架构
     */
    public static String getStructure(String token, String idNum, String reqTimeStamp) {
        String urlStr;
        String paramStr;
        // Identical to getRelation except for the endpoint; the caller parses the returned string
        // itself.
        paramStr = "{\"sign\":\"" + idNum + "\",\"token\":\"" + token + "\"}";
        urlStr = ServerEndpoints.buildUrl("/ems/c/member/structure", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqTimeStamp);
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:GET");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return resultStr;
    }

    /**
     * 获取权限列表
     */
    public static HttpPermissionDomain getPermissionList(String token, String idNum, String reqTimeStamp) {
        String urlStr;
        String paramStr;
        paramStr = "{\"sign\":\"" + idNum + "\",\"token\":\"" + token + "\"}";
        // The path literal must stay exactly as written, spelling included, since it must match
        // the server route.
        urlStr = ServerEndpoints.buildUrl("/ems/c/permisson/list", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        HttpPermissionDomain result;
        try {
            result = gson.fromJson(resultStr, HttpPermissionDomain.class);
        } catch (JsonParseException e) {
            result = new HttpPermissionDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpPermissionDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:GET");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        // The typed counterpart of the sign-and-token calls: the same body as getRelation, but
        // parsed into HttpPermissionDomain and run through handleResponse.
        return handleResponse(result);
    }

    /**
     * 获取常用联系人列表
     */
    public static String getContactList(String token, String idNum, String reqTimeStamp) {
        String urlStr;
        String paramStr;
        paramStr = "{\"sign\":\"" + idNum + "\",\"token\":\"" + token + "\"}";
        urlStr = ServerEndpoints.buildUrl("/ems/c/contact/list", 8, 1);
        // Returns raw text like getRelation, so none of the -99 fallback applies to the contact
        // list.
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqTimeStamp);
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:GET");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return resultStr;
    }

    /**
     * Takes a ready request domain. Its reqTimestamp field supplies the timestamp, so callers must
     * fill it in before calling.
     */
    public static HttpBase addContact(HttpUsualContactsReqDomain reqDomain) {
        String urlStr;
        String paramStr;
        urlStr = ServerEndpoints.buildUrl("/ems/c/contact/add", 8, 1);
        Gson gson = GsonProvider.getInstance().getGson();
        paramStr = gson.toJson(reqDomain);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqDomain.reqTimestamp);
        HttpBase result;
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * Mirrors addContact with HttpDelUsualContactsReqDomain and the del path; it also reads the
     * timestamp from the domain.
     */
    public static HttpBase deleteContact(HttpDelUsualContactsReqDomain reqDomain) {
        String urlStr;
        String paramStr;
        urlStr = ServerEndpoints.buildUrl("/ems/c/contact/del", 8, 1);
        Gson gson = GsonProvider.getInstance().getGson();
        paramStr = gson.toJson(reqDomain);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqDomain.reqTimestamp);
        HttpBase result;
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 修改人脸标识
     */
    public static HttpBase modifyFace(String token, String userId, String faceId, String reqTimeStamp) {
        String urlStr;
        String paramStr;
        // userId is sent under staffNo and faceId under photoUrl; the server reads these JSON
        // keys, not the Java parameter names.
        paramStr = "{\"staffNo\":\"" + userId + "\",\"photoUrl\":\"" + faceId + "\",\"token\":\"" + token + "\"}";
        urlStr = ServerEndpoints.buildUrl("/ems/c/member/modifyFace", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 上传图片文件。
     */
    public static HttpBase uploadFile(String urlStr, Map<String, String> paramMap, File file, String reqTimeStamp) {
        // The caller supplies the full URL. If the file is missing, is a directory or cannot be
        // read, no request is made and resultStr stays null. Gson then returns null, and the
        // method returns a -99 HttpBase.
        String resultStr = null;
        if (file.exists() && file.isFile() && file.canRead()) {
            // The multipart field name is fileData with a lower-case f, while uploadHeadPic and
            // uploadAnnex use FileData; the name must match what the target endpoint reads.
            FilePart part = new FilePart(file.getName(), file, "fileData", null);
            // The file goes in a one-element FilePart array, and the timestamp is passed through
            // to uploadFiles. The numeric arguments are 0 here and in uploadHeadPic, while
            // uploadAnnex passes -1 as the second.
            resultStr = HttpHelper.uploadFiles(urlStr, 0, paramMap, new FilePart[]{part}, 0, reqTimeStamp);
        }
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                // The null check and catch (Exception) make any failure while reading the code end
                // as -99.
                result.code = Integer.parseInt(resultStr == null ? "-99" : resultStr);
            } catch (Exception ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 上传头像图片文件。
     */
    public static HttpUploadHeadPicDomain uploadHeadPic(Map<String, String> paramMap, File file, String reqTimeStamp) {
        // Both urlStr and resultStr start as null. The URL is built only when the file check
        // passes, so a missing file leaves "Http url:null" in the log and a -99 reply.
        String resultStr = null;
        String urlStr = null;
        if (file.exists() && file.isFile() && file.canRead()) {
            FilePart part = new FilePart(file.getName(), file, "FileData", null);
            // Paths under /drcs use 5 as the second buildUrl argument, shared with uploadAnnex.
            urlStr = ServerEndpoints.buildUrl("/drcs/c/member/upload", 5, 1);
            resultStr = HttpHelper.uploadFiles(urlStr, 0, paramMap, new FilePart[]{part}, 0, reqTimeStamp);
        }
        Gson gson = GsonProvider.getInstance().getGson();
        HttpUploadHeadPicDomain result;
        try {
            result = gson.fromJson(resultStr, HttpUploadHeadPicDomain.class);
        } catch (JsonParseException e) {
            result = new HttpUploadHeadPicDomain();
            try {
                result.code = Integer.parseInt(resultStr == null ? "-99" : resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpUploadHeadPicDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 上传附件文件。
     */
    public static HttpUploadAnnexDomain uploadAnnex(Map<String, String> paramMap, File file, String reqTimeStamp) {
        // Differs from uploadHeadPic only in the endpoint, the reply type and the -1 passed as the
        // second argument to uploadFiles.
        String resultStr = null;
        String urlStr = null;
        if (file.exists() && file.isFile() && file.canRead()) {
            FilePart part = new FilePart(file.getName(), file, "FileData", null);
            urlStr = ServerEndpoints.buildUrl("/drcs/c/annmsg/upload", 5, 1);
            resultStr = HttpHelper.uploadFiles(urlStr, -1, paramMap, new FilePart[]{part}, 0, reqTimeStamp);
        }
        Gson gson = GsonProvider.getInstance().getGson();
        HttpUploadAnnexDomain result;
        try {
            result = gson.fromJson(resultStr, HttpUploadAnnexDomain.class);
        } catch (JsonParseException e) {
            result = new HttpUploadAnnexDomain();
            try {
                result.code = Integer.parseInt(resultStr == null ? "-99" : resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpUploadAnnexDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 上传文件。
     */
    public static String uploadFileAsString(String urlStr, Map<String, String> paramMap, File file, String reqTimeStamp) {
        // Returns null when the file check fails, since no request is sent; otherwise it returns
        // the raw reply, not parsed and not passed through handleResponse.
        String resultStr = null;
        if (file.exists() && file.isFile() && file.canRead()) {
            FilePart part = new FilePart(file.getName(), file, "fileData", null);
            resultStr = HttpHelper.uploadFiles(urlStr, 0, paramMap, new FilePart[]{part}, 0, reqTimeStamp);
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http result:" + resultStr);
        return resultStr;
    }

    /**
     * Serializes the scan request and takes the timestamp from its reqTimestamp field before
     * posting to the scan path.
     */
    public static HttpQrcodeScanRespDomain scanQrcode(HttpQrcodeScanReqDomain reqDomain) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpQrcodeScanRespDomain result;

        String paramStr = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/ems/c/qrcode/scanns", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqDomain.reqTimestamp);

        try {
            result = gson.fromJson(resultStr, HttpQrcodeScanRespDomain.class);
        } catch (JsonSyntaxException e) {
            result = new HttpQrcodeScanRespDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpQrcodeScanRespDomain();
            result.code = -99;
        }

        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * qrcodeLogin, qrcodeKick and queryQrcodeStatus all send the same HttpQrcodeReqDomain and
     * differ only in endpoint and reply type.
     */
    public static HttpBase qrcodeLogin(HttpQrcodeReqDomain reqDomain) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;

        String paramStr = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/ems/c/qrcode/login", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqDomain.reqTimestamp);

        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }

        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * The kick reply is a plain HttpBase, so only its code and message matter to the caller.
     */
    public static HttpBase qrcodeKick(HttpQrcodeReqDomain reqDomain) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;

        String paramStr = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/ems/c/qrcode/kick", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqDomain.reqTimestamp);

        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }

        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * The only QR call with a typed status reply; it still passes through handleResponse, so a
     * session code returns null instead of a status.
     */
    public static HttpQrcodeRespDomain queryQrcodeStatus(HttpQrcodeReqDomain reqDomain) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpQrcodeRespDomain result;

        String paramStr = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/ems/c/qrcode/queryStatus", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqDomain.reqTimestamp);

        try {
            result = gson.fromJson(resultStr, HttpQrcodeRespDomain.class);
        } catch (JsonParseException e) {
            result = new HttpQrcodeRespDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpQrcodeRespDomain();
            result.code = -99;
        }

        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 向服务器端请求更新钱包账户的余额。
     *
     * @param token 用户登录凭证。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpBalance getBalance(String token, String reqTimeStamp) {
        HttpBalance result;
        String urlStr;
        // The body is just the token. getAccountBalance posts the same body to
        // /eas/c/account/balance, so the two differ only in their path.
        String params = "{\"token\":\"" + token + "\"}";
        urlStr = ServerEndpoints.buildUrl("/eas/c/account/balanceGet", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        try {
            result = gson.fromJson(resultStr, HttpBalance.class);
        } catch (JsonParseException e) {
            result = new HttpBalance();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBalance();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 向服务器端请求更新归集钱包账户的余额。
     *
     * @param token 用户登录凭证。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpBalance getCollectBalance(String token, String reqTimeStamp) {
        HttpBalance result;
        String urlStr;
        String params = "{\"token\":\"" + token + "\"}";
        // Same body and HttpBalance reply as getBalance, posted to the collect balance path.
        urlStr = ServerEndpoints.buildUrl("/eas/c/account/collectBalanceGet", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        try {
            result = gson.fromJson(resultStr, HttpBalance.class);
        } catch (JsonParseException e) {
            result = new HttpBalance();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBalance();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * Adds a depId key next to the token. The reply is still parsed as HttpBalance, not
     * HttpCollectBalanceInfo.
     */
    public static HttpBalance getCollectBalanceByDepId(String token, String depId, String reqTimeStamp) {
        HttpBalance result;
        String urlStr;
        String params = "{\"token\":\"" + token + "\",\"depId\":\"" + depId + "\"}";
        urlStr = ServerEndpoints.buildUrl("/eas/c/account/collectBalanceInfoByDepId", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        try {
            result = gson.fromJson(resultStr, HttpBalance.class);
        } catch (JsonParseException e) {
            result = new HttpBalance();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBalance();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取19付转账订单信息
     *
     * @return FastPay订单的域模型
     */
    public static HttpFastPayOrderGetResult getFastPayOrder(HttpFastPayOrderGetDomain reqDomain, String reqTimeStamp){
        // The timestamp comes from the separate reqTimeStamp argument, not from the request
        // domain, so callers pass it explicitly.
        HttpFastPayOrderGetResult result;
        Gson gson = GsonProvider.getInstance().getGson();
        String paramStr = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/ocs/c/pay19/orderGet", 6, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpFastPayOrderGetResult.class);
        } catch (JsonParseException e){
            result = new HttpFastPayOrderGetResult();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpFastPayOrderGetResult();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 19付支付
     *
     * @return HttpBase
     */
    public static HttpBase payFast19(HttpPay19Fu reqDomain, String reqTimeStamp){
        // Posts the serialized HttpPay19Fu to the pay19 pay path and keeps only the base reply
        // fields.
        HttpBase result;
        Gson gson = GsonProvider.getInstance().getGson();
        String paramStr = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/ocs/c/pay19/pay", 6, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }
    /**
     * 获取钱包账户的余额。
     *
     * @param token 用户登录凭证。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpBalance getAccountBalance(String token, String reqTimeStamp) {
        // Shares body, parse and fallback with getBalance; only the endpoint differs.
        HttpBalance result;
        String urlStr;
        String params = "{\"token\":\"" + token + "\"}";
        urlStr = ServerEndpoints.buildUrl("/eas/c/account/balance", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        try {
            result = gson.fromJson(resultStr, HttpBalance.class);
        } catch (JsonParseException e) {
            result = new HttpBalance();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBalance();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取归集钱包账户的余额。
     *
     * @param token 用户登录凭证。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpBalance getCollectBalanceTotal(String token, String reqTimeStamp) {
        // Same body and HttpBalance reply as getCollectBalance, aimed at the collectBalance path.
        HttpBalance result;
        String urlStr;
        String params = "{\"token\":\"" + token + "\"}";
        urlStr = ServerEndpoints.buildUrl("/eas/c/account/collectBalance", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        try {
            result = gson.fromJson(resultStr, HttpBalance.class);
        } catch (JsonParseException e) {
            result = new HttpBalance();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBalance();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取归集钱包账户的详细信息。
     *
     * @param token 用户登录凭证。
     * @return 服务器返回的对象的域模型。
     */
    public static HttpCollectBalanceInfo getCollectBalanceInfo(String token, String reqTimeStamp) {
        // Same token-only body, but the reply is parsed into HttpCollectBalanceInfo and falls back
        // to a -99 object of that type.
        HttpCollectBalanceInfo result;
        String urlStr;
        String params = "{\"token\":\"" + token + "\"}";
        urlStr = ServerEndpoints.buildUrl("/eas/c/account/collectBalanceInfo", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        Gson gson = GsonProvider.getInstance().getGson();
        try {
            result = gson.fromJson(resultStr, HttpCollectBalanceInfo.class);
        } catch (JsonParseException e) {
            result = new HttpCollectBalanceInfo();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpCollectBalanceInfo();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * The pay password is sent under the key pwd, next to the token, and is left out of the log.
     */
    public static HttpBase checkPayPassword(String token, String pwd, String reqTimeStamp) {
        String params = "{\"token\":\"" + token + "\",\"pwd\":\"" + pwd + "\"}";
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        String urlStr = ServerEndpoints.buildUrl("/ems/c/member/checkPwd", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * The timestamp is read from the request domain's reqTimestamp field; getOrder and
     * submitAccountOrder take the same HttpOrderSubmitReq.
     */
    public static HttpOrderGet getOrder(HttpOrderSubmitReq reqDomain) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpOrderGet result;
        String paramStr = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/eas/c/account/orderGet", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpOrderGet.class);
        } catch (JsonParseException e) {
            result = new HttpOrderGet();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpOrderGet();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 提交钱包订单
     */
    public static HttpBase submitAccountOrder(HttpOrderSubmitReq reqDomain) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        String paramStr = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/eas/c/account/orderSubmit", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqDomain.reqTimestamp);
        try {
            // Parsing targets HttpBase, but both fallbacks below build an HttpOrderGet, which
            // compiles as the HttpBase return type. A failed call therefore yields an HttpOrderGet
            // with code -99, while a parsed reply is a plain HttpBase.
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpOrderGet();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpOrderGet();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取第一笔费用
     */
    @NonNull
    public static HttpUserFeeDomain getFirstFee(String token, String userId, String operator, String reqTimeStamp) {
        // The body holds token, userId and operator, and the reply is parsed into
        // HttpUserFeeDomain.
        String params = "{\"token\":\"" + token + "\",\"userId\":\"" + userId + "\",\"operator\":\"" + operator + "\"}";
        Gson gson = GsonProvider.getInstance().getGson();
        HttpUserFeeDomain result;
        String urlStr = ServerEndpoints.buildUrl("/eas/c/fee/firstFee", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpUserFeeDomain.class);
        } catch (JsonParseException e) {
            result = new HttpUserFeeDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpUserFeeDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取缴费用户信息
     */
    public static HttpUserDomain getFeeUserInfo(String token, String userId, String operator, String reqTimeStamp) {
        // Same three-key body as getFirstFee, posted to the fee userInfo path and parsed into
        // HttpUserDomain.
        String params = "{\"token\":\"" + token + "\",\"userId\":\"" + userId + "\",\"operator\":\"" + operator + "\"}";
        Gson gson = GsonProvider.getInstance().getGson();
        HttpUserDomain result;
        String urlStr = ServerEndpoints.buildUrl("/eas/c/fee/userInfo", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpUserDomain.class);
        } catch (JsonParseException e) {
            result = new HttpUserDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpUserDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取充值订单
     */
    public static HttpOrderGet getRechargeOrder(YuanMengPayDomain reqDomain) {
        // Serializes a YuanMengPayDomain. getRechargeOrder and submitRecharge both parse into
        // HttpOrderGet and read the timestamp from the domain.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpOrderGet result;
        String paramStr = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/eas/c/recharge/orderGet", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpOrderGet.class);
        } catch (JsonParseException e) {
            result = new HttpOrderGet();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpOrderGet();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 提交充值
     */
    public static HttpOrderGet submitRecharge(YuanMengPayDomain reqDomain) {
        // Same request and reply types as getRechargeOrder; only the recharge path differs.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpOrderGet result;
        String paramStr = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/eas/c/recharge/recharge", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, reqDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpOrderGet.class);
        } catch (JsonParseException e) {
            result = new HttpOrderGet();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpOrderGet();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取库存概要
     */
    public static HttpCardStockDomain getCardStockSummary(String token, String reqTimeStamp) {
        // The body is the token alone. The three performance summaries here differ only in path
        // and reply type.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpCardStockDomain result;
        String params = "{\"token\":\"" + token + "\"}";

        String urlStr = ServerEndpoints.buildUrl("/eas/c/performance/phoneAndCardStockSummary", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpCardStockDomain.class);
        } catch (JsonParseException e) {
            result = new HttpCardStockDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpCardStockDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * The body pairs the token with a time key, both as plain quoted strings.
     */
    public static HttpGetMyConcernConsumeDomain getConcernConsume(String token, String time) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpGetMyConcernConsumeDomain result;
        String params = "{\"token\":\"" + token + "\",\"time\":\"" + time + "\"}";

        String urlStr = ServerEndpoints.buildUrl("/eas/c/statistics/feeAll", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, time);
        try {
            result = gson.fromJson(resultStr, HttpGetMyConcernConsumeDomain.class);
        } catch (JsonParseException e) {
            result = new HttpGetMyConcernConsumeDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpGetMyConcernConsumeDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取个人统计数据
     */
    public static HttpPersonalDataDomain getPersonalData(String token, String reqTimeStamp) {
        // The personal summary uses the same token-only body as the stock and status summaries.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpPersonalDataDomain result;
        String params = "{\"token\":\"" + token + "\"}";
        String urlStr = ServerEndpoints.buildUrl("/eas/c/performance/personalDataSummary", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpPersonalDataDomain.class);
        } catch (JsonParseException e) {
            result = new HttpPersonalDataDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpPersonalDataDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取号卡状态概要
     */
    public static HttpCardStateDomain getCardStatusSummary(String token, String reqTimeStamp) {
        // Posts to the status summary path and falls back to an HttpCardStateDomain with code -99.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpCardStateDomain result;
        String params = "{\"token\":\"" + token + "\"}";
        String urlStr = ServerEndpoints.buildUrl("/eas/c/performance/phoneAndCardStatusSummary", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpCardStateDomain.class);
        } catch (JsonParseException e) {
            result = new HttpCardStateDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpCardStateDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * Sends the number under the snake_case key card_num. queryCardByPhone uses phone_num, and
     * both parse into HttpQueryPhoneCard.
     */
    public static HttpQueryPhoneCard queryCardByNum(String num, String token, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpQueryPhoneCard result;
        String params = "{\"token\":\"" + token + "\",\"card_num\":\"" + num + "\"}";

        String urlStr = ServerEndpoints.buildUrl("/eas/c/phone/queryCard", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpQueryPhoneCard.class);
        } catch (JsonParseException e) {
            result = new HttpQueryPhoneCard();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpQueryPhoneCard();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * Same as queryCardByNum except for the key phone_num and the queryPhone path.
     */
    public static HttpQueryPhoneCard queryCardByPhone(String num, String token, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpQueryPhoneCard result;
        String params = "{\"token\":\"" + token + "\",\"phone_num\":\"" + num + "\"}";

        String urlStr = ServerEndpoints.buildUrl("/eas/c/phone/queryPhone", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpQueryPhoneCard.class);
        } catch (JsonParseException e) {
            result = new HttpQueryPhoneCard();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpQueryPhoneCard();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取佣金查询数据
     */
    public static HttpCommissionDataDomain getBrokerageData(String token, String reqTimeStamp) {
        // The body is the token alone; the reply is parsed into HttpCommissionDataDomain.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpCommissionDataDomain result;
        String params = "{\"token\":\"" + token + "\"}";
        String urlStr = ServerEndpoints.buildUrl("/eas/c/brokerage/brokerageData", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpCommissionDataDomain.class);
        } catch (JsonParseException e) {
            result = new HttpCommissionDataDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpCommissionDataDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 验证实名制开卡手机号密码。
     */
    public static HttpBase checkPhoneNumberAndPasswordRealName(String token, String phoneNumber, String password, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        // The constructor takes (token, password, phoneNumber), with the password ahead of the
        // phone number. Only the phone number is logged afterwards.
        HttpCheckPhoneNumAndPwdRealNameReqDomain requestDomain = new HttpCheckPhoneNumAndPwdRealNameReqDomain(token, password, phoneNumber);
        requestDomain.reqTimestamp = reqTimeStamp;
        String urlStr = ServerEndpoints.buildUrl("/eas/c/inforecord/checkPhoneNumberAndPassword", 3, 1);
        String paramStr = gson.toJson(requestDomain);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, requestDomain.reqTimestamp);
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + phoneNumber);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 实名制开卡
     */
    public static HttpUploadUserInfoNewRespDomain uploadRealNameUser(HttpRealNameUserUploadDomain domain) {
        // Serializes the real-name upload domain and logs toString plus the three mode getters, as
        // openCard does.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpUploadUserInfoNewRespDomain result;

        String paramStr = gson.toJson(domain);
        String urlStr = ServerEndpoints.buildUrl("/eas/c/inforecord/materialUpload", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, domain.reqTimestamp);

        try {
            result = gson.fromJson(resultStr, HttpUploadUserInfoNewRespDomain.class);
        } catch (JsonParseException e) {
            result = new HttpUploadUserInfoNewRespDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpUploadUserInfoNewRespDomain();
            result.code = -99;
        }

        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + domain.toString());
        LogHelper.log("Http papersType:" + domain.getPapersType());
        LogHelper.log("Http openMode:" + domain.getOpenMode());
        LogHelper.log("Http selectMode:" + domain.getSelectMode());
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取返现佣金
     */
    public static HttpShowBalanceRspDomain getShowBalance(String token, String reqTimeStamp) {
        // Posts with true as the fifth argument, as applyBalance does, and parses into
        // HttpShowBalanceRspDomain.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpShowBalanceRspDomain result;
        String params = "{\"token\":\"" + token + "\"}";
        String urlStr = ServerEndpoints.buildUrl("/eas/c/brokerage/showBalance", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", true, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpShowBalanceRspDomain.class);
        } catch (JsonParseException e) {
            result = new HttpShowBalanceRspDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpShowBalanceRspDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 申请提现
     */
    public static HttpApplyBalanceRspDomain applyBalance(String token, String cash, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpApplyBalanceRspDomain result;
        // The cash argument is sent under the key balanceAmount as a quoted string, so "10.5"
        // travels as text.
        String params = "{\"token\":\"" + token + "\",\"balanceAmount\":\"" + cash + "\"}";
        String urlStr = ServerEndpoints.buildUrl("/eas/c/brokerage/applyBalance", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", true, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpApplyBalanceRspDomain.class);
        } catch (JsonParseException e) {
            result = new HttpApplyBalanceRspDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpApplyBalanceRspDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }


    /**
     * 搜索订单。
     */
    public static HttpUpdateAuditingOrderRspDomain searchOrder(String token, String type, String orderNumber, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpUpdateAuditingOrderRspDomain result;
        // orderNumber is sent under the key orderNo, next to token and type.
        String params = "{\"token\":\"" + token + "\",\"type\":\"" + type + "\",\"orderNo\":\"" + orderNumber + "\"}";
        String urlStr = ServerEndpoints.buildUrl("/eas/c/user/orderSearch", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", false, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpUpdateAuditingOrderRspDomain.class);
        } catch (JsonParseException e) {
            result = new HttpUpdateAuditingOrderRspDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpUpdateAuditingOrderRspDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 无卡过户。
     */
    public static HttpUploadUserInfoNewRespDomain uploadNewTransUser(HttpNewTransUserUploadDomain domain) {
        // Unlike openCard, this logs the serialized body rather than toString, then the same three
        // mode getters.
        Gson gson = GsonProvider.getInstance().getGson();
        HttpUploadUserInfoNewRespDomain result;

        String paramStr = gson.toJson(domain);
        String urlStr = ServerEndpoints.buildUrl("/eas/c/user/newMaterialUpload", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, paramStr, true, "", false, domain.reqTimestamp);

        try {
            result = gson.fromJson(resultStr, HttpUploadUserInfoNewRespDomain.class);
        } catch (JsonParseException e) {
            result = new HttpUploadUserInfoNewRespDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpUploadUserInfoNewRespDomain();
            result.code = -99;
        }

        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + paramStr);
        LogHelper.log("Http papersType:" + domain.getPapersType());
        LogHelper.log("Http openMode:" + domain.getOpenMode());
        LogHelper.log("Http selectMode:" + domain.getSelectMode());
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }


    /**
     * 同意协议
     */
    public static HttpBase signAgreement(String token, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpBase result;
        String params = "{\"token\":\"" + token + "\"}";
        // The path literal must stay exactly as written, spelling included, since it must match
        // the server route.
        String urlStr = ServerEndpoints.buildUrl("/ems/c/member/signAgeeement", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", true, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpBase.class);
        } catch (JsonParseException e) {
            result = new HttpBase();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpBase();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取主协议地址和当前最新版本号
     */
    public static HttpGetSpecVersionRspDomain getSpecVersion(String token, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpGetSpecVersionRspDomain result;
        String params = "{\"token\":\"" + token + "\"}";
        // Same token-only body and fifth argument true as signAgreement; the reply is typed as
        // HttpGetSpecVersionRspDomain.
        String urlStr = ServerEndpoints.buildUrl("/ems/c/member/getspecVersion", 8, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", true, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpGetSpecVersionRspDomain.class);
        } catch (JsonParseException e) {
            result = new HttpGetSpecVersionRspDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpGetSpecVersionRspDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 获取用户信用积分信息
     */
    public static HttpQueryUserIntegralRspDomain getUserIntegral(String token, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpQueryUserIntegralRspDomain result;
        String params = "{\"token\":\"" + token + "\"}";
        String urlStr = ServerEndpoints.buildUrl("/eas/c/credit/get", 3, 1);
        // The credit summary and detail calls both pass true as the fifth argument.
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", true, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpQueryUserIntegralRspDomain.class);
        } catch (JsonParseException e) {
            result = new HttpQueryUserIntegralRspDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpQueryUserIntegralRspDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }

    /**
     * 用户信用积分详情
     */
    public static HttpQueryUserIntegralDetailRspDomain getUserIntegralDetail(String token, int page, String type, String reqTimeStamp) {
        Gson gson = GsonProvider.getInstance().getGson();
        HttpQueryUserIntegralDetailRspDomain result;
        // Page size is fixed at "10", and page is turned into text, so page 2 is sent as "2". The
        // domain gets no reqTimestamp; the timestamp reaches only postEncrypted.
        HttpQueryUserIntegralDetailReqDomain reqDomain = new HttpQueryUserIntegralDetailReqDomain(token, String.valueOf(page), "10", type);
        String params = gson.toJson(reqDomain);
        String urlStr = ServerEndpoints.buildUrl("/eas/c/credit/detailList", 3, 1);
        String resultStr = HttpHelper.postEncrypted(urlStr, params, true, "", true, reqTimeStamp);
        try {
            result = gson.fromJson(resultStr, HttpQueryUserIntegralDetailRspDomain.class);
        } catch (JsonParseException e) {
            result = new HttpQueryUserIntegralDetailRspDomain();
            try {
                result.code = Integer.parseInt(resultStr);
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        if (result == null) {
            result = new HttpQueryUserIntegralDetailRspDomain();
            result.code = -99;
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http method:POST");
        LogHelper.log("Http params:" + params);
        LogHelper.log("Http result:" + resultStr);
        return handleResponse(result);
    }
}
