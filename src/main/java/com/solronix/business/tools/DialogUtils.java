/*
 * Static factories that inflate a layout into a Dialog, fill its texts, wire its buttons and
 * return the dialog without showing it, so the caller must call show(). Most button handlers
 * dismiss first, catching IllegalArgumentException, and then forward the click to an optional
 * caller listener. The custom-alert path works differently: createCustomAlertDialog and
 * bindDialogButtons send clicks to a DialogCallback whose boolean result decides whether the
 * dialog closes, and createTextDialog and createAlertDialog are built on it. The two update
 * dialogs share one decision, made from AppUpdatePrefs: install a package already on disk, or
 * start a download through ApkUpdater. The year-month picker reports its choice through a Handler
 * message instead of a listener.
 */
package com.solronix.business.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.solronix.business.R;
import com.solronix.business.domain.PackageModel;
import com.solronix.business.domain.http.HttpMakeUpCardDomain;
import com.solronix.business.im.widget.photoview.PhotoViewAttacher;
import com.solronix.business.widget.datepicker.YearMonth;
import com.solronix.business.widget.datepicker.YearMonthPicker;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.io.File;
import java.util.List;

/**
 * Holds only static methods and the DialogCallback interface; no state is kept between calls, so
 * every dialog is built from scratch.
 */
public class DialogUtils {

    /**
     * Builds a two-button confirm dialog from pocket_ui_me_edit_profile_finish_dialog. btn_close
     * runs the cancel path and btn_ok the confirm path, and each closes the dialog before calling
     * its listener. Any null text argument leaves the label that the layout already has.
     */
    public static Dialog createFinishDialog(final Context context, String title, String deletContent, String enter, String cancle, View.OnClickListener enterListener, View.OnClickListener cancleliStener) {
        // The dialog is captured by both click handlers below, which is why it is declared final.
        final Dialog builder = new Dialog(context, R.style.DisableDialogBorder);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Window features must be requested before setContentView at the end of the method, or
        // Android throws, so this call has to stay ahead of any content change.
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with a null parent, so the root's layout params are not applied until the view
        // is placed in the dialog.
        View view = inflater.inflate(R.layout.pocket_ui_me_edit_profile_finish_dialog, null);

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already closing when the listener runs,
                // whatever the listener does next. IllegalArgumentException is caught because
                // dismissing a dialog whose window is no longer attached to the window manager
                // throws it; the listener still runs afterwards.
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // A null listener is allowed; the button then only closes the dialog.
                if (cancleliStener != null) {
                    cancleliStener.onClick(v);
                }
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (enterListener != null) {
                    enterListener.onClick(v);
                }
            }
        });
        // Each of the four labels is optional. With title null, for example, tv_name keeps the
        // text set in the layout XML.
        if (title != null) {
            ((TextView) view.findViewById(R.id.tv_name)).setText(title);
        }
        if (deletContent != null) {
            ((TextView) view.findViewById(R.id.tv_delete_info)).setText(deletContent);
        }
        if (enter != null) {
            ((TextView) view.findViewById(R.id.btn_ok)).setText(enter);
        }
        if (cancle != null) {
            ((TextView) view.findViewById(R.id.btn_close)).setText(cancle);
        }

        builder.setContentView(view);
        // Outside touches are ignored, but setCancelable is not called, so the back key can still
        // cancel the dialog, and that path runs neither listener.
        builder.setCanceledOnTouchOutside(false);

        return builder;
    }

    /**
     * Same wiring and null handling as createFinishDialog, with only the inflated layout changed.
     * The ids btn_close, btn_ok, tv_name and tv_delete_info must exist in
     * im_ui_me_edit_profile_finish_dialog_two, or findViewById returns null and the calls below
     * throw.
     */
    public static Dialog createFinishTwoDialog(final Context context, String title, String deletContent, String enter, String cancle, View.OnClickListener enterListener, View.OnClickListener cancleliStener) {
        final Dialog builder = new Dialog(context, R.style.DisableDialogBorder);
        LayoutInflater inflater = LayoutInflater.from(context);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.im_ui_me_edit_profile_finish_dialog_two, null);

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                if (cancleliStener != null) {
                    cancleliStener.onClick(v);
                }
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (enterListener != null) {
                    enterListener.onClick(v);
                }
            }
        });
        if (title != null) {
            ((TextView) view.findViewById(R.id.tv_name)).setText(title);
        }
        if (deletContent != null) {
            ((TextView) view.findViewById(R.id.tv_delete_info)).setText(deletContent);
        }
        if (enter != null) {
            ((TextView) view.findViewById(R.id.btn_ok)).setText(enter);
        }
        if (cancle != null) {
            ((TextView) view.findViewById(R.id.btn_close)).setText(cancle);
        }

        builder.setContentView(view);
        builder.setCanceledOnTouchOutside(false);

        return builder;
    }

    /**
     * Builds a status dialog from dialog_common_taobao_theme whose icon and button count depend on
     * status. 1 gives the error icon with OK only, 2 the query icon with OK and cancel, and 3 the
     * query icon with OK only. Any other status keeps the layout as inflated, with no handler on
     * btn_close.
     */
    public static Dialog createStatusDialog(final Context context, final int status, String content, String enter, String cancle, View.OnClickListener enterListener, final View.OnClickListener cancleliStener) {
        final Dialog builder = new Dialog(context, R.style.DisableDialogBorder);
        LayoutInflater inflater = LayoutInflater.from(context);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_common_taobao_theme, null);
        // OK is wired for every status value; it closes the dialog, then runs enterListener if one
        // was given.
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (enterListener != null) {
                    enterListener.onClick(v);
                }
            }
        });
        // Single-button layout: hiding btn_close and the divider btn_between_line, and giving
        // btn_ok the one-button bottom background, makes the remaining button look like the only
        // one.
        if (status == 1) {
            view.findViewById(R.id.iv_title).setBackgroundResource(R.drawable.ym_ic_error);
            view.findViewById(R.id.btn_close).setVisibility(View.GONE);
            view.findViewById(R.id.btn_ok).setBackgroundResource(R.drawable.dialog_btn_only_one_bottom_bg_selector);
            view.findViewById(R.id.btn_between_line).setVisibility(View.GONE);
        } else if (status == 2) {
            view.findViewById(R.id.iv_title).setBackgroundResource(R.drawable.ym_ic_query);
            // Only status 2 attaches a cancel handler, so cancleliStener and the cancle label are
            // ignored for every other status.
            view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        builder.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    if (cancleliStener != null) {
                        cancleliStener.onClick(v);
                    }
                }
            });

            if (cancle != null) {
                ((Button) view.findViewById(R.id.btn_close)).setText(cancle);
            }


        } else if (status == 3) {
            ((ImageView) view.findViewById(R.id.iv_title)).setImageResource(R.drawable.ym_ic_query);
            // Same single-button treatment as status 1, paired with the query icon.
            view.findViewById(R.id.btn_close).setVisibility(View.GONE);
            view.findViewById(R.id.btn_ok).setBackgroundResource(R.drawable.dialog_btn_only_one_bottom_bg_selector);
            view.findViewById(R.id.btn_between_line).setVisibility(View.GONE);
        }
        // content and enter fall back to the layout text when null, whatever the status.
        if (content != null) {
            ((TextView) view.findViewById(R.id.tv_delete_info)).setText(content);
        }
        if (enter != null) {
            ((Button) view.findViewById(R.id.btn_ok)).setText(enter);
        }
        builder.setContentView(view);
        return builder;
    }

    /**
     * Builds the user-data audit result dialog. status 1 reports a rejection with optional reason
     * and remark rows; status 2 reports approval with a message picked by auditResultStatus and a
     * single OK button. Other status values leave the texts and both buttons as inflated. orderNo,
     * enter and cancle apply in every case when non-null.
     */
    public static Dialog createAuditDialog(final Context context, final int status, String orderNo, String reason, String remark,
                                           String enter, String cancle, View.OnClickListener enterListener, final View.OnClickListener cancleliStener, int auditResultStatus) {
        final Dialog builder = new Dialog(context, R.style.DisableDialogBorder);
        LayoutInflater inflater = LayoutInflater.from(context);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCanceledOnTouchOutside(false);
        // Unlike the status dialog, setCancelable(false) also blocks the back key, so only the
        // buttons can close it.
        builder.setCancelable(false);
        View view = inflater.inflate(R.layout.dialog_audit_taobao_theme, null);
        ImageView iv_title = (ImageView) view.findViewById(R.id.iv_title);
        TextView tvOrderNo = (TextView) view.findViewById(R.id.tv_order_no);
        TextView tvInfo = (TextView) view.findViewById(R.id.tv_hint_info);
        TextView tvAuditResult = (TextView) view.findViewById(R.id.tv_audit_result);
        TextView tvAuditRemark = (TextView) view.findViewById(R.id.tv_hint_remark);
        // 'three' is the divider between the two buttons; it is hidden together with the cancel
        // button in the approval case.
        TextView three = (TextView) view.findViewById(R.id.btn_between_line);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btncancel = (Button) view.findViewById(R.id.btn_close);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (enterListener != null) {
                    enterListener.onClick(v);
                }
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                if (cancleliStener != null) {
                    cancleliStener.onClick(v);
                }
            }
        });
        // Rejection: tvInfo and tvAuditRemark become visible only when their text is non-null and
        // non-empty. A missing reason leaves that row's visibility as the layout defines it.
        if (status == 1) {
            iv_title.setBackgroundResource(R.drawable.ym_ic_error);
            if (reason != null && !reason.isEmpty()) {
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText("原因：" + reason);
            }
            if (remark != null && !remark.isEmpty()) {
                tvAuditRemark.setVisibility(View.VISIBLE);
                tvAuditRemark.setText("附加说明：" + remark);
            }
            tvAuditResult.setText("用户资料审核未通过");
            tvAuditResult.setTextColor(context.getResources().getColor(R.color.link_failed));
        } else if (status == 2) {
            String info = "";
            // Maps auditResultStatus 1 to 4 onto string resources. Any other value leaves info as
            // "", yet tvInfo is still made visible, showing that empty text.
            if (1 == auditResultStatus) {
                info = context.getResources().getString(R.string.audit_success_open_formal_card);
            } else if (2 == auditResultStatus) {
                info = context.getResources().getString(R.string.audit_success_open_white_card);
            } else if (3 == auditResultStatus) {
                info = context.getResources().getString(R.string.audit_success_transfer_user);
            } else if (4 == auditResultStatus) {
                info = context.getResources().getString(R.string.audit_success_open_real_name);
            }
            iv_title.setBackgroundResource(R.drawable.ym_ic_right);
            tvInfo.setText(info);
            tvInfo.setVisibility(View.VISIBLE);
            tvAuditRemark.setVisibility(View.GONE);
            tvAuditResult.setText("用户资料已审核通过");
            tvAuditResult.setTextColor(context.getResources().getColor(R.color.black));
            // Approval has one button: cancel and its divider are hidden and OK gets the
            // one-button background, so cancleliStener cannot fire in this case.
            btncancel.setVisibility(View.GONE);
            btnOk.setBackgroundResource(R.drawable.dialog_btn_only_one_bottom_bg_selector);
            three.setVisibility(View.GONE);
        }
        // The order number is shown after a fixed label, so "A1" displays as that label followed
        // by A1; null keeps the layout text.
        if (orderNo != null) {
            tvOrderNo.setText("订单号：" + orderNo);
        }
        if (enter != null) {
            btnOk.setText(enter);
        }
        if (cancle != null) {
            btncancel.setText(cancle);
        }
        builder.setContentView(view);
        return builder;
    }

    /**
     * 创建自定义的对话框
     *
     * @param context 上下文,建议传入activity,防止出现问题
     * @param okText  确认文本,可以传入null使用默认文本
     */
    public static AlertDialog createCustomAlertDialog(final Context context, final DialogCallback callback, String content, boolean showok, boolean showcancel, boolean showneutral, String okText, String cancelText, String neutralText) {
        // The AlertDialog is created before the view is built so that bindDialogButtons can
        // capture it for dismissal.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        AlertDialog ad = dialog.create();
        View layoutView = inflateDefaultView(inflater);
        // bindDialogButtons returns the same view it received, so this reassignment does not swap
        // the layout.
        layoutView = bindDialogButtons(ad, layoutView, callback, showok, showcancel, showneutral, okText, cancelText, neutralText);
        // setView with zero spacing lets the custom layout fill the alert window without the
        // framework's default insets.
        ad.setView(layoutView, 0, 0, 0, 0);
        // onInitDialog runs after the view is set, and receives fl_cc_dialog_continer as the
        // parent for caller content. With a null callback the container stays empty.
        if (callback != null) {
            callback.onInitDialog(ad, (ViewGroup) layoutView.findViewById(R.id.fl_cc_dialog_continer));
        }
        // Back key and outside touches are both disabled, so only a callback method returning true
        // can close this dialog.
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        return ad;
    }

    /**
     * Public so that callers can inflate the same pocket_dialog_defalut layout; it is inflated
     * with no parent, and the dialog supplies the layout params.
     */
    public static View inflateDefaultView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.pocket_dialog_defalut, null);
    }

    /**
     * Shows or hides the OK, cancel and neutral buttons with their dividers, binds one shared
     * listener to each shown button and returns the view it was given. A label is replaced only
     * when the text is non-empty, so null or "" keeps the layout text. btn_neutral is checked for
     * null; the other ids are used without a check.
     */
    private static View bindDialogButtons(final Dialog dialog, View layer, final DialogCallback clickable, boolean showok, boolean showcancel, boolean showneutral, String okText, String cancelText, String neutralText) {

        final Button btnOk = (Button) layer.findViewById(R.id.btn_ok);
        final Button btnCancel = (Button) layer.findViewById(R.id.btn_close);
        final Button btnNeutral = (Button) layer.findViewById(R.id.btn_neutral);
        final TextView line01 = (TextView) layer.findViewById(R.id.line01);
        final TextView line02 = (TextView) layer.findViewById(R.id.line02);

        // One listener serves all three buttons and dispatches on the clicked view id. With a null
        // callback a click has no effect at all.
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickable != null) {
                    boolean close = false;
                    // An id outside the three cases leaves close false, so the dialog stays open.
                    switch (v.getId()) {
                        case R.id.btn_ok:
                            close = clickable.onOkClick(v);
                            break;
                        case R.id.btn_close:
                            close = clickable.onCancelClick(v);
                            break;
                        case R.id.btn_neutral:
                            close = clickable.onNeutralClick(v);
                            break;
                    }
                    // Dismissal happens after the callback returns, so the callback still sees the
                    // dialog showing; returning false keeps it open.
                    if (close) {
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // A shown button gets the listener even if its text is empty, keeping the layout's default
        // label.
        if (showok) {
            btnOk.setOnClickListener(l);
            if (!TextUtils.isEmpty(okText)) {
                btnOk.setText(okText);
            }
        } else {
            // Hiding OK also hides line02, while line01 goes with cancel. With createAlertDialog's
            // flags (OK only), line01 goes with cancel and line02 with the neutral button, so both
            // dividers end up hidden.
            btnOk.setVisibility(View.GONE);
            line02.setVisibility(View.GONE);
        }
        if (showcancel) {
            btnCancel.setOnClickListener(l);
            if (!TextUtils.isEmpty(cancelText)) {
                btnCancel.setText(cancelText);
            }
        } else {
            btnCancel.setVisibility(View.GONE);
            line01.setVisibility(View.GONE);
        }
        // When btn_neutral is absent from the layout, showneutral and neutralText are ignored, and
        // line02 then depends only on showok.
        if (null != btnNeutral) {
            if (showneutral) {
                btnNeutral.setOnClickListener(l);
                if (!TextUtils.isEmpty(neutralText)) {
                    btnNeutral.setText(neutralText);
                }
            } else {
                btnNeutral.setVisibility(View.GONE);
                line02.setVisibility(View.GONE);
            }
        }
        return layer;
    }

    /**
     * 创建一个等待对话框
     */
    public static ProgressDialog createProgressDialog(Context context, String title, String content, boolean cancelable) {
        // ProgressDialog in the holo light theme; title and message are set only when non-null.
        ProgressDialog progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        if (title != null)
            progressDialog.setTitle(title);
        if (content != null)
            progressDialog.setMessage(content);
        // Indeterminate means no progress value is shown; cancelable decides whether the back key
        // can dismiss it.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        return progressDialog;
    }

    /**
     * Text-only alert: the caller's DialogCallback is wrapped in an adapter that first adds
     * pocket_dialog_textview_layout, holding content, to the container, then forwards init and
     * every click. A null callback is allowed; clicks then return false and leave the dialog open.
     */
    public static Dialog createTextDialog(final Context context, final DialogCallback callback, String okText, final String content) {
        return createAlertDialog(context, new DialogCallback() {
            @Override
            public void onInitDialog(Dialog dialog, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.pocket_dialog_textview_layout, null);
                ((TextView) v.findViewById(R.id.tv_content_info)).setText(content);
                // The text view is added before the caller's onInitDialog runs, so the caller
                // finds it already in parent and can add more views after it.
                parent.addView(v);
                if (callback != null) {
                    callback.onInitDialog(dialog, parent);
                }

            }

            @Override
            public boolean onOkClick(View v) {
                // Forwarding keeps the close-on-true rule: the caller's return value goes straight
                // back to bindDialogButtons.
                return callback != null ? callback.onOkClick(v) : false;
            }

            @Override
            public boolean onCancelClick(View v) {
                return callback != null ? callback.onCancelClick(v) : false;
            }

            @Override
            public boolean onNeutralClick(View v) {
                return callback != null ? callback.onNeutralClick(v) : false;
            }
        }, okText);
    }

    /**
     * 对话框里不带有checkbox和第三个按钮
     *
     * @param context  上下文
     * @param callback 回调
     */
    public static AlertDialog createAlertDialog(Context context, final DialogCallback callback, String okText) {
        // Only the OK button is shown. Cancel and neutral are hidden, and so are both dividers, by
        // bindDialogButtons.
        return createCustomAlertDialog(context, callback, okText, true, false, false, null, null, null);
    }

    /**
     * 只有确认按钮的对话框
     */
    public static Dialog createIosDialog(final Context context, String info, View.OnClickListener ok, String okText) {
        // Single-button info dialog from dialog_common_ios_theme. okText is applied to btn_ok in
        // every call, the cancel button and its divider are hidden, and neither back nor an
        // outside touch closes it, so btn_ok is the only way out.
        final Dialog builder = new Dialog(context, R.style.DisableDialogBorder);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_common_ios_theme, null);
        ((Button) view.findViewById(R.id.btn_ok)).setText(okText);
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (ok != null) {
                    ok.onClick(v);
                }
            }
        });
        view.findViewById(R.id.btn_close).setVisibility(View.GONE);
        view.findViewById(R.id.btn_ok).setBackgroundResource(R.drawable.dialog_btn_only_one_bottom_bg_selector);
        view.findViewById(R.id.btn_between_line).setVisibility(View.GONE);
        if (info != null) {
            ((TextView) view.findViewById(R.id.tv_info)).setText(info);
        }
        builder.setContentView(view);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        return builder;
    }

    /**
     * Shows a summary built from makeUpCardDomain: the charge, spaced phone and card numbers,
     * change kind and change reason, with one done button that dismisses and then calls
     * doneListener. Back and outside touches are disabled.
     */
    public static Dialog createMakeUpCardDialog(Context context, HttpMakeUpCardDomain makeUpCardDomain,
                                                View.OnClickListener doneListener) {
        // Plain Dialog with the default theme rather than the borderless style used elsewhere; the
        // title feature is removed before content is set.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_make_up_card, null);
        TextView payView = (TextView) view.findViewById(R.id.dialog_make_up_card_tv_pay);
        TextView phoneView = (TextView) view.findViewById(R.id.dialog_make_up_card_tv_phone_num);
        TextView cardView = (TextView) view.findViewById(R.id.dialog_make_up_card_tv_card_num);
        TextView typeView = (TextView) view.findViewById(R.id.dialog_make_up_card_tv_type);
        TextView reasonView = (TextView) view.findViewById(R.id.dialog_make_up_card_tv_reason);
        Button doneButton = (Button) view.findViewById(R.id.dialog_make_up_card_btn_done);

        // StringBuffer copies let spaces be inserted in place without touching the domain strings.
        // A null number makes the StringBuffer constructor throw NullPointerException.
        StringBuffer phoneSb = new StringBuffer(makeUpCardDomain.getPhoneNumber());
        StringBuffer cardSB = new StringBuffer(makeUpCardDomain.getCardNumber());
        payView.setText(makeUpCardDomain.getCharge());
        // Each offset counts the spaces already inserted: "12345678901" becomes "123 45678901"
        // after insert(3), then insert(8) gives "123 4567 8901". The number needs at least 7
        // characters, or insert throws StringIndexOutOfBoundsException.
        phoneView.setText(phoneSb.insert(3, " ").insert(8, " "));
        // Groups of five: "12345678901234567890" becomes "12345 67890 12345 67890", since each
        // later offset skips the earlier spaces (5, then 5+1+5=11, then 11+1+5=17). At least 15
        // characters are needed for insert(17) to stay in range.
        cardView.setText(cardSB.insert(5, " ").insert(11, " ").insert(17, " "));
        typeView.setText(makeUpCardDomain.getChangeKind());
        reasonView.setText(makeUpCardDomain.getChangeReason());

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (doneListener != null) {
                    doneListener.onClick(v);
                }
            }
        });

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Update prompt on dialog_common_ios_theme, with 'update now' on btn_ok and 'later' on
     * btn_close. Whether the package counts as already downloaded is decided once here, from
     * AppUpdatePrefs, and then frozen for both handlers. Neither handler dismisses the dialog, and
     * back and outside touches are disabled, so closing it is left to the listeners passed in.
     */
    public static Dialog createUpdateDialog(final Context context, final ConnectivityManager connectivityManager, PackageModel model,
                                            View.OnClickListener manageListener, View.OnClickListener doneListener) {
        final Dialog dialog = new Dialog(context, R.style.DisableDialogBorder);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        String updateTitle = context.getString(R.string.update_manager_update_title);
        String noticeIsReadyUpdate = context.getString(R.string.update_manager_update_now);
        String updateThenTime = context.getString(R.string.update_manager_update_later);
        String updateNotice = context.getString(R.string.update_manager_update_note);
        String isWifiTip = context.getString(R.string.update_manager_update_wifi);
        // The message is a plain concatenation of resource strings with model.desc in the middle;
        // a null desc shows up as the text "null".
        String updateMsg = context.getString(R.string.update_manager_update_not_used_message) + updateNotice + model.desc + isWifiTip;


        boolean isInstall = false;
        // isInstall becomes true only when a download is recorded and the recorded version equals
        // the model's target version. If targetVersion does not parse as a long (null included),
        // versionCode stays 0 and the comparison is made against 0.
        if (AppUpdatePrefs.isDownloaded(context)) {
            long versionCode = 0;
            try {
                versionCode = Long.valueOf(model.targetVersion);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            long apkversionCode = AppUpdatePrefs.getDownloadedVersion(context);
            if (apkversionCode == versionCode) {
                isInstall = true;
            }
        }

        // Copied into a final local because the anonymous listeners below can capture only final
        // or effectively final variables, and isInstall is reassigned.
        final boolean isApphasInstall = isInstall;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_common_ios_theme, null);

        TextView msgTextView = (TextView) view.findViewById(R.id.tv_info);
        TextView titleTextView = (TextView) view.findViewById(R.id.tv_title);
        Button cancleButton = (Button) view.findViewById(R.id.btn_close);
        Button doneButton = (Button) view.findViewById(R.id.btn_ok);

        // 'Later' handler: does nothing at all when connectivityManager is null. On an active
        // Wi-Fi connection, when isApphasInstall is false and no download is running, it starts a
        // download with true as the first startDownload argument. manageListener is then called in
        // every non-null-manager case.
        cancleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (connectivityManager != null) {
                    boolean isConWifi = false;
                    // getActiveNetworkInfo is queried three times; null means no network, and only
                    // a connected network of TYPE_WIFI counts.
                    isConWifi = connectivityManager.getActiveNetworkInfo() != null
                            && connectivityManager.getActiveNetworkInfo().isConnected()
                            && connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
                    // ApkUpdater.downloading is read at click time, not when the dialog was built,
                    // so a download started meanwhile prevents a second one.
                    if (isConWifi && !isApphasInstall && !ApkUpdater.downloading) {
                        long versionCode = 0;
                        String showVersion = "";
                        try {
                            // If the parse throws, versionCode stays 0 and the showVersion
                            // assignment is skipped, leaving it "".
                            versionCode = Long.valueOf(model.targetVersion);
                            showVersion = String.valueOf(model.showVersion);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // The cancel flag is reset to false before startDownload is called, so a
                        // flag set earlier does not carry over into this download.
                        ApkUpdater.getInstance(context).setCancelled(false);
                        ApkUpdater.getInstance(context).startDownload(true, versionCode, showVersion, model.filepath);
                    }
                    if (manageListener != null) {
                        manageListener.onClick(v);
                    }
                }
            }
        });


        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 'Now' handler: installs when isApphasInstall is true, otherwise starts or
                // cancels the download. doneListener runs last, except after the early returns
                // below.
                if (isApphasInstall) {
                    // Each of the three checks (no download directory, directory missing, file
                    // missing) shows the same toast, clears the downloaded flag in AppUpdatePrefs
                    // so the next prompt offers a download instead, and returns before
                    // doneListener.
                    File savePath = ApkStorage.getDownloadDir();
                    if (savePath == null) {
                        SuperToastFactory.create(context, "无法找到安装包,请重新下载!", SuperToast.a_2.f, 6500).show();
                        AppUpdatePrefs.setDownloaded(context, false);
                        return;
                    }
                    if (!savePath.exists()) {
                        SuperToastFactory.create(context, "无法找到安装包,请重新下载!", SuperToast.a_2.f, 6500).show();
                        AppUpdatePrefs.setDownloaded(context, false);
                        return;
                    }
                    // The name comes from AppUpdatePrefs.getApkVersion, so version 25 gives
                    // solronix_meng_25.apk; the exists check below fails unless the package was
                    // saved under exactly this name.
                    String fileName = "solronix_meng_" + AppUpdatePrefs.getApkVersion(context) + ".apk";
                    File file = new File(savePath, fileName);
                    if (!file.exists()) {
                        SuperToastFactory.create(context, "无法找到安装包,请重新下载!", SuperToast.a_2.f, 6500).show();
                        AppUpdatePrefs.setDownloaded(context, false);
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + savePath + "/" + fileName),
                            "application/vnd.android.package-archive");
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    // With no download running, this starts one with false as the first argument.
                    // While one is running and ApkUpdater.silent is set, the press marks the
                    // updater cancelled instead; otherwise it changes nothing before doneListener.
                    if (!ApkUpdater.downloading) {
                        long versionCode = 0;
                        String showVersion = "";
                        try {
                            versionCode = Long.valueOf(model.targetVersion);
                            showVersion = String.valueOf(model.showVersion);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        ApkUpdater.getInstance(context).setCancelled(false);
                        ApkUpdater.getInstance(context).startDownload(false, versionCode, showVersion, model.filepath);
                    } else {
                        if (ApkUpdater.silent) {
                            ApkUpdater.getInstance(context).setCancelled(true);
                        }
                    }
                }
                if (doneListener != null) {
                    doneListener.onClick(v);
                }
            }

        });

        // Left gravity overrides whatever alignment the layout gives tv_info, so the multi-part
        // message reads from the left edge.
        titleTextView.setText(updateTitle);
        msgTextView.setText(updateMsg);
        msgTextView.setGravity(Gravity.LEFT);
        doneButton.setText(noticeIsReadyUpdate);
        cancleButton.setText(updateThenTime);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Same install-or-download flow as createUpdateDialog, placed on createFinishDialog, so each
     * button first dismisses the dialog and then runs the handlers below. The message adds
     * model.showVersion, no caller listeners are taken, and, since createFinishDialog does not
     * call setCancelable(false), the back key can still cancel it.
     */
    public static Dialog createUpdateAlertDialog(final Context context, final ConnectivityManager connectivityManager, PackageModel model) {

        String updateTitle = context.getString(R.string.update_manager_update_title);
        String noticeIsReadyUpdate = context.getString(R.string.update_manager_update_now);
        String updateThenTime = context.getString(R.string.update_manager_update_later);
        String updateNewMsg = context.getString(R.string.update_manager_update_new);
        String updateNotice = context.getString(R.string.update_manager_update_note);
        String isWifiTip = context.getString(R.string.update_manager_update_wifi);
        // Plain concatenation: new-version text, then showVersion, then the note text, desc and
        // the Wi-Fi tip, with no separators beyond what the resources contain.
        String updateMsg = updateNewMsg + model.showVersion + updateNotice + model.desc + isWifiTip;


        boolean isInstall = false;
        if (AppUpdatePrefs.isDownloaded(context)) {
            long versionCode = 0;
            try {
                versionCode = Long.valueOf(model.targetVersion);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            long apkversionCode = AppUpdatePrefs.getDownloadedVersion(context);
            if (apkversionCode == versionCode) {
                isInstall = true;
            }
        }

        final boolean isApphasInstall = isInstall;
        // The confirm listener installs or downloads; the cancel listener may start a Wi-Fi
        // download. Both run after createFinishDialog's wrapper has dismissed the dialog.
        return DialogUtils.createFinishDialog(context, updateTitle, updateMsg,
                noticeIsReadyUpdate, updateThenTime, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (isApphasInstall) {
                            File savePath = ApkStorage.getDownloadDir();
                            if (savePath == null) {
                                SuperToastFactory.create(context, "无法找到安装包,请重新下载!", SuperToast.a_2.f, 6500).show();
                                AppUpdatePrefs.setDownloaded(context, false);
                                return;
                            }
                            if (!savePath.exists()) {
                                SuperToastFactory.create(context, "无法找到安装包,请重新下载!", SuperToast.a_2.f, 6500).show();
                                AppUpdatePrefs.setDownloaded(context, false);
                                return;
                            }
                            String fileName = "solronix_meng_" + AppUpdatePrefs.getApkVersion(context) + ".apk";
                            File file = new File(savePath, fileName);
                            if (!file.exists()) {
                                SuperToastFactory.create(context, "无法找到安装包,请重新下载!", SuperToast.a_2.f, 6500).show();
                                AppUpdatePrefs.setDownloaded(context, false);
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse("file://" + savePath + "/" + fileName),
                                    "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            if (!ApkUpdater.downloading) {
                                long versionCode = 0;
                                String showVersion = "";
                                try {
                                    versionCode = Long.valueOf(model.targetVersion);
                                    showVersion = String.valueOf(model.showVersion);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                ApkUpdater.getInstance(context).setCancelled(false);
                                ApkUpdater.getInstance(context).startDownload(false, versionCode, showVersion, model.filepath);
                            } else {
                                if (ApkUpdater.silent) {
                                    ApkUpdater.getInstance(context).setCancelled(true);
                                }
                            }
                        }

                    }

                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Mirrors the 'later' handler of createUpdateDialog, but with nothing
                        // further to call afterwards.
                        if (connectivityManager != null) {
                            boolean isConWifi = false;
                            isConWifi = connectivityManager.getActiveNetworkInfo() != null
                                    && connectivityManager.getActiveNetworkInfo().isConnected()
                                    && connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
                            if (isConWifi && !isApphasInstall && !ApkUpdater.downloading) {
                                long versionCode = 0;
                                String showVersion = "";
                                try {
                                    versionCode = Long.valueOf(model.targetVersion);
                                    showVersion = String.valueOf(model.showVersion);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                ApkUpdater.getInstance(context).setCancelled(false);
                                ApkUpdater.getInstance(context).startDownload(true, versionCode, showVersion, model.filepath);
                            }
                        }
                    }
                });
    }


    /**
     * Generic two-button dialog on dialog_common_theme using tv_title, tv_info, btn_ok and
     * btn_cancle; null texts keep the layout defaults. Unlike the finish dialogs, it leaves
     * outside-touch cancelling at the theme's setting.
     */
    public static Dialog createCommonDialog(Context context, String title, String content, String enter, String cancle, View.OnClickListener enterListener, View.OnClickListener cancleliStener) {
        final Dialog builder = new Dialog(context, R.style.DisableDialogBorder);
        LayoutInflater inflater = LayoutInflater.from(context);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_common_theme, null);
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (enterListener != null) {
                    enterListener.onClick(v);
                }
            }
        });
        // The cancel id here is btn_cancle, not btn_close as in the other layouts; renaming either
        // one breaks this lookup.
        view.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                if (cancleliStener != null) {
                    cancleliStener.onClick(v);
                }
            }
        });
        if (title != null) {
            ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        }
        if (content != null) {
            ((TextView) view.findViewById(R.id.tv_info)).setText(content);
        }
        if (enter != null) {
            ((TextView) view.findViewById(R.id.btn_ok)).setText(enter);
        }
        if (cancle != null) {
            ((TextView) view.findViewById(R.id.btn_cancle)).setText(cancle);
        }
        builder.setContentView(view);
        return builder;
    }

    /**
     * Attachment chooser from dialog_pick_annex. Tapping iv_pick_pic or iv_pick_file dismisses the
     * dialog and calls the matching listener, and infoF and infoS fill the two info texts when
     * non-null.
     */
    public static Dialog createPickAnnexDialog(Context context, String infoF, String infoS, View.OnClickListener picListener, View.OnClickListener fileListener) {
        final Dialog builder = new Dialog(context, R.style.DisableDialogBorder);
        LayoutInflater inflater = LayoutInflater.from(context);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a null root, the false attach flag has no effect: the view is returned unattached
        // and gets its params from setContentView.
        View view = inflater.inflate(R.layout.dialog_pick_annex, null, false);
        if (infoF != null) {
            ((TextView) view.findViewById(R.id.tv_info_f)).setText(infoF);
        }
        if (infoS != null) {
            ((TextView) view.findViewById(R.id.tv_info_s)).setText(infoS);
        }
        view.findViewById(R.id.iv_pick_pic).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (picListener != null) {
                    picListener.onClick(v);
                }
            }
        });
        view.findViewById(R.id.iv_pick_file).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (fileListener != null) {
                    fileListener.onClick(v);
                }
            }
        });
        builder.setContentView(view);
        return builder;

    }

    /**
     * Full-screen image viewer that loads url into iv_image_show with Glide. It closes on a tap on
     * the surrounding container, or, once the image has loaded, on a tap reported by the attacher.
     */
    public static Dialog createFullscreenImageDialog(Context context, String url) {
        final Dialog builder = new Dialog(context, R.style.FullscreenDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_fullscreen_image, null, false);
        FrameLayout fl_content = (FrameLayout) view.findViewById(R.id.fl_image_container);
        final ImageView iv_image_show = (ImageView) view.findViewById(R.id.iv_image_show);
        // A tap on the container closes the viewer even when the image fails to load and no
        // attacher exists.
        fl_content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    builder.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
        // Caches both the source and the resized image on disk, fits the image inside the view,
        // shows aot while loading and ic_load_failure on error, and cross-fades into the result.
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).
                fitCenter().placeholder(R.drawable.aot).error(R.drawable.ic_load_failure).
                crossFade().into(new GlideDrawableImageViewTarget(iv_image_show) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                // super places the drawable into the ImageView and runs the cross-fade; without it
                // the view would keep showing the placeholder.
                super.onResourceReady(resource, animation);
                // The attacher is created only once a resource is delivered, so it wraps the view
                // after the loaded drawable is in place; a failed load never reaches this point.
                PhotoViewAttacher mAttacher = new PhotoViewAttacher(iv_image_show);
                // 点击图片时关闭对话框
                mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float v, float v1) {
                        try {
                            builder.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });


        builder.setContentView(view);
        return builder;

    }

    /**
     * 创建业务年月选择器对话框
     */
    public static Dialog createYearMonthPickerDialog(Context context, YearMonth minYearMonth, List<YearMonth> yearMonthList, Handler h, String age) {
        //创建对话框
        final Dialog builder = new Dialog(context, R.style.DisableDialogBorderFillParent);
        //创建填充器
        LayoutInflater inflater = LayoutInflater.from(context);
        //无标题
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //点击外部不取消
        builder.setCanceledOnTouchOutside(false);
        //填充布局文件
        View view = inflater.inflate(R.layout.dialog_year_month_picker, null);
        //获取布局文件中的控件
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        // ok is final so that the wheel listener can enable and disable it.
        final Button ok = (Button) view.findViewById(R.id.btn_ok);
        final YearMonthPicker ymp_date = (YearMonthPicker) view.findViewById(R.id.ymp_date);
        //设置最小年月和可选年月列表
        ymp_date.initDates(minYearMonth, yearMonthList);
        //设置监听器，监听滚动值变化
        ymp_date.setOnWheelChangeListener(new AbstractWheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolling(float deltaX, float deltaY) {

            }

            @Override
            public void onWheelSelected(int position, String data) {
                //把选中条目，设置为当前选择条目
                ymp_date.setCurrentPickIndex(position);
            }

            @Override
            public void onWheelScrollStateChanged(int state) {
                //滚动中，禁用按钮，滚动完成后，启用按钮
                if (state != 0) {
                    // Any non-zero scroll state disables OK, so the value sent below can be taken
                    // only while the wheel is idle (state 0).
                    ok.setEnabled(false);
                } else {
                    ok.setEnabled(true);
                }
            }
        });
        //监听取消按钮
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭对话框
                builder.dismiss();
            }
        });
        //监听确认按钮
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //发送所选年月
                Message msg = h.obtainMessage(11001);
                // The handler receives a message whose what field is 11001, so the receiving code
                // must test that exact value; obj carries whatever toResultExpression(age) returns
                // for the selected YearMonth.
                msg.obj = ymp_date.getCurrentYearMonth().toResultExpression(age);
                // sendMessage only queues the message, so the dialog is dismissed without waiting
                // for the handler to process it.
                h.sendMessage(msg);
                //关闭对话框
                builder.dismiss();
            }
        });
        //把填充布局文件放到window布局中
        Window window = builder.getWindow();
        // Content goes directly onto the Window; together with Gravity.BOTTOM and the fill-parent
        // style, this pins the picker to the bottom of the screen.
        window.setContentView(view);
        //设置底部显示
        window.setGravity(Gravity.BOTTOM);
        return builder;
    }

    /**
     * Contract used by createCustomAlertDialog and the helpers built on it. onInitDialog is called
     * once, after the dialog view is set, and each bound button calls its matching method, closing
     * the dialog only when the method returns true. A method is reached only for buttons that
     * bindDialogButtons shows.
     */
    public interface DialogCallback {
        /**
         * 当要建立对话框时，给一个父容器让可以把自己的layoutview放进去
         *
         * @param dialog
         * @param parent
         */
        public void onInitDialog(Dialog dialog, ViewGroup parent);

        /**
         * 确认按钮被点击时,要返回true时对话框就会消失!
         *
         * @param v 被点击的控件
         * @return 是否要让对话框消失
         */
        public boolean onOkClick(View v);

        /**
         * 取消按钮被点击时,要返回true时对话框就会消失!
         *
         * @param v 被点击的控件
         * @return 是否要让对话框消失
         */
        public boolean onCancelClick(View v);

        /**
         * 当第三个按钮被点击时,要返回true时对话框就会消失!
         *
         * @param v 被点击的控件
         * @return 是否要让对话框消失
         */
        public boolean onNeutralClick(View v);
    }

}
