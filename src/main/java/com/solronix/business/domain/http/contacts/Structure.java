/*
 * Assembles a three-part view of a hierarchy: the level above as a SuperDepList, the current level
 * as a CurrentDepList and the levels below as a list of SubordinateDepList. Each part pairs a Dep
 * with a StaffContact list. Unlike BusinessStructureDomain, every level here carries staff. All
 * fields start null.
 */
package com.solronix.business.domain.http.contacts;

import java.io.Serializable;
import java.util.List;

public class Structure implements Serializable {
    private SuperDepList superDepList;
    private CurrentDepList currentDepList;
    private List<SubordinateDepList> subordinateDepList;

    public SuperDepList getSuperDepList() {
        return superDepList;
    }

    public void setSuperDepList(SuperDepList superDepList) {
        this.superDepList = superDepList;
    }

    public CurrentDepList getCurrentDepList() {
        return currentDepList;
    }

    public void setCurrentDepList(CurrentDepList currentDepList) {
        this.currentDepList = currentDepList;
    }

    public List<SubordinateDepList> getSubordinateDepList() {
        return subordinateDepList;
    }

    public void setSubordinateDepList(List<SubordinateDepList> subordinateDepList) {
        this.subordinateDepList = subordinateDepList;
    }
}
