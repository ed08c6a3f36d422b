/*
 * Base type for request objects: it gives each subclass a public reqTimestamp string and makes it
 * Serializable.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * Description: 请求基本参数
 */

public class HttpReqBase implements Serializable{
    public String reqTimestamp;
}
