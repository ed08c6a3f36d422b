/*
 * Structure data of the contacts response: sign, flag, structure, tabs and moreFunctions have
 * getters and setters, while role, permission and contacts have only setters, so they can be
 * filled but not read back through this class.
 */
package com.solronix.business.domain.http.contacts;

import java.io.Serializable;
import java.util.List;

/**
 * 人员架构数据: 组织架构、权限、联系人、角色, 工作台与更多功能标签, 数据签名与标志。
 */
public class Data implements Serializable {
    /**
     * sign and flag are plain text here; nothing in this class compares or checks them.
     */
    private String sign;
    private String flag;
    private String role;
    private Structure structure;
    private List<Permission> permission;
    private List<StaffContact> contacts;
    /**
     * tabs and moreFunctions are single strings, not lists, so any splitting is left to the
     * reader.
     */
    private String tabs;
    private String moreFunctions;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Structure getStructure() {
        return structure;
    }

    public void setStructure(Structure structure) {
        this.structure = structure;
    }

    public void setPermission(List<Permission> permission) {
        this.permission = permission;
    }

    public void setContacts(List<StaffContact> contacts) {
        this.contacts = contacts;
    }

    public String getTabs() {
        return tabs;
    }

    public void setTabs(String tabs) {
        this.tabs = tabs;
    }

    public String getMoreFunctions() {
        return moreFunctions;
    }

    public void setMoreFunctions(String moreFunctions) {
        this.moreFunctions = moreFunctions;
    }
}
