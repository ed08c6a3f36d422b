/*
 * Holds one agent's personal figures: the current and refresh times, its own recharge amount for
 * the month, and a list of FaceValue entries giving how many cards of each face value sold in the
 * month named by cardSaleInfoMonth. Values move through getters and setters without parsing.
 */
package com.solronix.business.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 个人数据领域模型
 */
public class PersonalDataDomain implements Serializable {
    /**
     * 当前时间
     */
    private String curTime;
    /**
     * 最新刷新的数据更新时间
     */
    private String updateTime;
    /**
     * 当前代理当前月自己充值金额
     */
    private String rechargeAmount;
    /**
     * 当前售出卡面值信息月份
     */
    private String cardSaleInfoMonth;
    /**
     * 当前售出卡面值信息
     */
    private List<FaceValue> cardSaleInfo;

    public String getCurTime() {
        return curTime;
    }

    public void setCurTime(String curTime) {
        this.curTime = curTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getRechargeAmount() {
        return rechargeAmount;
    }

    public void setRechargeAmount(String rechargeAmount) {
        this.rechargeAmount = rechargeAmount;
    }

    public String getCardSaleInfoMonth() {
        return cardSaleInfoMonth;
    }

    public void setCardSaleInfoMonth(String cardSaleInfoMonth) {
        this.cardSaleInfoMonth = cardSaleInfoMonth;
    }

    /**
     * Returns the stored list itself, so caller edits show up here; null until set, not an empty
     * list.
     */
    public List<FaceValue> getCardSaleInfo() {
        return cardSaleInfo;
    }

    public void setCardSaleInfo(List<FaceValue> cardSaleInfo) {
        this.cardSaleInfo = cardSaleInfo;
    }

    @Override
    public String toString() {
        // cardSaleInfo prints through the list's toString; FaceValue defines no toString, so its
        // entries show as default object text.
        return "PersonalDataDomain{" +
                "curTime='" + curTime + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", rechargeAmount='" + rechargeAmount + '\'' +
                ", cardSaleInfoMonth='" + cardSaleInfoMonth + '\'' +
                ", cardSaleInfo=" + cardSaleInfo +
                '}';
    }
}
