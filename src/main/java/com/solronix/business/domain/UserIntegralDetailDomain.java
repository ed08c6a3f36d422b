/*
 * Read-only record of one credit entry. All four values are text with getters and no setters, so
 * none is parsed here, and each keeps whatever format it was given in.
 */
package com.solronix.business.domain;

import java.io.Serializable;

/**
 * 信用积分明细一条: 号码、开卡时间、积分来源与赠送积分。
 */
public class UserIntegralDetailDomain implements Serializable {
    private String phone;
    private String openCardTime;
    private String creditSrc;
    private String creditGive;

    public String getPhone() {
        return phone;
    }

    public String getOpenCardTime() {
        return openCardTime;
    }

    public String getCreditSrc() {
        return creditSrc;
    }

    public String getCreditGive() {
        return creditGive;
    }
}
