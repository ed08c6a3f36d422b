/*
 * Adds only transactionId to HttpBase; it stays null until set.
 */
package com.solronix.business.domain.http;

/**
 * 按业务验证手机号与服务密码的返回包: 后续提交所用的流水号。
 */
public class HttpCheckPhoneNumAndPwdDomain extends HttpBase {
    private String transactionId;

    public String getTransactionId() {
        return transactionId;
    }
}
