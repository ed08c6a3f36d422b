/*
 * Keeps mKeyboardState in step with two sources: a global-layout listener, which compares the
 * window's visible frame with the root view's height on every layout pass, and callers of
 * showAutoView and hideAutoView. The listener is registered only while attached, and mSoftOpen
 * makes OnSoftPop and OnSoftClose fire once per transition rather than on every layout. The last
 * measured keyboard height is remembered so the auto view opens at that height. Subclasses may
 * override the two callbacks and read mKeyboardState.
 */
package com.solronix.business.im.widget.keyboard.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * The input bar's base: a column whose last part (the auto view: emojis, "more" operations,
 * recording) takes the soft keyboard's place. It tells the soft keyboard from the window's visible
 * frame: losing more than a quarter of the screen at the bottom is the keyboard popping up
 * (OnSoftPop, with its height), getting it back its closing (OnSoftClose). mKeyboardState is 100 with nothing open, 102 with the auto view showing
 * and 103 with the soft keyboard up.
 */
public class AutoHeightLayout extends LinearLayout {

    protected static final int KEYBOARD_STATE_NONE = 100;
    protected static final int KEYBOARD_STATE_FUNC = 102;
    protected static final int KEYBOARD_STATE_BOTH = 103;

    protected Context mContext;
    protected int mKeyboardState = KEYBOARD_STATE_NONE;
    private View mAutoView;
    /**
     * Starts at 220 dp until a soft keyboard has been measured; at density 3.0 that is 660 px.
     */
    private int mAutoViewHeight;
    private boolean mSoftOpen;
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect frame = new Rect();
            getWindowVisibleDisplayFrame(frame);
            int screenHeight = getRootView().getHeight();
            // What the visible frame lacks at the bottom; e.g. a 2400 px root with the frame
            // ending at 1500 gives 900, more than 600, so the keyboard counts as open.
            int softHeight = screenHeight - frame.bottom;
            boolean open = softHeight > screenHeight / 4;
            if (open && !mSoftOpen) {
                mSoftOpen = true;
                OnSoftPop(softHeight);
            } else if (!open && mSoftOpen) {
                mSoftOpen = false;
                OnSoftClose(softHeight);
            }
        }
    };

    public AutoHeightLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setOrientation(VERTICAL);
        mAutoViewHeight = (int) (220 * getResources().getDisplayMetrics().density);
    }

    public void setAutoHeightLayoutView(View view) {
        mAutoView = view;
    }

    public void showAutoView() {
        if (mAutoView == null) {
            return;
        }
        ViewGroup.LayoutParams params = mAutoView.getLayoutParams();
        // Gives the panel the keyboard's last measured height; mAutoView must already have
        // LayoutParams, i.e. sit in a layout, or this throws.
        params.height = mAutoViewHeight;
        mAutoView.setLayoutParams(params);
        mAutoView.setVisibility(VISIBLE);
        mKeyboardState = KEYBOARD_STATE_FUNC;
    }

    public void hideAutoView(int duration) {
        // The state resets now while the view hides only after duration ms; the check inside the
        // runnable depends on this early reset.
        mKeyboardState = KEYBOARD_STATE_NONE;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // A panel shown again in the meantime stays.
                if (mAutoView != null && mKeyboardState == KEYBOARD_STATE_NONE) {
                    mAutoView.setVisibility(GONE);
                }
            }
        }, duration);
    }

    public void OnSoftPop(int height) {
        mKeyboardState = KEYBOARD_STATE_BOTH;
        // A non-positive height is ignored so the remembered panel height never becomes zero.
        if (height > 0) {
            mAutoViewHeight = height;
        }
    }

    public void OnSoftClose(int height) {
        // A panel still visible when the keyboard closes keeps the state at 102 rather than 100.
        mKeyboardState = mAutoView != null && mAutoView.getVisibility() == VISIBLE ? KEYBOARD_STATE_FUNC : KEYBOARD_STATE_NONE;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching so the listener neither fires for nor keeps a reference to a
        // detached layout.
        getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        super.onDetachedFromWindow();
    }
}
