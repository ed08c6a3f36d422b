/*
 * A response extending HttpBase that carries an HttpUploadUserInfoNewParamDomain in data. Its
 * toString delegates to the payload's own toString, so an unset payload prints data=null.
 */
package com.solronix.business.domain.http;

public class HttpUploadUserInfoNewRespDomain extends HttpBase {
    private HttpUploadUserInfoNewParamDomain data;

    public HttpUploadUserInfoNewParamDomain getData() {
        return data;
    }

    public void setData(HttpUploadUserInfoNewParamDomain data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "HttpUploadUserInfoNewRespDomain{" +
                "data=" + data +
                '}';
    }
}
