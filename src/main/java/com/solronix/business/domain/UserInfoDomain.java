/*
 * Response type extending HttpBase that carries one staff contact record, exposed both as a public
 * field and through a getter and setter.
 */
package com.solronix.business.domain;

import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.contacts.StaffContact;

/**
 *
 * 员工信息
 */
public class UserInfoDomain extends HttpBase {

    public StaffContact staff;

    public StaffContact getStaff() {
        return staff;
    }

    public void setStaff(StaffContact staff) {
        this.staff = staff;
    }
}
