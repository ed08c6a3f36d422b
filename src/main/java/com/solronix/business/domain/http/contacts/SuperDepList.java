/*
 * Pairs the Dep above the current level with its StaffContact list, and Structure holds one of
 * these. It has the same shape as CurrentDepList and SubordinateDepList, with both fields null
 * until set.
 */
package com.solronix.business.domain.http.contacts;

import java.io.Serializable;
import java.util.List;

public class SuperDepList implements Serializable {
    private Dep dep;
    private List<StaffContact> staffList;

    public Dep getDep() {
        return dep;
    }

    public void setDep(Dep dep) {
        this.dep = dep;
    }

    public List<StaffContact> getStaffList() {
        return staffList;
    }

    public void setStaffList(List<StaffContact> staffList) {
        this.staffList = staffList;
    }
}
