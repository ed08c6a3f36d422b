/*
 * Mutable bean for one button of the "more" panel, set field by field; nothing here checks that id
 * is unique or that icon names an existing drawable.
 */
package com.solronix.business.im.widget.keyboard.entity;

/**
 * One button of the keyboard's "more" panel: its position, icon (a drawable's name) and name.
 */
public class OperationEntity {

    private int id;
    private String icon;
    private String funcName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getFuncName() {
        return funcName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }
}
