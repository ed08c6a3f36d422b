/*
 * Wraps a Permissions payload in an HttpBase subclass; data is null until setData runs, so callers
 * should check it before use.
 */
package com.solronix.business.domain.http.permission;

import com.solronix.business.domain.http.HttpBase;

/**
 * @Description : 权限返回类
 */
public class HttpPermissionDomain extends HttpBase {

    private Permissions data;

    public Permissions getData() {
        return data;
    }

    public void setData(Permissions data) {
        this.data = data;
    }
}
