/*
 * Groups the Dep entries around one level of a hierarchy: one Dep above, one Dep for the current
 * level and a list of Dep below. All three are plain stored state, null until their setters run.
 */
package com.solronix.business.domain.http.contacts;

import java.io.Serializable;
import java.util.List;

public class BusinessStructureDomain implements Serializable {
    /**
     * Holds a single Dep, not a list, as does currentDepList; only subordinateDepList holds
     * several.
     */
    private Dep superDepList;
    private Dep currentDepList;
    private List<Dep> subordinateDepList;

    public Dep getSuperDepList() {
        return superDepList;
    }

    public void setSuperDepList(Dep superDepList) {
        this.superDepList = superDepList;
    }

    public Dep getCurrentDepList() {
        return currentDepList;
    }

    public void setCurrentDepList(Dep currentDepList) {
        this.currentDepList = currentDepList;
    }

    public List<Dep> getSubordinateDepList() {
        return subordinateDepList;
    }

    public void setSubordinateDepList(List<Dep> subordinateDepList) {
        this.subordinateDepList = subordinateDepList;
    }
}
