/*
 * Pairs one Dep with its StaffContact list for the current level. Both fields start null, and each
 * setter stores the reference it is given, so later changes to a passed list show through
 * getStaffList.
 */
package com.solronix.business.domain.http.contacts;

import java.io.Serializable;
import java.util.List;

public class CurrentDepList implements Serializable {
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
