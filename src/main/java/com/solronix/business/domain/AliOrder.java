/*
 * Extends HttpBase with a transaction number, amount, notify address and sign, all as text. Only
 * rechAmount has a setter here; the other three have getters only.
 */
package com.solronix.business.domain;

import com.solronix.business.domain.http.HttpBase;

/**
 * 支付宝充值订单: 交易号、充值金额、回调地址与签名。
 */
public class AliOrder extends HttpBase {
    private String tn;
    private String rechAmount;
    private String notifyUrl;
    private String sign;

    public String getTn() {
        return tn;
    }

    public String getRechAmount() {
        return rechAmount;
    }

    public void setRechAmount(String rechAmount) {
        this.rechAmount = rechAmount;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public String getSign() {
        return sign;
    }
}
