/*
 * Add request fixed at construction; the contacts list is held by reference, not copied, so later
 * edits to the caller's list show through.
 */
package com.solronix.business.domain.http.contacts;

import com.solronix.business.domain.http.HttpReqBase;
import java.util.List;

/**
 * 添加常用联系人请求。
 */
public class HttpUsualContactsReqDomain extends HttpReqBase {
    private String token;
    private List<StaffContact> contacts;

    public HttpUsualContactsReqDomain(String token, List<StaffContact> contacts) {
        this.token = token;
        this.contacts = contacts;
    }
}
