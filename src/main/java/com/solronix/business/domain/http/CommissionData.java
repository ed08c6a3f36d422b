/*
 * Mutable bean for a commission summary: nine string fields, each with a plain getter and setter
 * and no validation. Amounts and times stay as text, so any arithmetic or date handling is left to
 * callers. Callers must parse the values and handle null or badly formed ones themselves.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * Implements Serializable so instances can go through Java serialization; every field is a String,
 * which is itself serializable.
 */
public class CommissionData implements Serializable {

    private String brokerageTotal;// 累计给付金额
    private String currentMonthAddBrokerage;// 本月新增
    private String currentTime;// 现在时间
    /**
     * No meaning is attached to flag here; it is stored and returned exactly as given.
     */
    private String flag;
    private String leftFee;// 当前结余
    private String outstandingAmount;// 未结余额
    private String settledAccount;// 结算到账
    private String updateTime;// 更新时间
    private String yesterdayAddBrokerage;// 昨日佣金

    public String getBrokerageTotal() {
        return brokerageTotal;
    }

    /**
     * Setters store the value as is, so an empty string and null remain distinct.
     */
    public void setBrokerageTotal(String brokerageTotal) {
        this.brokerageTotal = brokerageTotal;
    }

    public String getCurrentMonthAddBrokerage() {
        return currentMonthAddBrokerage;
    }

    public void setCurrentMonthAddBrokerage(String currentMonthAddBrokerage) {
        this.currentMonthAddBrokerage = currentMonthAddBrokerage;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getLeftFee() {
        return leftFee;
    }

    public void setLeftFee(String leftFee) {
        this.leftFee = leftFee;
    }

    public String getOutstandingAmount() {
        return outstandingAmount;
    }

    public void setOutstandingAmount(String outstandingAmount) {
        this.outstandingAmount = outstandingAmount;
    }

    public String getSettledAccount() {
        return settledAccount;
    }

    public void setSettledAccount(String settledAccount) {
        this.settledAccount = settledAccount;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getYesterdayAddBrokerage() {
        return yesterdayAddBrokerage;
    }

    public void setYesterdayAddBrokerage(String yesterdayAddBrokerage) {
        this.yesterdayAddBrokerage = yesterdayAddBrokerage;
    }
}
