/*
 * Sets each page's alpha, shift and scale from its offset during a ViewPager swipe.
 */
package com.solronix.business.widget.cyclewarppager.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 重叠翻页效果: the page leaving to the left slides away; the page coming from the right stays
 * in place under it, growing from 90% and fading in.
 */
public class OverlapPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(View page, float position) {
        // Pages a full width or more away are only made invisible.
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
        } else if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // At position 0.5 the page is scaled to 0.95 and half faded; its shift of minus half
            // its width cancels the pager's own offset, so it stays in place.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
