/*
 * Three values fixed in the constructor with no getters. The argument order is token, password,
 * phoneNumber; all are Strings, so a swapped pair still compiles.
 */
package com.solronix.business.domain.http;

/**
 * 实名制补录: 验证手机号与服务密码的请求。
 */
public class HttpCheckPhoneNumAndPwdRealNameReqDomain extends HttpReqBase {
    private String token;
    private String password;
    private String phoneNumber;

    public HttpCheckPhoneNumAndPwdRealNameReqDomain(String token, String password, String phoneNumber) {
        this.token = token;
        this.password = password;
        this.phoneNumber = phoneNumber;
    }
}
