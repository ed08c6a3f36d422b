/*
 * Finds the required list view by its id in the given source, casts it and stores it in the
 * activity's mPtrlvList field; unbind later sets that field back to null.
 */
package com.solronix.business.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.solronix.business.R;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;

public class UserIntegralDetailActivity$$ViewBinder<T extends UserIntegralDetailActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ptrlv_user_integral_detail_activity_list, "field 'mPtrlvList'");
    target.mPtrlvList = (PullToRefreshListView) finder.castView(view, R.id.ptrlv_user_integral_detail_activity_list, "field 'mPtrlvList'");
  }

  @Override
  public void unbind(T target) {
    // After this runs, the activity's result and unsubscribe handlers find mPtrlvList null, which
    // is why they check it before touching the list.
    target.mPtrlvList = null;
  }
}
