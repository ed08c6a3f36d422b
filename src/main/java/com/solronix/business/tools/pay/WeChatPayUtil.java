/*
 * Passes a payment order that the server prepared to the WeChat app through one shared IWXAPI.
 * Check isSupportWechatPay before calling pay. pay's boolean only says whether the request was
 * handed over, since the payment outcome reaches the entry activity instead.
 */
package com.solronix.business.tools.pay;

import android.content.Context;

import com.solronix.business.domain.http.HttpWechatPayRspDomain;
import com.tencent.mm.sdk.constants.Build;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付: hands the prepaid order the server made to WeChat, which answers in
 * wxapi.WXPayEntryActivity.
 */
public class WeChatPayUtil {
    private static WeChatPayUtil instance;

    private final IWXAPI api;

    private WeChatPayUtil(Context context) {
        // The application context is kept so the singleton never holds on to the Activity that
        // first asked for it; the app id is registered later, once per order.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), null);
    }

    /**
     * Only the first caller's context is used; the context passed on later calls is ignored.
     */
    public static synchronized WeChatPayUtil getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatPayUtil(context);
        }
        return instance;
    }

    /**
     * Whether WeChat is installed and new enough to pay.
     */
    public boolean isSupportWechatPay() {
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    /**
     * Sends the order to WeChat; false where WeChat did not take it.
     */
    public boolean pay(HttpWechatPayRspDomain order) {
        // Registers the order's own app id before sending, so the request goes out under the id it
        // names; the order's fields are then copied unchanged into the request, sign included.
        api.registerApp(order.getAppid());
        PayReq req = new PayReq();
        req.appId = order.getAppid();
        req.partnerId = order.getPartnerid();
        req.prepayId = order.getPrepayid();
        req.nonceStr = order.getNoncestr();
        req.timeStamp = order.getTimestamp();
        req.packageValue = order.getPackageValue();
        req.sign = order.getSign();
        return api.sendReq(req);
    }
}
