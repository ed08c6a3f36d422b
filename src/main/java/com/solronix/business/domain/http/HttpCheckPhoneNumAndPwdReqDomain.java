/*
 * Like the real-name check request but with businessType added last. The order is token, password,
 * phoneNumber, businessType, all Strings, so a swapped pair compiles silently.
 */
package com.solronix.business.domain.http;

/**
 * 按业务类型验证手机号与服务密码的请求。
 */
public class HttpCheckPhoneNumAndPwdReqDomain extends HttpReqBase {
    private String token;
    private String password;
    private String phoneNumber;
    private String businessType;

    public HttpCheckPhoneNumAndPwdReqDomain(String token, String password, String phoneNumber,
                                            String businessType) {
        this.token = token;
        this.password = password;
        this.phoneNumber = phoneNumber;
        this.businessType = businessType;
    }
}
