package com.solronix.business.domain.http;

/**
 * 短信验证码请求返回包。
 */
public class HttpRandomCodeDomain extends HttpBase {
}
