/*
 * Request with public fields set directly; the class itself does not check that newPassword equals
 * confirmPassword.
 */
package com.solronix.business.domain.http;

/**
 * 修改服务密码请求。
 */
public class ResetPasswdRequestDataDomain extends HttpReqBase {
    public String token;
    public String phoneNumber;
    public String oldPassword;
    public String newPassword;
    public String confirmPassword;
}
