/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), a billing service no registry serves.
 * Alipay is never reached: every order comes back unpaid, as when the payer cancels
 * (resultStatus 6001). Only a test's own call of setNextResult changes the answer of the next pay.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public static final String CANCELLED = "resultStatus={6001};memo={操作已经取消。};result={}";

    private static String nextResult = CANCELLED;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** For tests only: the result string the next pay returns. */
    public static void setNextResult(String result) {
        nextResult = result;
    }

    /**
     * Pays the order; blocks (call it off the main thread) and returns Alipay's result string,
     * resultStatus={...};memo={...};result={...}.
     */
    public String pay(String orderInfo, boolean showLoading) {
        // The order never reaches Alipay, unlike the real PayTask. The stored answer serves one
        // pay only, then resets to cancelled.
        String result = nextResult;
        nextResult = CANCELLED;
        return result;
    }
}
