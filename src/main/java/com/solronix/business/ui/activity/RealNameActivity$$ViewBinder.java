/*
 * Wires four views of a RealNameActivity to its fields. bind looks up each required view by
 * resource id in the source, casts it to Button, ImageView or EditText, and assigns it to the
 * target. unbind sets the same four fields back to null. Each quoted string names the field in the
 * error raised when a view is missing or has the wrong type.
 */
package com.solronix.business.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.solronix.business.R;

public class RealNameActivity$$ViewBinder<T extends com.solronix.business.ui.activity.RealNameActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_check_phone_num_and_pwd, "field 'btn_check_phone_num_and_pwd'");
    target.btn_check_phone_num_and_pwd = (Button) finder.castView(view, R.id.btn_check_phone_num_and_pwd, "field 'btn_check_phone_num_and_pwd'");
    // The field name and resource id differ for two fields: this image comes from the
    // transfer_user id, and btn_reset comes from btn_transfer_user_reset.
    view = finder.findRequiredView(source, R.id.iv_transfer_user_identity_card_img_positive_hand, "field 'iv_identity_card_img_positive_hand'");
    target.iv_identity_card_img_positive_hand = (ImageView) finder.castView(view, R.id.iv_transfer_user_identity_card_img_positive_hand, "field 'iv_identity_card_img_positive_hand'");
    view = finder.findRequiredView(source, R.id.et_transfer_user_note, "field 'et_transfer_user_note'");
    target.et_transfer_user_note = (EditText) finder.castView(view, R.id.et_transfer_user_note, "field 'et_transfer_user_note'");
    view = finder.findRequiredView(source, R.id.btn_transfer_user_reset, "field 'btn_reset'");
    target.btn_reset = (Button) finder.castView(view, R.id.btn_transfer_user_reset, "field 'btn_reset'");
  }

  @Override public void unbind(T target) {
    target.btn_check_phone_num_and_pwd = null;
    target.iv_identity_card_img_positive_hand = null;
    target.et_transfer_user_note = null;
    target.btn_reset = null;
  }
}
