package com.solronix.business.domain.http;

/**
 * 忘记密码(重置密码)返回包。
 */
public class HttpPassWordResetDataDomain extends HttpBase {
}
