/*
 * Builds the Alipay order text from values the server supplied and passes it to the Alipay SDK's
 * PayTask. Call loadingAliPayOrderInfo first, hand its result to aliPay, and read aliPay's answer
 * with Result. One shared instance serves every caller.
 */
package com.solronix.business.tools.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

/**
 * 支付宝支付: builds the order text that the Alipay SDK pays and hands it to the SDK.
 */
public class AliPayTool {
    private static AliPayTool instance;

    private AliPayTool() {
    }

    /**
     * Made on the first call; synchronized so two threads can't each create one.
     */
    public static synchronized AliPayTool getInstance() {
        if (instance == null) {
            instance = new AliPayTool();
        }
        return instance;
    }

    /**
     * The order text: trade number, subject, body, amount and notify URL as the server issued
     * them, with the server's signature.
     */
    public String loadingAliPayOrderInfo(String tradeNo, String subject, String body, String price,
                                         String notifyUrl, String sign) {
        // Each field is written as key="value" and the fields are joined with &. The caller's
        // values go in as given, while service, payment_type, _input_charset, it_b_pay and
        // sign_type are fixed, and sign_type follows sign.
        return "out_trade_no=\"" + tradeNo + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + body + "\""
                + "&total_fee=\"" + price + "\""
                + "&notify_url=\"" + notifyUrl + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\""
                + "&sign=\"" + sign + "\""
                + "&sign_type=\"RSA\"";
    }

    /**
     * Pays the order through the Alipay SDK; blocks, so it runs off the main thread. Returns the
     * SDK's result text, which Result reads.
     */
    public String aliPay(String orderInfo, Activity activity) {
        return new PayTask(activity).pay(orderInfo, true);
    }
}
