/*
 * Adds only the order id text to HttpBase; it stays null until set.
 */
package com.solronix.business.domain.http;

/**
 * 19付转账下单返回包: 订单号。
 */
public class HttpFastPayOrderGetResult extends HttpBase {
    private String order_id;

    public String getOrder_id() {
        return order_id;
    }
}
