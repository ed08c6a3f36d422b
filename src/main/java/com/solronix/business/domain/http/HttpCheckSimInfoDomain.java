package com.solronix.business.domain.http;

/**
 * 验证SIM卡能否开卡的返回包。
 */
public class HttpCheckSimInfoDomain extends HttpBase {
}
