package com.solronix.business.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

import com.solronix.business.widget.swipemenulistview.SwipeMenuListView;

/**
 * 可下拉刷新、可侧滑出菜单的列表
 */
public class PullToRefreshSwipeMenuListView extends PullToRefreshAdapterViewBase<SwipeMenuListView> {

    public PullToRefreshSwipeMenuListView(Context context) {
        super(context);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
        return new SwipeMenuListView(context);
    }
}
