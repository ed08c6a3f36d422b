/*
 * Mutable permission record of three strings with plain getters and setters; equals is not
 * overridden, so duplicate roleIds in a list remain separate objects.
 */
package com.solronix.business.domain.http.contacts;

import java.io.Serializable;

/**
 * One permission of the user, as listed under "permission" by the server. Every field is null
 * until set.
 */
public class Permission implements Serializable {
    private String roleId;
    private String authName;
    private String parentRoleId;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getParentRoleId() {
        return parentRoleId;
    }

    public void setParentRoleId(String parentRoleId) {
        this.parentRoleId = parentRoleId;
    }
}
