/*
 * Serializable bean holding a single balanceNo string, set through its setter and not checked
 * here.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

public class HttpApplyBalanceParamDomain implements Serializable {
    private String balanceNo;

    public String getBalanceNo() {
        return balanceNo;
    }

    public void setBalanceNo(String balanceNo) {
        this.balanceNo = balanceNo;
    }
}
