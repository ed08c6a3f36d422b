/*
 * Replacement-card request whose six values are fixed in one constructor call and never changed
 * afterwards; with no getters, nothing reads them back through this class, the service password in
 * pwd included.
 */
package com.solronix.business.domain.http;

/**
 * 补卡请求: 号码、新卡号、原卡号与原卡类型、服务密码。
 */
public class HttpMakeUpCardReqDomain extends HttpReqBase {
    private String token;
    private String phoneNumber;
    private String newCardNum;
    private String oldCardNum;
    private String oldCardType;
    private String pwd;

    /**
     * Arguments are stored as given, with no null, length or format check.
     */
    public HttpMakeUpCardReqDomain(String token, String phoneNumber, String newCardNum, String oldCardNum,
                                   String oldCardType, String pwd) {
        this.token = token;
        this.phoneNumber = phoneNumber;
        this.newCardNum = newCardNum;
        this.oldCardNum = oldCardNum;
        this.oldCardType = oldCardType;
        this.pwd = pwd;
    }
}
