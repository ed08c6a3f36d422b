/*
 * Response wrapper carrying a CommissionData payload in data, which is null until setData is
 * called.
 */
package com.solronix.business.domain.http;

public class HttpCommissionDataDomain extends HttpBase {

    private CommissionData data;// 返回信息

    public CommissionData getData() {
        return data;
    }

    public void setData(CommissionData data) {
        this.data = data;
    }
}
