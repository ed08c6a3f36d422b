/*
 * Builds a screen from the base layout set up by BaseFragmentActivity: content goes into its
 * content area and a head, when wanted, into its head area. Both calls reach setBaseLayout first,
 * so either may come first and the base layout is set only once. The static helpers work on any
 * activity's window to style the status bar.
 */
package com.solronix.business.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.solronix.business.R;
import com.solronix.business.tools.SoftInputAdjuster;

/**
 * 带标题栏的界面基类: a head area (the default head holds im_header_layout, which TitleBarHelper
 * reads) above the content area.
 */
public class BaseActivity extends BaseFragmentActivity {

    /**
     * Keeps the content above the soft keyboard on screens with a translucent status bar; null
     * where the screen has none.
     */
    protected SoftInputAdjuster transparentResize;

    /**
     * Shows the given layout in the content area.
     */
    public void setChildContentView(int layoutId) {
        setContentLayout(layoutId);
    }

    /**
     * Shows the default head (layout_default_head) above the content.
     */
    public void setDefaultHeadContentView() {
        // The base layout must exist before base_head can be found; removing the old head first
        // means a second call shows one head, not two.
        setBaseLayout();
        ViewGroup head = (ViewGroup) findViewById(R.id.base_head);
        head.removeAllViews();
        LayoutInflater.from(this).inflate(R.layout.layout_default_head, head, true);
        head.setVisibility(View.VISIBLE);
    }

    public void setNoHeadContentView() {
        setBaseLayout();
        // Hidden with GONE, so the content takes the head's space.
        findViewById(R.id.base_head).setVisibility(View.GONE);
    }

    @TargetApi(19)
    protected static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        if (on) {
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        // Changed flags only apply once the attributes are set back on the window.
        win.setAttributes(params);
    }

    /**
     * Colours the status bar.
     */
    protected static void setStatusBarTint(Activity activity, int color) {
        Window win = activity.getWindow();
        // The window must draw the system bar backgrounds for the colour to show.
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setStatusBarColor(color);
    }

    /**
     * Height of the status bar in pixels, 0 where the system names none.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
