/*
 * Paging request fixed at construction: page, pageSize and type are text, so the class checks
 * neither their range nor the number that paging starts from.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 信用积分详情分页请求。
 */
public class HttpQueryUserIntegralDetailReqDomain implements Serializable {
    private String token;
    private String page;
    private String pageSize;
    private String type;

    public HttpQueryUserIntegralDetailReqDomain(String token, String page, String pageSize, String type) {
        this.token = token;
        this.page = page;
        this.pageSize = pageSize;
        this.type = type;
    }
}
