package com.solronix.business.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新控件基类: the refreshable view between a header (pulled down from its top) and a footer
 * (pulled up from its end). Pulled past the header's height and released, the header or footer
 * stays showing "正在刷新..." and the listener is called; the caller ends the refresh with
 * onRefreshComplete (or refreshFailed), which hides it again. Children declared inside it in a
 * layout go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Where a pull may start: nowhere, the top, the end, or both.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean fromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean fromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * Called when a pull from either end is released.
     */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Told apart: a is called for a pull down from the top, b for a pull up from the end.
     */
    public interface d<V extends View> {
        void a(PullToRefreshBase<V> refreshView);

        void b(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final TextView headerView;
    private final TextView footerView;
    private final int loadingHeight;
    private final int touchSlop;
    private boolean initialised;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private d<T> onRefreshListener2;
    private boolean refreshing;
    private long lastUpdated;

    private float downY;
    /**
     * The header or footer being pulled, null while no pull is under way.
     */
    private TextView pulled;
    private int pullDistance;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        loadingHeight = (int) (56 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerView = createLoadingView(context);
        footerView = createLoadingView(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        initialised = true;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Whether the refreshable view shows its very top, so a pull down may start.
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * Whether the refreshable view shows its very end, so a pull up may start.
     */
    protected abstract boolean isReadyForPullEnd();

    private TextView createLoadingView(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.GRAY);
        view.setVisibility(GONE);
        return view;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (initialised && refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setOnRefreshListener(d<T> listener) {
        onRefreshListener2 = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows the header refreshing, without calling the listener: the caller starts the work itself.
     */
    public void setRefreshing() {
        refreshing = true;
        showLoading(headerView, "正在刷新...", loadingHeight);
    }

    public void startRefreshing() {
        setRefreshing();
    }

    /**
     * Ends the refresh as a success: hides the header or footer and notes the time, which the
     * header shows on the next pull.
     */
    public void onRefreshComplete() {
        lastUpdated = System.currentTimeMillis();
        endRefresh();
    }

    public void refreshComplete() {
        onRefreshComplete();
    }

    public void refreshSucceeded() {
        onRefreshComplete();
    }

    /**
     * Ends the refresh without news: hides the header or footer, keeping the last update time.
     */
    public void onRefreshFailed() {
        endRefresh();
    }

    public void refreshFailed() {
        onRefreshFailed();
    }

    public void onRefreshErrorComplete() {
        onRefreshFailed();
    }

    public void stopRefreshing() {
        onRefreshFailed();
    }

    /**
     * Puts the control back at rest: a refresh or pull still showing, say from before the screen
     * was left, is hidden.
     */
    public void resetRefreshState() {
        endRefresh();
    }

    public void k() {
        resetRefreshState();
    }

    public void updateRefreshState() {
        resetRefreshState();
    }

    private void endRefresh() {
        refreshing = false;
        pulled = null;
        headerView.setVisibility(GONE);
        footerView.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulled = null;
        } else if (action == MotionEvent.ACTION_MOVE && pulled == null) {
            startPull(event.getY() - downY);
        }
        return pulled != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        // Touches reach here once a pull is taken over, or all along where the refreshable view
        // takes none (a list without rows); they are tracked as above.
        onInterceptTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pulled != null) {
                    float dy = event.getY() - downY;
                    pullDistance = (int) (Math.max(0, pulled == headerView ? dy : -dy) / FRICTION);
                    boolean far = pullDistance >= loadingHeight;
                    String text = pulled == headerView ? (far ? "松开刷新" : "下拉刷新") : (far ? "松开加载更多" : "上拉加载更多");
                    if (pulled == headerView && lastUpdated > 0) {
                        text += "\n最后更新：" + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(lastUpdated));
                    }
                    showLoading(pulled, text, pullDistance);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulled != null && pullDistance >= loadingHeight) {
                    refresh(pulled == headerView);
                } else {
                    endRefresh();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startPull(float dy) {
        if (Math.abs(dy) < touchSlop) {
            return;
        }
        if (dy > 0 && mode.fromStart() && isReadyForPullStart()) {
            pulled = headerView;
        } else if (dy < 0 && mode.fromEnd() && isReadyForPullEnd()) {
            pulled = footerView;
        }
        pullDistance = 0;
    }

    private void refresh(boolean fromStart) {
        refreshing = true;
        showLoading(pulled, fromStart ? "正在刷新..." : "正在加载...", loadingHeight);
        pulled = null;
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
        if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.a(this);
            } else {
                onRefreshListener2.b(this);
            }
        }
    }

    private void showLoading(TextView view, String text, int height) {
        view.setText(text);
        view.getLayoutParams().height = height;
        view.setVisibility(VISIBLE);
        view.requestLayout();
    }
}
