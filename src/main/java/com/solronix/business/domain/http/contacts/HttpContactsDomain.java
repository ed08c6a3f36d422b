/*
 * Response wrapper whose data has a setter, so a parser can build the Data first and attach it
 * afterwards.
 */
package com.solronix.business.domain.http.contacts;

import com.solronix.business.domain.http.HttpBase;

/**
 * 人员架构(通讯录)返回包, 由 ContactsJsonParser 组装。
 */
public class HttpContactsDomain extends HttpBase {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
