/*
 * Extends HttpBase with the card-state data and a flag. flag stays a String, so callers compare it
 * with the text "1", not a number.
 */
package com.solronix.business.domain.http;

import com.solronix.business.domain.CardStateDomain;

/**
 * 号卡状态概要返回包; flag "1" 表示展示示例数据。
 */
public class HttpCardStateDomain extends HttpBase {
    private CardStateDomain data;
    private String flag;

    public CardStateDomain getData() {
        return data;
    }

    public String getFlag() {
        return flag;
    }
}
