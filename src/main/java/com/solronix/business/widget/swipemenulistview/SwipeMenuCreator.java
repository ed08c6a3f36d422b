/*
 * Callback that the list view calls with an empty menu each time it builds a new row wrapper.
 */
package com.solronix.business.widget.swipemenulistview;

/**
 * Fills the menu of one row; called once for each row view the list makes.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
