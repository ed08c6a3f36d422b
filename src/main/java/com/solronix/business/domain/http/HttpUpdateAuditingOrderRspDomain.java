/*
 * A response extending HttpBase whose data field holds a single
 * HttpUpdateAuditingOrderParamDomain. Its text form shows only that payload.
 */
package com.solronix.business.domain.http;

/**
 * 轮询订单详情信息返回包
 */

public class HttpUpdateAuditingOrderRspDomain extends HttpBase {
    private HttpUpdateAuditingOrderParamDomain data;

    public HttpUpdateAuditingOrderParamDomain getData() {
        return data;
    }

    public void setData(HttpUpdateAuditingOrderParamDomain data) {
        this.data = data;
    }

    /**
     * Prints only data and relies on the payload's own toString, giving data=null when unset.
     * Fields inherited from HttpBase are not included.
     */
    @Override
    public String toString() {
        return "HttpUpdateAuditingOrderRspDomain{" +
                "data=" + data +
                '}';
    }
}
