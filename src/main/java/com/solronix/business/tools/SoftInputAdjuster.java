/*
 * Watches the activity's content view through a global layout listener. Each time the window's
 * visible height changes, it decides whether the soft keyboard is up, optionally resizes the
 * content view to fit above it, and notifies an OnSoftInputListener. The constructor takes the
 * first child of android.R.id.content and its FrameLayout params, so it must run after the content
 * view is set, or getChildAt(0) is null. State carried between layout passes (initialized,
 * fullScreenMode, lastVisibleHeight) lives in fields, and unregisterLayoutListener detaches the
 * listener.
 */
package com.solronix.business.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.solronix.business.ui.base.BaseActivity;

/**
 * 软键盘显示隐藏监听类
 * 会计算软键盘隐藏或之前中间视图的记录区域
 */
public class SoftInputAdjuster {
    /**
     * Decided once, on the first height change, in checkKeyboard.
     */
    private boolean fullScreenMode = true;          //是否是全屏模式
    private int statusBarHeight;                    //状态栏高度
    /**
     * Starts at 0, so the first layout pass with a real height always counts as a change.
     */
    private int lastVisibleHeight;                  //中间视图可见区域上次的高度
    private boolean initialized = false;            //初始信号
    private boolean resizeContent = false;          //是否在弹出键盘的时候调整UI
    private boolean statusBarTranslucent = false;   //状态栏透明
    private int screenHeight;                       //屏幕文档区域高度
    private View contentView;                       //中间视图
    private android.widget.FrameLayout.LayoutParams contentParams;  //中间视图布局参数
    private OnSoftInputListener softInputListener;                  //软键盘状态回调监听

    /**
     * 构造函数
     *
     * @param activity             所在的Activity
     * @param resizeContent        软键盘弹出时是否调整内容视图大小 true 调整 false 不调整
     * @param statusBarTranslucent 状态栏是否透明 true 透明 false 不透明
     */
    public SoftInputAdjuster(Activity activity, boolean resizeContent, boolean statusBarTranslucent) {
        this.resizeContent = resizeContent;
        this.statusBarTranslucent = statusBarTranslucent;

        statusBarHeight   = BaseActivity.getStatusBarHeight(activity);
        screenHeight      = activity.getResources().getDisplayMetrics().heightPixels;
        contentView       = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The parent is the content FrameLayout cast above, so its child carries
        // FrameLayout.LayoutParams that can be resized directly.
        contentParams     = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * 布局监听
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            checkKeyboard();
        }
    };


    /**
     * 检测键盘弹出或隐藏
     */
    private void checkKeyboard() {
        int visibleHeight           = getVisibleHeight();
        // Acting only on changes means layout passes caused by this class's own requestLayout,
        // with an unchanged visible height, return early.
        if (visibleHeight != lastVisibleHeight) {
            int contentRootViewBottom   = contentView.getRootView().getHeight();

            if (!initialized) {
                // For example, a screen height of 1920 with a visible height of 1848 means the
                // status bar takes space, so the window is not full screen.
                if (screenHeight > visibleHeight) {
                    fullScreenMode = false;
                } else {
                    fullScreenMode = true;
                }
                initialized = true;
            }

            // With a translucent status bar and a root as tall as the screen, the status bar
            // height is removed so it is not counted as hidden height.
            if (contentRootViewBottom == screenHeight && statusBarTranslucent) {
                contentRootViewBottom       = screenHeight - statusBarHeight;
            }
            int hiddenHeight    = contentRootViewBottom - visibleHeight;

            // The keyboard counts as shown when over a quarter of the root is hidden. For example,
            // with a root of 1920 and a visible height of 1100, the hidden height of 820 is above
            // 480.
            if (hiddenHeight > contentRootViewBottom / 4) {
                //弹出键盘
                if (resizeContent) {
                    if (fullScreenMode) {
                        // Continuing the example with a status bar of 72: 1920 - 820 - 72 gives
                        // 1028.
                        contentParams.height    = contentRootViewBottom - hiddenHeight - statusBarHeight;
                    } else {
                        // Here the same example gives 1100, the visible height itself.
                        contentParams.height    = contentRootViewBottom - hiddenHeight;
                    }
                }
                if (softInputListener != null) {
                    softInputListener.onSoftInputChanged(true);
                }
            } else {
                //键盘隐藏
                if (resizeContent) {
                    // Restores the full root height once the keyboard is gone.
                    contentParams.height        = contentRootViewBottom;
                }
                if (softInputListener != null) {
                    softInputListener.onSoftInputChanged(false);
                }
            }
            if (resizeContent) {
                contentView.requestLayout();
            }
            lastVisibleHeight   = visibleHeight;
        }
    }


    /**
     * 获取中间视图当前可见区域高度
     * @return  可见区域高度
     */
    private int getVisibleHeight() {
        Rect r          = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // The window's visible frame shrinks when the keyboard covers part of the window.
        return r.bottom - r.top;
    }


    /**
     * 设置软键盘弹出状态监听
     * @param listener  软键盘弹出状态回调监听
     */
    public void setOnSoftInputListener(OnSoftInputListener listener) {
        this.softInputListener  = listener;
    }


    /**
     * 反注册监听
     * @param activity  注册所在Activity
     */
    public void unregisterLayoutListener(Activity activity) {
        // removeOnGlobalLayoutListener exists from API 16; below that the listener stays
        // registered. The activity argument is not used.
        if (Build.VERSION.SDK_INT >= 16) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }


    /**
     * InputSoft回调接口
     */
    public interface OnSoftInputListener {
        /**
         * 软键盘显示状态改变回调方法
         * @param isShow    true 软键盘显示 false 软键盘隐藏
         */
        void onSoftInputChanged(boolean isShow);
    }

}
