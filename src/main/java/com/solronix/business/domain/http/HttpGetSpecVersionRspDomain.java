/*
 * Response wrapper carrying a SpecVersionDomain payload in data.
 */
package com.solronix.business.domain.http;

public class HttpGetSpecVersionRspDomain extends HttpBase {

    private SpecVersionDomain data;

    public SpecVersionDomain getData() {
        return data;
    }

    public void setData(SpecVersionDomain data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Prints only data, not the inherited code or msg.
        return "HttpGetSpecVersionRspDomain{" +
                "data=" + data +
                '}';
    }
}
