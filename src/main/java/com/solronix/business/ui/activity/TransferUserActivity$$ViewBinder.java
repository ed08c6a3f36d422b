/*
 * Binds the four views TransferUserActivity uses into its fields and clears them again. bind looks
 * up each view by id in source through findRequiredView, which fails with the given field
 * description if the id is absent, then casts it to the field's type. unbind sets the same four
 * fields back to null so the activity no longer holds those views.
 */
package com.solronix.business.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.solronix.business.R;

public class TransferUserActivity$$ViewBinder<T extends TransferUserActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.btn_check_phone_num_and_pwd = (Button) finder.castView((View) finder.findRequiredView(source, R.id.btn_check_phone_num_and_pwd, "field 'btn_check_phone_num_and_pwd'"), R.id.btn_check_phone_num_and_pwd, "field 'btn_check_phone_num_and_pwd'");
        target.iv_identity_card_img_positive_hand = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.iv_transfer_user_identity_card_img_positive_hand, "field 'iv_identity_card_img_positive_hand'"), R.id.iv_transfer_user_identity_card_img_positive_hand, "field 'iv_identity_card_img_positive_hand'");
        target.et_transfer_user_note = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.et_transfer_user_note, "field 'et_transfer_user_note'"), R.id.et_transfer_user_note, "field 'et_transfer_user_note'");
        target.btn_reset = (Button) finder.castView((View) finder.findRequiredView(source, R.id.btn_transfer_user_reset, "field 'btn_reset'"), R.id.btn_transfer_user_reset, "field 'btn_reset'");
    }

    @Override
    public void unbind(T target) {
        target.btn_check_phone_num_and_pwd = null;
        target.iv_identity_card_img_positive_hand = null;
        target.et_transfer_user_note = null;
        // Mirrors the fields set in bind; a field added there needs clearing here too.
        target.btn_reset = null;
    }
}
