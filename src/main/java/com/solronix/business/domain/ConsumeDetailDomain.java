/*
 * Serializable pair of price and consume amount, both kept as the exact text given. No conversion
 * to numbers happens here, so formatting is left to whoever reads them.
 */
package com.solronix.business.domain;

import java.io.Serializable;

/**
 * 一个面值的消费金额(文本)。
 */
public class ConsumeDetailDomain implements Serializable {
    private String price;
    private String consume;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getConsume() {
        return consume;
    }

    public void setConsume(String consume) {
        this.consume = consume;
    }
}
