/*
 * QR login request filled by two setters; with no getters, nothing reads its fields back through
 * this class.
 */
package com.solronix.business.domain.http;

/**
 * 扫码登录请求(登录、踢出、状态查询)。
 */
public class HttpQrcodeReqDomain extends HttpReqBase {
    private String token;
    private String uuid;

    public void setToken(String token) {
        this.token = token;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
