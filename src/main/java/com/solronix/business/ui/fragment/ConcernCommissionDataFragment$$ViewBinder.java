/*
 * Wires the commission fragment's layout into its fields. bind looks up each required view by id
 * from the source, casts it into the matching field on the target, and attaches debounced click
 * listeners that all forward to the target's single onClick(View). Three views route clicks there:
 * ll_total, which is also stored as a field, and rl_yesterday and rl_current, which are only
 * listened to. unbind nulls all eleven stored fields so the fragment drops its view references.
 */
package com.solronix.business.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.github.mikephil.charting.charts.BarChart;
import com.solronix.business.R;
import com.solronix.business.widget.pulltorefresh.PullToRefreshScrollView;

public class ConcernCommissionDataFragment$$ViewBinder<T extends ConcernCommissionDataFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws instead of returning null when the id is absent, using the
        // description string in its message, so every id here must exist in the layout the
        // fragment inflates.
        view = finder.findRequiredView(source, R.id.sv_commission_data, "field 'sv_commission_data'");
        target.sv_commission_data = finder.castView(view, R.id.sv_commission_data, "field 'sv_commission_data'");
        view = finder.findRequiredView(source, R.id.tv_refresh_hint, "field 'tv_refresh_hint'");
        target.tv_refresh_hint = finder.castView(view, R.id.tv_refresh_hint, "field 'tv_refresh_hint'");
        view = finder.findRequiredView(source, R.id.ll_data_container, "field 'll_data_container'");
        target.ll_data_container = finder.castView(view, R.id.ll_data_container, "field 'll_data_container'");
        view = finder.findRequiredView(source, R.id.ll_detail, "field 'll_detail'");
        target.ll_detail = finder.castView(view, R.id.ll_detail, "field 'll_detail'");
        view = finder.findRequiredView(source, R.id.tv_yesterday_data, "field 'tv_yesterday_data'");
        target.tv_yesterday_data = finder.castView(view, R.id.tv_yesterday_data, "field 'tv_yesterday_data'");
        view = finder.findRequiredView(source, R.id.tv_current_data, "field 'tv_current_data'");
        target.tv_current_data = finder.castView(view, R.id.tv_current_data, "field 'tv_current_data'");
        // The description names both the field and the method because this one view serves both
        // bindings.
        view = finder.findRequiredView(source, R.id.ll_total, "field 'll_total' and method 'onClick'");
        target.ll_total = finder.castView(view, R.id.ll_total, "field 'll_total'");
        ((View)view).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        view = finder.findRequiredView(source, R.id.tv_total_data, "field 'tv_total_data'");
        target.tv_total_data = finder.castView(view, R.id.tv_total_data, "field 'tv_total_data'");
        view = finder.findRequiredView(source, R.id.bc_total_show, "field 'bc_total_show'");
        target.bc_total_show = finder.castView(view, R.id.bc_total_show, "field 'bc_total_show'");
        view = finder.findRequiredView(source, R.id.ll_update_time, "field 'll_update_time'");
        target.ll_update_time = finder.castView(view, R.id.ll_update_time, "field 'll_update_time'");
        view = finder.findRequiredView(source, R.id.tv_update_time_curr, "field 'tv_update_time_curr'");
        target.tv_update_time_curr = finder.castView(view, R.id.tv_update_time_curr, "field 'tv_update_time_curr'");
        // rl_yesterday and rl_current have no field, so they are looked up only to attach the
        // listener and are never touched by unbind.
        view = finder.findRequiredView(source, R.id.rl_yesterday, "method 'onClick'");
        ((View)view).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        view = finder.findRequiredView(source, R.id.rl_current, "method 'onClick'");
        ((View)view).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.sv_commission_data = null;
        target.tv_refresh_hint = null;
        target.ll_data_container = null;
        target.ll_detail = null;
        target.tv_yesterday_data = null;
        target.tv_current_data = null;
        target.ll_total = null;
        target.tv_total_data = null;
        target.bc_total_show = null;
        target.ll_update_time = null;
        target.tv_update_time_curr = null;
    }
}
