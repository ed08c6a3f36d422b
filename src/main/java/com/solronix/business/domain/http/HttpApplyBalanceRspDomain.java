/*
 * Response wrapper that adds a data payload of type HttpApplyBalanceParamDomain to HttpBase; data
 * stays null until set.
 */
package com.solronix.business.domain.http;

public class HttpApplyBalanceRspDomain extends HttpBase {
    private HttpApplyBalanceParamDomain data;

    public HttpApplyBalanceParamDomain getData() {
        return data;
    }

    public void setData(HttpApplyBalanceParamDomain data) {
        this.data = data;
    }
}
