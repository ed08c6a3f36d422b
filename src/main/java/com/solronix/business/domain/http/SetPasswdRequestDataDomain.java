/*
 * A request to set a service password. It holds token, newPwd and confirm as public string fields
 * and adds no check that the two password values match.
 */
package com.solronix.business.domain.http;

/**
 * 用户设置服务密码请求数据
 */

public class SetPasswdRequestDataDomain extends HttpReqBase{

    /**
     * There is no separate userId field: getUserId and setUserId read and write token directly.
     */
    public String getUserId() {
        return token;
    }

    public void setUserId(String userId) {
        this.token = userId;
    }

    public String token;
    public String newPwd;
    public String confirm;


    /**
     * The printed labels do not match the field names: token prints as userId, newPwd as newPwd1,
     * and confirm as newPwd2.
     */
    @Override
    public String toString() {
        return "SetPasswdRequestDataDomain [userId=" + token + ", newPwd1=" + newPwd
                + ", newPwd2=" + confirm + "]";
    }

}
