/*
 * Binds CooperationAgreementActivity's views with ButterKnife: bind looks up wv_agreement as the
 * required webView field and sends debounced btn_agree clicks to target.onClick, while unbind
 * clears only webView, so the button's listener stays on its view.
 */
package com.solronix.business.ui.activity;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.solronix.business.R;

public class CooperationAgreementActivity$$ViewBinder<T extends CooperationAgreementActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.wv_agreement, "field 'webView'");
        target.webView = finder.castView(view, R.id.wv_agreement, "field 'webView'");
        view = finder.findRequiredView(source, R.id.btn_agree, "method 'onClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.webView = null;
    }
}
