package com.solronix.business.widget.indicator;

import android.content.Context;
import android.util.AttributeSet;

import com.solronix.business.widget.cyclewarppager.CycleWarpAdapter;

/**
 * 循环翻页的圆点指示器: one circle per real page of a CycleWarpAdapter, the current one
 * (virtual position % real count) filled.
 */
public class CycleWarpCirclePageIndicator extends CirclePageIndicator {

    public CycleWarpCirclePageIndicator(Context context) {
        super(context);
    }

    public CycleWarpCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getCount() {
        return getViewPager() != null && getViewPager().getAdapter() instanceof CycleWarpAdapter
                ? ((CycleWarpAdapter) getViewPager().getAdapter()).getRealCount() : 0;
    }

    @Override
    protected int getCurrentPage() {
        int count = getCount();
        return count == 0 ? 0 : getViewPager().getCurrentItem() % count;
    }
}
