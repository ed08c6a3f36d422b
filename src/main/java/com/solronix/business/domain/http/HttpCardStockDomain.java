/*
 * Extends HttpBase with the stock data and a flag. The flag is kept as text, so its "1" marker is
 * compared as a string.
 */
package com.solronix.business.domain.http;

import com.solronix.business.domain.CardStockDomain;

/**
 * 库存概要返回包; flag "1" 表示展示示例数据。
 */
public class HttpCardStockDomain extends HttpBase {
    private CardStockDomain data;
    private String flag;

    public CardStockDomain getData() {
        return data;
    }

    public String getFlag() {
        return flag;
    }
}
