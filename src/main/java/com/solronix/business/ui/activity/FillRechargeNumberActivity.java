/*
 * Collects a prepaid card number and password and submits them as a recharge. onCreate reads the
 * RechargeActionDomain, card type and recharge number from the intent, and builds a signed token
 * and timestamp before any view is set up. If no domain arrives, the activity finishes without
 * building views. A submit click checks the fields against per-type lengths from the domain and
 * shows a non-cancelable progress dialog; a worker thread then sends the server's code and message
 * to the main-thread handler. The handler dismisses the dialog and reports the outcome, and for
 * code 200 it finishes the activity.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.RechargeActionDomain;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

public class FillRechargeNumberActivity extends BaseActivity {
    /**
     * Deserialized from the intent extras and non-null once onCreate gets past its check; every
     * later method dereferences it. Its reqTimestamp is set in initIntentData, and the whole
     * object is passed to the recharge request.
     */
    RechargeActionDomain rechargeActionDomain;
    //为1移动充值卡为2联通充值卡，为3电信充值卡,4体验卡
    int cardType;
    /**
     * rechNumber and requestSign are assigned only when registration info exists, so otherwise
     * they stay null and are sent as null.
     */
    String rechNumber;
    String requestSign;

    /**
     * Application context used for toasts and the registration lookup; onCreate assigns it before
     * initIntentData reads it.
     */
    Context context;

    /**
     * Created on submit and dismissed by whichever handler case receives the result.
     */
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.fill_number_layout);
        setDefaultHeadContentView();
        // This must come before initIntentData, which passes context to RegistrationStore.getInfo.
        context = getApplicationContext();

        initIntentData();
        // initIntentData has already called finish() when the domain is missing; returning here
        // skips initViews and initTitleBar, which would dereference the null domain.
        if (rechargeActionDomain == null) {
            return;
        }
        initViews();
        initTitleBar();
    }

    private void initTitleBar() {
        // The back button finishes the activity, the title comes from the domain's activityName,
        // and the contact-name click gets a listener that does nothing.
        new TitleBarHelper(this)
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .setTitle(rechargeActionDomain.activityName)
                .setContactNameClick(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
    }

    Button submitButton;
    TextView tipsText;
    TextView cardNameText;
    TextView cardPasswordText;
    EditText cardNumberEdit;
    EditText cardPasswordEdit;

    private void initViews() {
        submitButton = (Button) findViewById(R.id.btn_commd);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        cardNameText = (TextView) findViewById(R.id.tv_card_name);
        cardPasswordText = (TextView) findViewById(R.id.tv_card_pwd);

        cardNumberEdit = (EditText) findViewById(R.id.et_card_number);
        cardPasswordEdit = (EditText) findViewById(R.id.ed_card_pw);

        // The LengthFilter only caps typing at this length, while submit requires an exact match:
        // if this returns 19, a 20th character is dropped and an 18-character entry is rejected by
        // a toast on click.
        int cardIdMaxLength = rechargeActionDomain.getCardIdMaxLength(cardType);

        InputFilter[] filters = {new InputFilter.LengthFilter(cardIdMaxLength)};
        cardNumberEdit.setFilters(filters);

        int cardPasswordLength = rechargeActionDomain.getCardPasswordLength(cardType);

        filters = new InputFilter[]{new InputFilter.LengthFilter(cardPasswordLength)};
        cardPasswordEdit.setFilters(filters);

        //hint提示文字
        String cardTypeText = "";
        // Only type 4 changes the labels and hides the number field and its label, because that
        // card needs just a password. An unknown type, such as the default 0 from the intent,
        // leaves cardTypeText empty.
        switch (cardType) {
            case 1:
                cardTypeText = "移动充值卡";
                break;
            case 2:
                cardTypeText = "联通充值卡";
                break;
            case 3:
                cardTypeText = "电信充值卡";
                break;
            //体验卡 不需要输入体验卡的卡号
            case 4:
                cardTypeText = "体验卡";
                tipsText.setText("提示:一个用户只能使用一次体验卡");
                cardNameText.setText("体验卡卡号");
                cardPasswordText.setText("体验卡密码");
                cardNumberEdit.setVisibility(View.GONE);
                cardNameText.setVisibility(View.GONE);
                break;
        }
        // The hint joins the card name and the length: for type 2 with a length of 19 it reads the
        // card name followed by the length phrase containing 19.
        cardNumberEdit.setHint(cardTypeText + "卡号长度为" + cardIdMaxLength + "位");
        cardPasswordEdit.setHint(cardTypeText + "密码长度为" + cardPasswordLength + "位");

        cardNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The button is enabled only while both fields hold text (card type 4 needs only the
            // password). The password watcher below mirrors this rule, so change both together.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0
                        && !TextUtils.isEmpty(cardPasswordEdit.getText())) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources()
                            .getColor(R.color.white));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources()
                            .getColor(R.color.textColorGrayTwo));
                }
            }
        });

        cardPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For type 4 the hidden number field is ignored, so a non-empty password alone
                // enables the button.
                if (s.length() > 0
                        && (cardType == 4 || !TextUtils.isEmpty(cardNumberEdit.getText()))) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources()
                            .getColor(R.color.white));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources()
                            .getColor(R.color.textColorGrayTwo));
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read once per click and declared final so the worker thread
                // below can capture them.
                final String cardNumber = cardNumberEdit.getText().toString();
                final String cardPassword = cardPasswordEdit.getText().toString();

                //校验体验卡密码
                if (cardType == 4) {
                    // Type 4 needs only the password, and its length must equal the domain's
                    // password length for that type.
                    if (TextUtils.isEmpty(cardPassword)) {
                        Toast.makeText(context, "体验卡密码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (cardPassword.length() != rechargeActionDomain
                            .getCardPasswordLength(cardType)) {
                        Toast.makeText(context, "体验卡密码长度不正确", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                } else {
                    // The other types need both fields, each exactly the length the domain gives
                    // for this type; shorter input is caught here because the filters only limit
                    // the maximum.
                    if (TextUtils.isEmpty(cardNumber)
                            || TextUtils.isEmpty(cardPassword)) {
                        Toast.makeText(
                                context,
                                getResources().getString(
                                        R.string.fill_number_number_pwd),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (cardNumber.length() != rechargeActionDomain
                            .getCardIdMaxLength(cardType)
                            || cardPassword.length() != rechargeActionDomain
                            .getCardPasswordLength(cardType)) {
                        Toast.makeText(context,
                                "充值卡卡号或密码长度不正确", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }

                // Records a per-type statistics event only after validation has passed; type 4 and
                // unknown types record nothing.
                switch (cardType) {
                    case 1:
                        ActionStatistics.getInstance(appContext).record("12040001");
                        break;
                    case 2:
                        ActionStatistics.getInstance(appContext).record("12050001");
                        break;
                    case 3:
                        ActionStatistics.getInstance(appContext).record("12060001");
                        break;
                }

                // Picks the progress message: an activation text for the experience card and a
                // recharge text for the rest.
                int resId = cardType == 4 ? R.string.experience_card_activating : R.string.fill_number_recharge;

                // The dialog is indeterminate and not cancelable, so it stays up until a handler
                // case dismisses it.
                progressDialog = ProgressDialog
                        .show(FillRechargeNumberActivity.this,
                                getString(R.string.dail_wait), getResources()
                                        .getString(resId), true, false);
                // The HTTP call runs off the main thread, and its result reaches the UI through
                // handler, whose handleMessage runs on the main thread.
                new Thread() {
                    public void run() {

                        // Only card types other than 4 call recharge19 and send a message from
                        // this thread.
                        if (cardType != 4) {
                            // The card type goes to the request as a string, for example "2" for
                            // type 2.
                            HttpBase responseBean = HttpApi.recharge19(rechNumber,
                                    cardNumber, cardPassword, "" + cardType,
                                    requestSign, rechargeActionDomain);

                            // obtainMessage targets this handler; case 10 in handleMessage reads
                            // arg1 as the result code and obj as the server message.
                            Message msg = handler.obtainMessage();
                            msg.what = 10;
                            msg.arg1 = responseBean.code;
                            msg.obj = responseBean.msg;
                            handler.sendMessage(msg);
                        }
                    }

                }.start();
            }
        });
    }

    private void initIntentData() {
        Intent intent = getIntent();
        // The domain is cast from a serializable extra, and cardType falls back to 0 when the
        // extra is absent.
        rechargeActionDomain = (RechargeActionDomain) intent.getExtras()
                .getSerializable("rechargeActionDomain");
        cardType = intent.getIntExtra("cardType", 0);
        if (rechargeActionDomain == null) {
            // finish() only schedules closing, so onCreate still runs on and relies on its own
            // null check to stop.
            finish();
        } else {
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(context);
            if (registrationInfo != null) {
                // One timestamp feeds both the token and reqTimestamp, so the signature and the
                // timestamp sent with the request agree.
                long timeInMillis = System.currentTimeMillis();
                rechNumber = getIntent().getStringExtra("rechNumber");
                requestSign = registrationInfo.generateToken(timeInMillis);
                rechargeActionDomain.reqTimestamp=timeInMillis+"";
            }
        }
    }

    /**
     * Created during the activity's construction on the main thread, so it is bound to the main
     * looper and may touch views, toasts and dialogs.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 10:
                    // The dismiss call is guarded so that an IllegalArgumentException from it is
                    // swallowed and the result is still reported.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                        }
                    }

                    // The generic failure text is used whenever the server message is null or
                    // empty.
                    String responseMsg = getResources().getString(
                            R.string.fill_number_recharge_submit_failed);
                    if (msg.obj != null
                            && !TextUtils.isEmpty(msg.obj.toString())) {
                        responseMsg = msg.obj.toString();
                    }
                    // Code 200 closes the screen first, then shows the toast through appContext,
                    // which outlives this activity, with 5000 as its duration argument.
                    if (msg.arg1 == 200) {
                        String toastMsg = getResources().getString(
                                R.string.fill_numver_recharge_submitted);
                        finish();
                        SuperToastFactory.create(appContext, toastMsg,
                                SuperToast.ToastStyle.STANDARD, 5000)
                                .show();

                    } else {
                        // Any other code is passed, together with responseMsg, to ErrorMessages,
                        // and the text it returns is shown.
                        SuperToastFactory.create(
                                appContext,
                                ErrorMessages.getInstance().getMessage(
                                        msg.arg1, responseMsg),
                                SuperToast.ToastStyle.STANDARD, 5000).show();
                    }

                    break;

                // Case 11 dismisses the progress dialog and shows the generic submit-failure
                // toast.
                case 11:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    Toast.makeText(
                            context,
                            getResources().getString(
                                    R.string.fill_number_recharge_submit_failed),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                        }
                    }


                    // This activation-failure text remains for any code not listed below, for
                    // example 700.
                    int resId = R.string.experience_card_activation_fialure;
                    //处理体验卡激活的返回结果
                    final int resultCode = msg.arg1;
                    // Maps the activation code to a message: 825 gives
                    // experience_card_have_been_used, and 821 and 822 both give
                    // experience_card_invalid.
                    switch (resultCode)
                    {
                        case 617:
                            resId = R.string.unauthenticated_users;
                            break;
                        case 200:
                            resId = R.string.experience_card_activation_success;
                            break;
                        case 817:
                            resId = R.string.experience_card_activation_has_ended;
                            break;
                        case 818:
                            resId = R.string.experience_card_coming_soon;
                            break;
                        case 820:
                            resId = R.string.experience_card_activation_once;
                            break;
                        case 821:
                        case 822:
                            resId = R.string.experience_card_invalid;
                            break;
                        case 823:
                            resId = R.string.experience_card_is_not_issued;
                            break;
                        case 824:
                            resId = R.string.experience_card_has_expired;
                            break;
                        case 825:
                            resId = R.string.experience_card_have_been_used;
                            break;
                        case 826:
                            resId = R.string.experience_card_only_for_new_users;
                            break;
                    }

                    String msgText = getResources().getString(resId);
                    Dialog dialog = DialogUtils.createTextDialog(FillRechargeNumberActivity.this, new DialogUtils.DialogCallback() {
                        @Override
                        public void onInitDialog(Dialog dialog, ViewGroup layout) {

                        }

                        @Override
                        public boolean onOkClick(View v) {
                            // Only code 617 closes the activity when OK is pressed; the OK
                            // callback returns true every time, while cancel and neutral return
                            // false.
                            if (resultCode == 617)
                            finish();
                            return true;
                        }

                        @Override
                        public boolean onCancelClick(View v) {
                            return false;
                        }

                        @Override
                        public boolean onNeutralClick(View v) {
                            return false;
                        }
                    }, "提示", msgText);
                    // The dialog is shown only if DialogUtils returned one that is not already
                    // showing.
                    if (dialog != null && !dialog.isShowing())
                        dialog.show();


                    break;
                default:

                    break;

            }
        }

    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This mirrors the switch in the submit click, recording a different per-type event for
        // types 1 to 3 when the activity is destroyed; type 4 records none.
        switch (cardType) {
            case 1:
                ActionStatistics.getInstance(appContext).record("12040002");
                break;
            case 2:
                ActionStatistics.getInstance(appContext).record("12050002");
                break;
            case 3:
                ActionStatistics.getInstance(appContext).record("12060002");
                break;
        }
    }
}
