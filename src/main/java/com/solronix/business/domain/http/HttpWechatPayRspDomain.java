package com.solronix.business.domain.http;

/**
 * 微信支付下单返回包。
 */
public class HttpWechatPayRspDomain extends HttpBase {
}
