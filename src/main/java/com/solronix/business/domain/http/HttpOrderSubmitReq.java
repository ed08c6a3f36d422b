/*
 * Transfer-order request filled through one setter per field; it has no getters, so nothing reads
 * the values back through this class.
 */
package com.solronix.business.domain.http;

/**
 * 调拨订单请求: 调入部门、金额(分)与订单号。
 */
public class HttpOrderSubmitReq extends HttpReqBase {
    private String token;
    private String depId;
    /**
     * Name kept as spelled; the amount is text, so no range or unit check happens here.
     */
    private String acount;
    private String orderId;

    public void setToken(String token) {
        this.token = token;
    }

    public void setDepId(String depId) {
        this.depId = depId;
    }

    public void setAcount(String acount) {
        this.acount = acount;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
