/*
 * Holds a snapshot of activated-user counts for one agent and, in the sub-prefixed fields, the
 * totals of its sub-agents, together with the current time and the latest refresh time. Every
 * value is a String reached through a plain getter and setter pair. Nothing is parsed, validated
 * or computed here, and any field left unset stays null. toString gathers all eight fields into
 * one line.
 */
package com.solronix.business.domain;

import java.io.Serializable;

/**
 * 卡状态领域模型
 */
public class CardStateDomain implements Serializable {
    /**
     * 当前时间
     */
    private String curTime;
    /**
     * 后台最新刷新的数据更新时间
     */
    private String updateTime;
    /**
     * 当前代理的激活户数
     */
    private String activeUserNums;
    /**
     * 当前所有子代理总和的激活户数
     */
    private String subActiveUserNums;
    /**
     * 当前代理在线激活户数
     */
    private String onlineActiveUserNums;
    /**
     * 子代理在线激活户数
     */
    private String subOnlineActiveUserNums;
    /**
     * 非在线激活未代理消费户数
     */
    private String activeConsumeUserNums;
    /**
     * 子代理未在线激活用户户数
     */
    private String subActiveConsumeUserNums;

    /**
     * Returns null until setCurTime is called; neither time field is parsed, so its format is
     * whatever the caller stored.
     */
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

    /**
     * Counts are held as text, so combining own and sub-agent figures is left to the caller:
     * activeUserNums "12" and subActiveUserNums "30" give 42 only after both are parsed as
     * integers.
     */
    public String getActiveUserNums() {
        return activeUserNums;
    }

    public void setActiveUserNums(String activeUserNums) {
        this.activeUserNums = activeUserNums;
    }

    public String getSubActiveUserNums() {
        return subActiveUserNums;
    }

    public void setSubActiveUserNums(String subActiveUserNums) {
        this.subActiveUserNums = subActiveUserNums;
    }

    public String getOnlineActiveUserNums() {
        return onlineActiveUserNums;
    }

    public void setOnlineActiveUserNums(String onlineActiveUserNums) {
        this.onlineActiveUserNums = onlineActiveUserNums;
    }

    public String getSubOnlineActiveUserNums() {
        return subOnlineActiveUserNums;
    }

    public void setSubOnlineActiveUserNums(String subOnlineActiveUserNums) {
        this.subOnlineActiveUserNums = subOnlineActiveUserNums;
    }

    public String getActiveConsumeUserNums() {
        return activeConsumeUserNums;
    }

    public void setActiveConsumeUserNums(String activeConsumeUserNums) {
        this.activeConsumeUserNums = activeConsumeUserNums;
    }

    public String getSubActiveConsumeUserNums() {
        return subActiveConsumeUserNums;
    }

    public void setSubActiveConsumeUserNums(String subActiveConsumeUserNums) {
        this.subActiveConsumeUserNums = subActiveConsumeUserNums;
    }

    @Override
    public String toString() {
        // Prints activeConsumeUserNums first and the remaining fields in declaration order; an
        // unset field appears as 'null' inside the quotes.
        return "CardStateDomain{" +
                "activeConsumeUserNums='" + activeConsumeUserNums + '\'' +
                ", curTime='" + curTime + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", activeUserNums='" + activeUserNums + '\'' +
                ", subActiveUserNums='" + subActiveUserNums + '\'' +
                ", onlineActiveUserNums='" + onlineActiveUserNums + '\'' +
                ", subOnlineActiveUserNums='" + subOnlineActiveUserNums + '\'' +
                ", subActiveConsumeUserNums='" + subActiveConsumeUserNums + '\'' +
                '}';
    }
}
