/*
 * Gives each main page a title bar built from its own inflated view.
 */
package com.solronix.business.ui.base;

import android.support.v4.app.Fragment;
import android.view.View;

import com.solronix.business.tools.TitleBar;

/**
 * 主界面各页的基类: the page's title bar, a tools.TitleBar over the views of
 * layout_main_common_title that the page's layout includes.
 */
public class BaseFragment2 extends Fragment {
    protected TitleBar titleBar;

    /**
     * Reads the title bar out of the page's inflated view; call before using titleBar.
     */
    protected void initTitleBar(View root) {
        // titleBar stays null until this has run on the page's root view.
        titleBar = new TitleBar(root);
    }
}
