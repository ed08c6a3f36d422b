/*
 * Wires UserIntegralActivity's five text fields and three click targets to their views. bind finds
 * each required view by id in source, casting the five text views into the target's fields. The
 * convert button and the total- and converted-integral containers each get a
 * DebouncingOnClickListener that forwards to the target's single onClick, which tells them apart
 * by view id. unbind nulls only the five fields; the click listeners stay attached to their views.
 */
package com.solronix.business.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.solronix.business.R;

public class UserIntegralActivity$$ViewBinder<T extends UserIntegralActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        target.mTvStatisticalDeadline = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_user_integral_activity_statistical_deadline, "field 'mTvStatisticalDeadline'"), R.id.tv_user_integral_activity_statistical_deadline, "field 'mTvStatisticalDeadline'");
        target.mTvTotalIntegral = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_user_integral_activity_total_integral, "field 'mTvTotalIntegral'"), R.id.tv_user_integral_activity_total_integral, "field 'mTvTotalIntegral'");
        target.mTvConvertibleIntegral = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_user_integral_activity_convertible_integral, "field 'mTvConvertibleIntegral'"), R.id.tv_user_integral_activity_convertible_integral, "field 'mTvConvertibleIntegral'");
        target.mTvConvertedIntegral = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_user_integral_activity_converted_integral, "field 'mTvConvertedIntegral'"), R.id.tv_user_integral_activity_converted_integral, "field 'mTvConvertedIntegral'");
        target.mTvOriginalIntegral = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_user_integral_activity_original_integral, "field 'mTvOriginalIntegral'"), R.id.tv_user_integral_activity_original_integral, "field 'mTvOriginalIntegral'");
        ((View) finder.findRequiredView(source, R.id.btn_user_integral_activity_convert, "method 'onClick'")).setOnClickListener(new DebouncingOnClickListener() {
            // DebouncingOnClickListener ignores a click that comes while an earlier bound click is
            // still pending, so a fast double tap calls onClick once.
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        ((View) finder.findRequiredView(source, R.id.ll_user_integral_activity_total_integral_container, "method 'onClick'")).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        ((View) finder.findRequiredView(source, R.id.ll_user_integral_activity_converted_integral_container, "method 'onClick'")).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Mirrors the fields set in bind; a field added there needs clearing here too.
        target.mTvStatisticalDeadline = null;
        target.mTvTotalIntegral = null;
        target.mTvConvertibleIntegral = null;
        target.mTvConvertedIntegral = null;
        target.mTvOriginalIntegral = null;
    }
}
