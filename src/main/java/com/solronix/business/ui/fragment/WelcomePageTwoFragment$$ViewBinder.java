/*
 * Looks up the second welcome page's image view and stores it in the fragment's field; unbind
 * clears that field.
 */
package com.solronix.business.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.solronix.business.R;

public class WelcomePageTwoFragment$$ViewBinder<T extends WelcomePageTwoFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Throws at bind time if the layout has no view with this id.
    view = finder.findRequiredView(source, R.id.iv_page_two, "field 'iv_page_two'");
    target.iv_page_two = finder.castView(view, R.id.iv_page_two, "field 'iv_page_two'");
  }

  @Override public void unbind(T target) {
    target.iv_page_two = null;
  }
}
