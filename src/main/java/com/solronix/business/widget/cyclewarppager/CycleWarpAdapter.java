/*
 * Adds getRealCount to a FragmentPagerAdapter: the number of distinct pages that subclasses'
 * positions map onto.
 */
package com.solronix.business.widget.cyclewarppager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 循环翻页适配器: a pager adapter of many virtual pages over a few real ones; subclasses map a
 * virtual position onto a real one (position % getRealCount()).
 */
public abstract class CycleWarpAdapter extends FragmentPagerAdapter {

    public CycleWarpAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * 真实页数
     */
    public abstract int getRealCount();
}
