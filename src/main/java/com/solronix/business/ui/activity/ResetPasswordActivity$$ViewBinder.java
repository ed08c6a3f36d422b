/*
 * Binds and unbinds the activity's tv_hint view. bind looks up the required view by id in the
 * source and casts it into the target field, and unbind sets that field back to null.
 */
package com.solronix.business.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.solronix.business.R;

public class ResetPasswordActivity$$ViewBinder<T extends com.solronix.business.ui.activity.ResetPasswordActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_hint, "field 'tv_hint'");
    target.tv_hint = finder.castView(view, R.id.tv_hint, "field 'tv_hint'");
  }

  @Override
  public void unbind(T target) {
    target.tv_hint = null;
  }
}
