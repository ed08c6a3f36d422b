/*
 * Read-only permission data: five getters and no setters, so every field is null unless set
 * reflectively. It has the same permission, tabs, moreFunctions, sign and flag fields as the
 * contacts Data and reuses that package's Permission type.
 */
package com.solronix.business.domain.http.permission;

import com.solronix.business.domain.http.contacts.Permission;
import java.io.Serializable;
import java.util.List;

/**
 * 权限列表数据: 权限、工作台与更多功能标签, 以及数据签名与标志。
 */
public class Permissions implements Serializable {
    private String sign;
    private String flag;
    private String tabs;
    private String moreFunctions;
    private List<Permission> permission;

    public String getSign() {
        return sign;
    }

    public String getFlag() {
        return flag;
    }

    public String getTabs() {
        return tabs;
    }

    public String getMoreFunctions() {
        return moreFunctions;
    }

    public List<Permission> getPermission() {
        return permission;
    }
}
