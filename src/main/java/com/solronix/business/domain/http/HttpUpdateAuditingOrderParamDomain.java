/*
 * Read-only audit record of one order: six text getters and no setters, so every field is null
 * unless set reflectively.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 订单审核状态: orderState "0" 未提交, "1" 通过, "2"/"3" 未通过; reason/remark 为审核意见。
 */
public class HttpUpdateAuditingOrderParamDomain implements Serializable {
    private String orderNo;
    /**
     * A string, so a caller matches it against "0" to "3" as text; null or any other value fits
     * none of the listed states.
     */
    private String orderState;
    private String phoneNumber;
    private String cardNumber;
    private String reason;
    private String remark;

    public String getOrderNo() {
        return orderNo;
    }

    public String getOrderState() {
        return orderState;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getReason() {
        return reason;
    }

    public String getRemark() {
        return remark;
    }
}
