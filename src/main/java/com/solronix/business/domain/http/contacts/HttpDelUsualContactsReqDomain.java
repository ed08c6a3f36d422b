/*
 * Delete request fixed at construction; it keeps the caller's list reference, not a copy, so
 * changing that list before sending changes the request.
 */
package com.solronix.business.domain.http.contacts;

import com.solronix.business.domain.http.HttpReqBase;
import java.util.List;

/**
 * 删除常用联系人请求, 按员工号。
 */
public class HttpDelUsualContactsReqDomain extends HttpReqBase {
    private String token;
    private List<String> userIds;

    public HttpDelUsualContactsReqDomain(String token, List<String> userIds) {
        this.token = token;
        this.userIds = userIds;
    }
}
