/*
 * Serializable holder for a user's points summary: expiry time, total, redeemed, remaining and
 * frozen points. All five are kept as strings, with no parsing and no check that they add up. Each
 * field starts null and is reached only through its getter and setter pair.
 */
package com.solronix.business.domain;

import java.io.Serializable;

/**
 * 积分信息
 */
public class UserIntegralDomain implements Serializable {

    /**
     * 过期时间
     */
    private String deadlineTime;
    /**
     * 总积分
     */
    private String creditTotal;
    /**
     * 已兑换积分
     */
    private String creditAlready;
    /**
     * 待兑换积分
     */
    private String creditRemain;
    /**
     * 封锁积分
     */
    private String creditForzen;

    public String getDeadlineTime() {
        return deadlineTime;
    }

    public void setDeadlineTime(String deadlineTime) {
        this.deadlineTime = deadlineTime;
    }

    /**
     * Returned as the raw string, so callers that need arithmetic must parse it themselves.
     */
    public String getCreditTotal() {
        return creditTotal;
    }

    public void setCreditTotal(String creditTotal) {
        this.creditTotal = creditTotal;
    }

    public String getCreditAlready() {
        return creditAlready;
    }

    public void setCreditAlready(String creditAlready) {
        this.creditAlready = creditAlready;
    }

    public String getCreditRemain() {
        return creditRemain;
    }

    public void setCreditRemain(String creditRemain) {
        this.creditRemain = creditRemain;
    }

    /**
     * Accessor names follow the field name exactly as spelled, so both must change together.
     */
    public String getCreditForzen() {
        return creditForzen;
    }

    public void setCreditForzen(String creditForzen) {
        this.creditForzen = creditForzen;
    }
}
