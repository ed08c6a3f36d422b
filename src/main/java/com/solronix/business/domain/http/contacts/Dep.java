/*
 * Mutable department record: five string fields, each with a plain getter and setter and no
 * checks, so null or empty values pass through. equals is not overridden, so two Dep objects with
 * the same departmentId stay distinct in lists and sets.
 */
package com.solronix.business.domain.http.contacts;

import java.io.Serializable;

/**
 * A department. structure is the local tag of the part of the organisation it was stored under
 * ("currentDepList", "superDepList" or "subordinateDepList"); the other fields come from the
 * server. Every field is null until set.
 */
public class Dep implements Serializable {
    private String departmentId;
    private String departmentName;
    /**
     * Parent id and parent name are kept separately and not tied together; setting one leaves the
     * other unchanged.
     */
    private String parentDepartmentId;
    private String parentDepartmentName;
    /**
     * Any string is accepted; nothing here restricts it to the three tags.
     */
    private String structure;

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getParentDepartmentId() {
        return parentDepartmentId;
    }

    public void setParentDepartmentId(String parentDepartmentId) {
        this.parentDepartmentId = parentDepartmentId;
    }

    public String getParentDepartmentName() {
        return parentDepartmentName;
    }

    public void setParentDepartmentName(String parentDepartmentName) {
        this.parentDepartmentName = parentDepartmentName;
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }
}
