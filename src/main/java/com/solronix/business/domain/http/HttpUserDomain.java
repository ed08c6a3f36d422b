/*
 * A response extending HttpBase whose profile payload is the public field data; there are no
 * accessors.
 */
package com.solronix.business.domain.http;

/**
 * 用户个人信息返回包
 */

public class HttpUserDomain extends HttpBase{

    public HttpUserDataDomain data;
}
