/*
 * Connects the settlement screen's layout to its activity. bind looks up each required view by id,
 * casts it into the matching activity field and attaches listeners that forward text edits and
 * clicks to the activity. unbind clears those fields afterwards. One text watcher drives both the
 * input filter and the amount validation, and two debounced click listeners share a single click
 * handler.
 */
package com.solronix.business.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.solronix.business.R;

public class CommissionSettlementActivity$$ViewBinder<T extends CommissionSettlementActivity> implements ButterKnife.ViewBinder<T> {

    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.sv_show_balance = finder.castView((View) finder.findRequiredView(source, R.id.sv_show_balance, "field 'sv_show_balance'"), R.id.sv_show_balance, "field 'sv_show_balance'");
        target.tv_left_fee = finder.castView((View) finder.findRequiredView(source, R.id.tv_left_fee, "field 'tv_left_fee'"), R.id.tv_left_fee, "field 'tv_left_fee'");
        target.tv_outstanding_amount = finder.castView((View) finder.findRequiredView(source, R.id.tv_outstanding_amount, "field 'tv_outstanding_amount'"), R.id.tv_outstanding_amount, "field 'tv_outstanding_amount'");
        target.tv_amount_icon = finder.castView((View) finder.findRequiredView(source, R.id.tv_amount_icon, "field 'tv_amount_icon'"), R.id.tv_amount_icon, "field 'tv_amount_icon'");
        View view = (View) finder.findRequiredView(source, R.id.et_input_amount, "field 'et_input_amount', method 'onTextChanged', and method 'afterTextChanged'");
        target.et_input_amount = finder.castView(view, R.id.et_input_amount, "field 'et_input_amount'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            // Both activity callbacks run here, the filter first and then the validation, so the
            // validation sees the text the filter left in the field. The watcher's own
            // afterTextChanged is left empty.
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onTextChanged(p0, p1, p2, p3);
                target.afterTextChanged(p0);
            }

            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }

            public void afterTextChanged(Editable p0) {
            }
        });
        target.ll_correct_hint = finder.castView((View) finder.findRequiredView(source, R.id.ll_correct_hint, "field 'll_correct_hint'"), R.id.ll_correct_hint, "field 'll_correct_hint'");
        target.tv_wrong_hint = finder.castView((View) finder.findRequiredView(source, R.id.tv_wrong_hint, "field 'tv_wrong_hint'"), R.id.tv_wrong_hint, "field 'tv_wrong_hint'");
        view = (View) finder.findRequiredView(source, R.id.btn_commit, "field 'btn_commit' and method 'onClick'");
        target.btn_commit = finder.castView(view, R.id.btn_commit, "field 'btn_commit'");
        // DebouncingOnClickListener drops clicks that arrive in quick succession, which limits
        // repeated submissions. doClick forwards to the activity's onClick, which branches on the
        // view id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        ((View) finder.findRequiredView(source, R.id.tv_settle_all, "method 'onClick'")).setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    /**
     * Only the field references are reset; the listeners attached in bind stay on the views.
     */
    public void unbind(T target) {
        target.sv_show_balance = null;
        target.tv_left_fee = null;
        target.tv_outstanding_amount = null;
        target.tv_amount_icon = null;
        target.et_input_amount = null;
        target.ll_correct_hint = null;
        target.tv_wrong_hint = null;
        target.btn_commit = null;
    }
}
