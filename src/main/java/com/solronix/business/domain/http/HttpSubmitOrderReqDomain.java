/*
 * Order-submission request fixed by its constructor; with no setters or getters, its token, card,
 * phone and order type are set once and never read back here.
 */
package com.solronix.business.domain.http;

/**
 * 提交订单请求。
 */
public class HttpSubmitOrderReqDomain extends HttpReqBase {
    private String token;
    private String cardNumber;
    private String phoneNumber;
    private String orderType;

    public HttpSubmitOrderReqDomain(String token, String cardNumber, String phoneNumber, String orderType) {
        this.token = token;
        this.cardNumber = cardNumber;
        this.phoneNumber = phoneNumber;
        this.orderType = orderType;
    }
}
