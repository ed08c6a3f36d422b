/*
 * Read-only order response with two text fields that stay null unless set reflectively.
 */
package com.solronix.business.domain.http;

/**
 * 钱包/充值订单返回包: 订单号; 余额不足(807)时 account 为当前余额。
 */
public class HttpOrderGet extends HttpBase {
    private String orderId;
    private String account;

    public String getOrderId() {
        return orderId;
    }

    public String getAccount() {
        return account;
    }
}
