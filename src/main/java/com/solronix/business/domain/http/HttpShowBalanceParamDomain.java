/*
 * Holds two balance values, leftFee and outstandingAmount, as strings with plain accessors; it is
 * the payload of HttpShowBalanceRspDomain. Nothing is parsed, so amounts pass through in whatever
 * text form they arrive.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

public class HttpShowBalanceParamDomain implements Serializable{
    private String leftFee;
    private String outstandingAmount;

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
}
