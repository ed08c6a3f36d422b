/*
 * Mutable bean for one emoji set: EmojisPageView reads line, row, isShowDelBtn, itemPadding,
 * verticalSpacing and emojiList to cut pages, and EmojisToolBarView reads iconUri and iconName for
 * the set's button. Every field starts at zero, false or null except emojiList, which starts as an
 * empty list so readers can iterate it without a null check.
 */
package com.solronix.business.im.widget.keyboard.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of emojis as the keyboard lays it out: pages of line x row cells (the last one the delete
 * key when isShowDelBtn), with its tool-bar icon. Read from assets/smiley_des.txt (its emojiList)
 * and kept in the emoji database.
 */
public class EmojiSetEntity {

    private String name;
    /**
     * line times row is a page's cell count; EmojisPageView skips the set when that count, less
     * one for the delete key, is zero or less, e.g. 1 x 1 with the delete key.
     */
    private int line;
    /**
     * Used as the GridView's column count, so line is the number of grid rows.
     */
    private int row;
    private String iconUri;
    private String iconName;
    private boolean isShowDelBtn;
    private int itemPadding;
    private int horizontalSpacing;
    private int verticalSpacing;
    private List<EmojiEntity> emojiList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getIconUri() {
        return iconUri;
    }

    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public boolean isShowDelBtn() {
        return isShowDelBtn;
    }

    public void setShowDelBtn(boolean showDelBtn) {
        isShowDelBtn = showDelBtn;
    }

    public int getItemPadding() {
        return itemPadding;
    }

    public void setItemPadding(int itemPadding) {
        this.itemPadding = itemPadding;
    }

    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    public List<EmojiEntity> getEmojiList() {
        return emojiList;
    }

    /**
     * Stores the given list itself, so later changes to that list show through here.
     */
    public void setEmojiList(List<EmojiEntity> emojiList) {
        this.emojiList = emojiList;
    }
}
