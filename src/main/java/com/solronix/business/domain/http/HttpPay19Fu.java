/*
 * Payment request filled by setters; unlike most requests here it extends no request base and
 * exposes no getters.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 19付支付请求: 订单号与短信验证码。
 */
public class HttpPay19Fu implements Serializable {
    private String token;
    /**
     * Snake-case name kept as written.
     */
    private String order_id;
    private String verifyCode;

    public void setToken(String token) {
        this.token = token;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
