/*
 * Binds the first welcome page's image and launch button into the fragment, and routes debounced
 * button clicks to the target's no-argument onClick. unbind clears both fields.
 */
package com.solronix.business.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.solronix.business.R;

public class WelcomePageOneFragment$$ViewBinder<T extends WelcomePageOneFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.iv_page_one, "field 'iv_page_one'");
        target.iv_page_one = finder.castView(view, R.id.iv_page_one, "field 'iv_page_one'");
        // The button is stored as a field and also gets the click listener, hence the combined
        // description.
        view = finder.findRequiredView(source, R.id.btn_launch_now, "field 'btn_launch_now' and method 'onClick'");
        target.btn_launch_now = finder.castView(view, R.id.btn_launch_now, "field 'btn_launch_now'");
        ((View)view).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // No View is passed because the target's onClick declares no parameter.
                target.onClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.iv_page_one = null;
        target.btn_launch_now = null;
    }
}
