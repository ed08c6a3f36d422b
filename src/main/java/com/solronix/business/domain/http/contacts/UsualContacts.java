/*
 * Mutable holder pairing a data sign with a contact list; getContacts returns the stored list
 * itself, null until set, so edits to it change this object.
 */
package com.solronix.business.domain.http.contacts;

import java.io.Serializable;
import java.util.List;

/**
 * 常用联系人数据: 数据签名与联系人列表。
 */
public class UsualContacts implements Serializable {
    private String sign;
    private List<StaffContact> contacts;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public List<StaffContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<StaffContact> contacts) {
        this.contacts = contacts;
    }
}
