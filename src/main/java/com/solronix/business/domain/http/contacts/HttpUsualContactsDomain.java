/*
 * Wraps a UsualContacts payload in an HttpBase subclass; data stays null until setData runs, so
 * readers must check it.
 */
package com.solronix.business.domain.http.contacts;

import com.solronix.business.domain.http.HttpBase;

public class HttpUsualContactsDomain extends HttpBase {

    private UsualContacts data;

    public UsualContacts getData() {
        return data;
    }

    public void setData(UsualContacts data) {
        this.data = data;
    }
}
