package com.solronix.business.domain.http;

/**
 * 行为验证密码返回包。
 */
public class HttpVerifyPasswordDomain extends HttpBase {
}
