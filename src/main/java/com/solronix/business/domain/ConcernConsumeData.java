/*
 * Holds the figures behind the concern page for one month: recharge, consumption and payment
 * totals for the current agent and its lower-level agents, two top-five consumption rankings, and
 * month labels for the groups of figures. The refresh and current times are long values while
 * every amount and month is a String, so the class does no arithmetic or formatting. Callers fill
 * it through setters and read it back through getters; toString prints everything, including the
 * ranking lists.
 */
package com.solronix.business.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 关注页，即原数据页面
 */
public class ConcernConsumeData implements Serializable {

    //刷新时间
    private long collectTime;

    //当前时间
    private long currentTime;

    //当前代理月自己的充值金额
    private String selfRecharge;

    //当前代理月下级充值金额
    private String currentDepRecharge;

    //下级代理月下级充值金额
    private String lowerDepRecharge;

    //当前代理月消月消费总和
    private String currentDepFee;

    //下级代理月消月消费总和
    private String lowerDepFee;

    //当前代理月回款总和
    private String currentDepPay;

    //下级代理月累计回款总和
    private String lowerDepPay;

    //当前代理月代理消费排名Top5
    private List<ConcernDepConsume> currentDepConsume;

    //当前代理月下级代理消费排名Top5
    private List<ConcernDepConsume> lowerDepConsume;

    //充值月份
    private String rechargeMonth;

    //当前代理月下级累计充值金额月份
    private String depRechargeMonth;

    //当前代理月累计回款月份
    private String depPayMonth;

    //当前代理月下级代理消费排名月份
    private String currentDepConsumeMonth;

    //当前代理月下级下级代理消费排名月份
    private String lowerDepConsumeMonth;

    /**
     * A long that stays 0 until set, so an unset instance reports time zero rather than null.
     */
    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * collectTime is the refresh time; like currentTime it is stored as given with no unit
     * conversion.
     */
    public long getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public String getSelfRecharge() {
        return selfRecharge;
    }

    public void setSelfRecharge(String selfRecharge) {
        this.selfRecharge = selfRecharge;
    }

    public String getCurrentDepRecharge() {
        return currentDepRecharge;
    }

    public void setCurrentDepRecharge(String currentDepRecharge) {
        this.currentDepRecharge = currentDepRecharge;
    }

    public String getLowerDepRecharge() {
        return lowerDepRecharge;
    }

    public void setLowerDepRecharge(String lowerDepRecharge) {
        this.lowerDepRecharge = lowerDepRecharge;
    }

    /**
     * The accessor pair is named CurrentDepFree but reads and writes the currentDepFee field,
     * which toString labels currentDepFee.
     */
    public String getCurrentDepFree() {
        return currentDepFee;
    }

    public void setCurrentDepFree(String currentDepFee) {
        this.currentDepFee = currentDepFee;
    }

    /**
     * Same naming as the pair above: the LowerDepFree accessors read and write lowerDepFee.
     */
    public String getLowerDepFree() {
        return lowerDepFee;
    }

    public void setLowerDepFree(String lowerDepFee) {
        this.lowerDepFee = lowerDepFee;
    }

    public String getCurrentDepPay() {
        return currentDepPay;
    }

    public void setCurrentDepPay(String currentDepPay) {
        this.currentDepPay = currentDepPay;
    }

    public String getLowerDepPay() {
        return lowerDepPay;
    }

    public void setLowerDepPay(String lowerDepPay) {
        this.lowerDepPay = lowerDepPay;
    }

    /**
     * Returns the stored list object itself, so changes a caller makes to it show up in this
     * instance; null until set.
     */
    public List<ConcernDepConsume> getCurrentDepConsume() {
        return currentDepConsume;
    }

    /**
     * Stores the reference passed in without copying; passing null clears the ranking.
     */
    public void setCurrentDepConsume(List<ConcernDepConsume> currentDepConsume) {
        this.currentDepConsume = currentDepConsume;
    }

    /**
     * Same sharing rule as currentDepConsume: the setter keeps the caller's list rather than a
     * copy.
     */
    public List<ConcernDepConsume> getLowerDepConsume() {
        return lowerDepConsume;
    }

    public void setLowerDepConsume(List<ConcernDepConsume> lowerDepConsume) {
        this.lowerDepConsume = lowerDepConsume;
    }

    public String getRechargeMonth() {
        return rechargeMonth;
    }

    public void setRechargeMonth(String rechargeMonth) {
        this.rechargeMonth = rechargeMonth;
    }

    public String getDepRechargeMonth() {
        return depRechargeMonth;
    }

    public void setDepRechargeMonth(String depRechargeMonth) {
        this.depRechargeMonth = depRechargeMonth;
    }

    public String getDepPayMonth() {
        return depPayMonth;
    }

    public void setDepPayMonth(String depPayMonth) {
        this.depPayMonth = depPayMonth;
    }

    public String getCurrentDepConsumeMonth() {
        return currentDepConsumeMonth;
    }

    public void setCurrentDepConsumeMonth(String currentDepConsumeMonth) {
        this.currentDepConsumeMonth = currentDepConsumeMonth;
    }

    /**
     * Its setter is setLowerDepConsumeMounth, below, which writes this same field.
     */
    public String getLowerDepConsumeMonth() {
        return lowerDepConsumeMonth;
    }

    public void setLowerDepConsumeMounth(String lowerDepConsumeMonth) {
        this.lowerDepConsumeMonth = lowerDepConsumeMonth;
    }

    @Override
    public String toString() {
        // Times print unquoted, strings inside quotes, and each ranking list through the list's
        // own toString.
        return "ConcernConsumeData{" +
                "collectTime=" + collectTime +
                ", currentTime=" + currentTime +
                ", selfRecharge='" + selfRecharge + '\'' +
                ", currentDepRecharge='" + currentDepRecharge + '\'' +
                ", lowerDepRecharge='" + lowerDepRecharge + '\'' +
                ", currentDepFee='" + currentDepFee + '\'' +
                ", lowerDepFee='" + lowerDepFee + '\'' +
                ", currentDepPay='" + currentDepPay + '\'' +
                ", lowerDepPay='" + lowerDepPay + '\'' +
                ", currentDepConsume=" + currentDepConsume +
                ", lowerDepConsume=" + lowerDepConsume +
                ", rechargeMonth='" + rechargeMonth + '\'' +
                ", depRechargeMonth='" + depRechargeMonth + '\'' +
                ", depPayMonth='" + depPayMonth + '\'' +
                ", currentDepConsumeMonth='" + currentDepConsumeMonth + '\'' +
                ", lowerDepConsumeMonth='" + lowerDepConsumeMonth + '\'' +
                '}';
    }
}
