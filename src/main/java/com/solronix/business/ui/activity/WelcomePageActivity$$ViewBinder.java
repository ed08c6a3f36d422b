/*
 * Finds the required ViewPager and CirclePageIndicator by id in the given source, casts them and
 * stores them in the activity's two fields; unbind sets both back to null. Every lookup passes the
 * quoted field name along with its id.
 */
package com.solronix.business.ui.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.solronix.business.R;
import com.solronix.business.widget.indicator.CirclePageIndicator;

public class WelcomePageActivity$$ViewBinder<T extends WelcomePageActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.vp_welcome, "field 'vp_welcome'");
    target.vp_welcome = (ViewPager) finder.castView(view, R.id.vp_welcome, "field 'vp_welcome'");
    view = finder.findRequiredView(source, R.id.cpi_welcome, "field 'cpi_welcome'");
    target.cpi_welcome = (CirclePageIndicator) finder.castView(view, R.id.cpi_welcome, "field 'cpi_welcome'");
  }

  @Override
  public void unbind(T target) {
    // Runs from the activity's onDestroy through ButterKnife.unbind, so the views are not used
    // after that.
    target.vp_welcome = null;
    target.cpi_welcome = null;
  }
}
