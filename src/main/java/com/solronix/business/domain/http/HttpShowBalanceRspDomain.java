/*
 * A response extending HttpBase that carries one balance payload; data is null until setData is
 * called.
 */
package com.solronix.business.domain.http;

public class HttpShowBalanceRspDomain extends HttpBase{
    private HttpShowBalanceParamDomain data;

    public HttpShowBalanceParamDomain getData() {
        return data;
    }

    public void setData(HttpShowBalanceParamDomain data) {
        this.data = data;
    }
}
