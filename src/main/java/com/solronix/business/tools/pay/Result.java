/*
 * Parses the text that AliPayTool.aliPay returns into three fields, of which only the status has a
 * getter; toString writes them back in the same shape.
 */
package com.solronix.business.tools.pay;

import android.text.TextUtils;

/**
 * 支付宝支付结果: reads resultStatus, result and memo out of the SDK's text
 * "resultStatus={9000};memo={...};result={...}".
 */
public class Result {
    private String resultStatus;
    private String result;
    private String memo;

    public Result(String rawResult) {
        // Null or empty input leaves all three fields null.
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            // resultStatus is tested before result because it also starts with "result"; in the
            // other order the status would be stored as result.
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            } else if (part.startsWith("memo")) {
                memo = valueOf(part, "memo");
            }
        }
    }

    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        // Takes what lies between the first "key={" and the last "}" of the part, so "memo={}"
        // gives "".
        return part.substring(part.indexOf(prefix) + prefix.length(), part.lastIndexOf("}"));
    }

    /**
     * 9000 paid, 8000 being confirmed, anything else not paid.
     */
    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
