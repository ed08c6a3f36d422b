/*
 * A response extending HttpBase that holds its two fee values directly as string fields rather
 * than in a nested data object. Neither value is parsed.
 */
package com.solronix.business.domain.http;

/**
 * 用户余额信息返回类
 */

public class HttpUserFeeDomain extends HttpBase {
    private String remainFee;//剩余话费
    private String curMonthFee;//当月实时话费

    public String getRemainFee() {
        return remainFee;
    }

    public void setRemainFee(String remainFee) {
        this.remainFee = remainFee;
    }

    public String getCurMonthFee() {
        return curMonthFee;
    }

    public void setCurMonthFee(String curMonthFee) {
        this.curMonthFee = curMonthFee;
    }

    /**
     * Uses bracket-style output with unquoted values, so an unset remainFee prints as
     * remainFee=null.
     */
    @Override
    public String toString() {
        return "HttpUserFeeDomain [remainFee=" + remainFee + ", curMonthFee=" + curMonthFee + "]";
    }
}
