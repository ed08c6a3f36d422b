/*
 * Looks up the third welcome page's container, name text and logo views and stores them in the
 * fragment's fields. Taps on the launch button are routed to the fragment's onClick. unbind clears
 * the three fields but leaves the button's listener in place.
 */
package com.solronix.business.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.solronix.business.R;

public class WelcomePageThreeFragment$$ViewBinder<T extends WelcomePageThreeFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, using the description string, when the id is not in the layout, so
    // a missing view fails at bind time.
    view = finder.findRequiredView(source, R.id.rl_container, "field 'rl_container'");
    target.rl_container = finder.castView(view, R.id.rl_container, "field 'rl_container'");
    view = finder.findRequiredView(source, R.id.tv_buddy_name, "field 'tv_buddy_name'");
    target.tv_buddy_name = finder.castView(view, R.id.tv_buddy_name, "field 'tv_buddy_name'");
    view = finder.findRequiredView(source, R.id.iv_spec_logo, "field 'iv_spec_logo'");
    target.iv_spec_logo = finder.castView(view, R.id.iv_spec_logo, "field 'iv_spec_logo'");
    view = finder.findRequiredView(source, R.id.btn_launch_now, "method 'onClick'");
    // DebouncingOnClickListener drops a click that comes before the previous one has been
    // re-enabled on the main thread, so a fast double tap calls onClick once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick();
        }
      });
  }

  @Override public void unbind(T target) {
    target.rl_container = null;
    target.tv_buddy_name = null;
    target.iv_spec_logo = null;
  }
}
