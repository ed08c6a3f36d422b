/*
 * Holds one row's context, adapter view type and growing list of buttons. The list view reads the
 * items only once, when it builds the row, so items added after that never reach an already built
 * row.
 */
package com.solronix.business.widget.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons that a swiped list row shows at its right, made for each row by the list's
 * SwipeMenuCreator. The view type is the adapter's type of that row, so a creator can make other
 * buttons for other kinds of rows.
 */
public class SwipeMenu {

    private final Context context;
    /**
     * Kept in insertion order, which is the button order from left to right and the index reported
     * when a button is tapped.
     */
    private final List<SwipeMenuItem> menuItems = new ArrayList<>();
    private final int viewType;

    public SwipeMenu(Context context, int viewType) {
        this.context = context;
        this.viewType = viewType;
    }

    public Context getContext() {
        return context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    /**
     * Returns the live list rather than a copy, so a caller can change it directly.
     */
    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }

    public int getViewType() {
        return viewType;
    }
}
