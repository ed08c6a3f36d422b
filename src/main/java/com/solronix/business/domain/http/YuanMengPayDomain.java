/*
 * Top-up request filled through one setter per field and read back by no getter.
 */
package com.solronix.business.domain.http;

/**
 * 钱包充值请求: 充值号码、金额(分)与订单号。
 */
public class YuanMengPayDomain extends HttpReqBase {
    private String token;
    private String rechNumber;
    /**
     * Text, so the class enforces neither the unit nor a positive value.
     */
    private String amount;
    private String orderId;

    public void setToken(String token) {
        this.token = token;
    }

    public void setRechNumber(String rechNumber) {
        this.rechNumber = rechNumber;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
