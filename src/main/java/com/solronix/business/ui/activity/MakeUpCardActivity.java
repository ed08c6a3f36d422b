/*
 * Collects a phone number, service password, new card number, card type, reason and optional
 * description, then submits a card make-up or change request in two network steps. Tapping commit
 * runs CheckPhoneTask, which checks the phone number and the MD5 of the password. On success it
 * posts a message to messageHandler, which builds a SubmitMakeUpCardTask from the form and the
 * returned transaction id. The text watchers, the radio-group listeners and the
 * typeChosen/reasonChosen flags jointly decide whether the commit button and the title-bar reset
 * action are enabled. Back navigation asks for confirmation whenever anything has been entered.
 */
package com.solronix.business.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.HttpCheckPhoneNumAndPwdDomain;
import com.solronix.business.domain.http.HttpMakeUpCardDomain;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.text.PhoneNumberFormatter;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;
import com.solronix.business.zxing.activity.CaptureActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own click listener for the scan icon and the commit button; onClick
 * dispatches on the view id.
 */
public class MakeUpCardActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneNum;
    private EditText servicePwd;
    private EditText newCardNum;
    private EditText description;

    private ImageView scanCodeIcon;

    private RadioButton makeUpRadio;
    private RadioButton changeRadio;
    private RadioButton reason1Radio;
    private RadioButton reason2Radio;

    private RadioGroup reasonGroup;
    private RadioGroup cardTypeGroup;

    private Button commitButton;

    /**
     * These are set by the radio-group listeners and cleared only in clearForm; together with the
     * three text fields they gate the commit button.
     */
    private boolean typeChosen = false;
    private boolean reasonChosen = false;

    /**
     * Created lazily on the first valid commit and reused afterwards; whichever task finishes
     * dismisses it.
     */
    private ProgressDialog progressDialog;

    private TitleBarHelper titleBar;

    /**
     * Receives messages posted by CheckPhoneTask on the main thread. what 4098 carries a
     * successful check result and 8194 carries a failed one, both as the
     * HttpCheckPhoneNumAndPwdDomain in msg.obj.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Second step: read the form again and send the make-up request, using the
                // transaction id returned by the phone/password check.
                case 4098:
                    // Spaces inserted by the card-number watcher are stripped, so "12345 67890
                    // 12345 6789" is sent as 19 digits.
                    String newCardNumStr = newCardNum.getText().toString().replaceAll(" ", "");
                    String descriptionStr = description.getText().toString();
                    // Both codes default to "1", which is kept when neither radio button in a
                    // group is checked.
                    String reasonCode = "1";
                    String cardTypeCode = "1";
                    // reasonCode is taken from the makeUp/change buttons, and cardTypeCode from
                    // the reason1/reason2 buttons, as the code is written.
                    if (changeRadio.isChecked()) {
                        reasonCode = "2";
                    } else if (makeUpRadio.isChecked()) {
                        reasonCode = "1";
                    }
                    if (reason1Radio.isChecked()) {
                        cardTypeCode = "1";
                    } else if (reason2Radio.isChecked()) {
                        cardTypeCode = "2";
                    }
                    // The token is derived from the stored registration info and the same
                    // timestamp that is sent as the last argument, so the two must come from one
                    // currentTimeMillis call.
                    RegistrationInfo info = RegistrationStore.getInfo(appContext);
                    HttpCheckPhoneNumAndPwdDomain domain = (HttpCheckPhoneNumAndPwdDomain)msg.obj;
                    long curTime = System.currentTimeMillis();
                    // Without registration info the request still goes out, with an empty token
                    // instead of a generated one.
                    if (info == null) {
                        new SubmitMakeUpCardTask(
                                "",
                                newCardNumStr,
                                cardTypeCode,
                                reasonCode,
                                descriptionStr,
                                domain.getTransactionId(),
                                (curTime + "")
                        ).execute();
                    } else {
                        new SubmitMakeUpCardTask(
                                info.generateToken(curTime),
                                newCardNumStr,
                                cardTypeCode,
                                reasonCode,
                                descriptionStr,
                                domain.getTransactionId(),
                                (curTime + "")
                        ).execute();
                    }
                    break;
                // Result of a check that returned neither 200 nor 401. It shows a long toast and
                // finishes on code 200; otherwise it shows the message that ErrorMessages maps
                // from the code and server text.
                case 8194:
                    HttpCheckPhoneNumAndPwdDomain domain1 = (HttpCheckPhoneNumAndPwdDomain)msg.obj;
                    int code = domain1.getCode();
                    String message = domain1.getMsg();
                    if (code == 200) {
                        Toast.makeText(appContext, "过户申请已受理，请等待消息通知！", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(appContext,
                                ErrorMessages.getInstance().getMessage(code, message),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status-bar setup is applied only on KitKat (API 19) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.init(this);
        }
        // The content view must be set before initViews, because initViews looks up every field by
        // id.
        setChildContentView(R.layout.activity_make_up_card);
        setDefaultHeadContentView();
        setupTitleBar();
        initViews();
    }

    /**
     * Configures the back arrow, the title and the "reset" title-info action. The reset action
     * starts disabled and is later toggled by the field and radio listeners.
     */
    private void setupTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any typed text or radio choice counts as unsaved input, so leaving asks for
                // confirmation first; an untouched form closes at once. The description field is
                // not part of this check.
                if (phoneNum.length() > 0 ||
                        servicePwd.length() > 0 ||
                        newCardNum.length() > 0 ||
                        typeChosen ||
                        reasonChosen) {

                    DialogUtils.createCommonDialog(MakeUpCardActivity.this,
                            "提示",
                            "您确定要放弃本次补换卡操作？",
                            "我要放弃",
                            "我再想想",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            },
                            null
                    ).show();
                } else {
                    finish();
                }
            }
        }).setTitle(getString(R.string.ymeng_make_up_card_title)).setContactNameClick(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).setTitleInfo(
                0,
                getString(R.string.ymeng_open_card_title_reset),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset also asks for confirmation, and clearForm runs only when the user
                        // confirms.
                        DialogUtils.createCommonDialog(
                                MakeUpCardActivity.this,
                                "提示",
                                "您确定要清除所有填写信息？",
                                "我要清除",
                                "我再想想",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        clearForm();
                                    }
                                },
                                null
                        ).show();
                    }
                }
        ).setTitleInfoEnabled(false);
    }

    /**
     * Mirrors the title-bar back button so that the hardware back key gets the same discard
     * confirmation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (phoneNum.length() > 0 ||
                    servicePwd.length() > 0 ||
                    newCardNum.length() > 0 ||
                    typeChosen ||
                    reasonChosen) {

                DialogUtils.createCommonDialog(MakeUpCardActivity.this,
                        "提示",
                        "您确定要放弃本次补换卡操作？",
                        "我要放弃",
                        "我再想想",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        },
                        null
                ).show();
            } else {
                finish();
            }
            // Returning true consumes the back key, so the default handling does not finish the
            // activity behind the dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds the views and attaches listeners. Each listener re-checks that all three text fields
     * are non-empty and both radio groups are chosen before enabling commit, greying the button
     * text otherwise.
     */
    private void initViews() {
        phoneNum = (EditText) findViewById(R.id.et_make_up_card_phone_num);
        servicePwd = (EditText) findViewById(R.id.et_make_up_card_service_pwd);
        newCardNum = (EditText) findViewById(R.id.et_make_up_card_new_card_num);
        description = (EditText) findViewById(R.id.et_make_up_card_describe);
        scanCodeIcon = (ImageView) findViewById(R.id.iv_make_up_card_scan_code);
        makeUpRadio = (RadioButton) findViewById(R.id.rb_make_up_card_make_up);
        changeRadio = (RadioButton) findViewById(R.id.rb_make_up_card_change);
        reason1Radio = (RadioButton) findViewById(R.id.rb_make_up_card_reason1);
        reason2Radio = (RadioButton) findViewById(R.id.rb_make_up_card_reason2);
        commitButton = (Button) findViewById(R.id.btn_make_up_card_commit);
        reasonGroup = (RadioGroup) findViewById(R.id.rg_make_up_card_reason);
        cardTypeGroup = (RadioGroup) findViewById(R.id.rg_make_up_card_type);

        // Picking a reason marks reasonChosen, and commit is enabled only if the other fields and
        // the type are also filled.
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                reasonChosen = true;
                if (TextUtils.isEmpty(phoneNum.getText()) ||
                        TextUtils.isEmpty(servicePwd.getText()) ||
                        TextUtils.isEmpty(newCardNum.getText()) ||
                        !typeChosen) {
                    titleBar.setTitleInfoEnabled(false);
                    commitButton.setEnabled(false);
                    commitButton.setTextColor(Color.parseColor("#a2a2a2"));
                } else {
                    titleBar.setTitleInfoEnabled(true);
                    commitButton.setEnabled(true);
                    commitButton.setTextColor(getResources().getColor(R.color.white));
                }
                // reasonChosen was just set to true, so the reset action always ends up enabled
                // after a reason change.
                if (reasonChosen) {
                    titleBar.setTitleInfoEnabled(true);
                } else {
                    titleBar.setTitleInfoEnabled(false);
                }
            }
        });

        // Same gating as the reason group but checking reasonChosen; the reset action ends up
        // enabled because typeChosen was just set.
        cardTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                typeChosen = true;
                if (TextUtils.isEmpty(phoneNum.getText()) ||
                        TextUtils.isEmpty(servicePwd.getText()) ||
                        TextUtils.isEmpty(newCardNum.getText()) ||
                        !reasonChosen) {
                    commitButton.setEnabled(false);
                    commitButton.setTextColor(Color.parseColor("#a2a2a2"));
                } else {
                    commitButton.setEnabled(true);
                    commitButton.setTextColor(getResources().getColor(R.color.white));
                }
                if (typeChosen) {
                    titleBar.setTitleInfoEnabled(true);
                } else {
                    titleBar.setTitleInfoEnabled(false);
                }
            }
        });

        scanCodeIcon.setOnClickListener(this);
        commitButton.setOnClickListener(this);

        // Formats the phone number as it is typed and updates the commit and reset state.
        phoneNum.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry: the formatter may rewrite the field, which fires
            // onTextChanged again, and that nested call must be skipped.
            boolean isChanged = false;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The nested call clears the flag and returns, so the next real keystroke is
                // formatted again.
                if (isChanged) {
                    isChanged = false;
                    return;
                }
                isChanged = true;
                PhoneNumberFormatter.format(phoneNum, charSequence, i, i2);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Commit needs all three text fields non-empty plus both radio choices; an empty
                // phone field also disables the reset action.
                if (editable.length() > 0 &&
                        !TextUtils.isEmpty(servicePwd.getText()) &&
                        !TextUtils.isEmpty(newCardNum.getText()) &&
                        reasonChosen &&
                        typeChosen) {
                    commitButton.setEnabled(true);
                    commitButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    titleBar.setTitleInfoEnabled(false);
                    commitButton.setEnabled(false);
                    commitButton.setTextColor(Color.parseColor("#a2a2a2"));
                }
                // The reset action follows only whether this field has text, and this overrides
                // the disable in the branch above.
                if (editable.length() > 0) {
                    titleBar.setTitleInfoEnabled(true);
                } else {
                    titleBar.setTitleInfoEnabled(false);
                }
            }
        });

        // Groups the new card number into blocks of five digits separated by spaces and keeps the
        // cursor in a sensible place after the rewrite.
        newCardNum.addTextChangedListener(new TextWatcher() {
            boolean isChanged = false;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int count) {
                // The setText call below fires onTextChanged again; the flag makes that nested
                // call a no-op so the text is not reformatted in a loop.
                if (isChanged) {
                    isChanged = false;
                } else {
                    isChanged = true;
                    // The cursor position is captured before setText, because setText resets the
                    // selection.
                    int cursorPos = newCardNum.getSelectionStart();
                    String contents = charSequence.toString();
                    String newContents = "";
                    contents = contents.replaceAll(" ", "");
                    // split the card number into blocks of five digits
                    int i = 0;
                    // Strict "<" means a space is added only when more digits follow. For 10
                    // digits the text becomes "12345 67890" with no trailing space, and for 19
                    // digits it becomes "12345 67890 12345 6789", which is 22 characters.
                    while (i + 5 < contents.length()) {
                        newContents += contents.substring(i, i+5);
                        newContents += " ";
                        i += 5;
                    }
                    // Appends the final block of one to five digits (or nothing for empty input),
                    // so the substring never runs past the end.
                    newContents += contents.substring(i, contents.length());
                    newCardNum.setText(newContents);
                    // The edit began at the cursor. Positions 6, 12 and 18 lie just after the
                    // spaces at indexes 5, 11 and 17, so the cursor is moved back one to sit
                    // before the separator. Any other position is restored as it was.
                    if (start == cursorPos && cursorPos <= newContents.length()) {
                        if (cursorPos == 6) {
                            newCardNum.setSelection(5);
                        } else if (cursorPos == 12) {
                            newCardNum.setSelection(11);
                        } else if (cursorPos == 18) {
                            newCardNum.setSelection(17);
                        } else {
                            newCardNum.setSelection(cursorPos);
                        }
                    } else if (cursorPos < newContents.length() && cursorPos > start && count > 0 && cursorPos + count < newContents.length()) {
                        if (cursorPos == 6 || cursorPos == 12 || cursorPos == 18) {
                            newCardNum.setSelection(cursorPos + count);
                        } else {
                            newCardNum.setSelection(cursorPos - 1 + count);
                        }
                    } else {
                        // In all other cases, such as typing at the end or a pasted value, the
                        // cursor goes to the end of the formatted text.
                        newCardNum.setSelection(newContents.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same gate as the phone watcher; it sees the formatted text with spaces, which
                // only matters for emptiness here.
                if (editable.length() > 0 &&
                        !TextUtils.isEmpty(servicePwd.getText()) &&
                        !TextUtils.isEmpty(phoneNum.getText()) &&
                        reasonChosen &&
                        typeChosen) {
                    commitButton.setEnabled(true);
                    commitButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    commitButton.setEnabled(false);
                    commitButton.setTextColor(Color.parseColor("#a2a2a2"));
                }
                if (editable.length() > 0) {
                    titleBar.setTitleInfoEnabled(true);
                } else {
                    titleBar.setTitleInfoEnabled(false);
                }
            }
        });

        // The password gets no formatting and only drives the commit and reset state after each
        // change.
        servicePwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The password is the only field that must be non-empty here; the other four
                // conditions come from the phone and card fields and the two radio flags.
                if (editable.length() > 0
                        &&
                        !TextUtils.isEmpty(phoneNum.getText()) &&
                        !TextUtils.isEmpty(newCardNum.getText()) &&
                        reasonChosen &&
                        typeChosen) {
                    commitButton.setEnabled(true);
                    commitButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    commitButton.setEnabled(false);
                    commitButton.setTextColor(Color.parseColor("#a2a2a2"));
                }
                if (editable.length() > 0) {
                    titleBar.setTitleInfoEnabled(true);
                } else {
                    titleBar.setTitleInfoEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_make_up_card_scan_code:
                // Opens the barcode scanner; the request code must match the case in
                // onActivityResult.
                Intent intent = new Intent(this, CaptureActivity.class);
                startActivityForResult(intent, 65552);
                break;
            case R.id.btn_make_up_card_commit:
                // Lengths count the displayed text including spaces. 13 characters is checked
                // against the 11-digit prompt, and 22 characters is a 19-digit card number split
                // into four blocks as traced in the watcher.
                if (phoneNum.getText().length() < 13) {
                    Toast.makeText(appContext, "请输入11位手机号码", Toast.LENGTH_LONG).show();
                } else if (newCardNum.getText().length() < 22) {
                    Toast.makeText(appContext, "请输入19位新卡号", Toast.LENGTH_LONG).show();
                } else {
                    // Without stored registration info the tap does nothing: no dialog and no
                    // request.
                    RegistrationInfo info = RegistrationStore.getInfo(appContext);
                    if (info != null) {
                        String phoneNumStr = phoneNum.getText().toString().replaceAll(" ", "");
                        // The password is hashed with a fixed suffix appended, and the hex digest
                        // is lowercased before it is sent.
                        String pwd = servicePwd.getText().toString() + "ytcrm";
                        String pwdMd5 = RegistrationStore.md5(pwd);
                        // An empty hash stops the submit silently, without showing the progress
                        // dialog.
                        if (!TextUtils.isEmpty(pwdMd5)) {
                            pwdMd5 = pwdMd5.toLowerCase();
                            if (progressDialog == null) {
                                progressDialog = DialogUtils.createProgressDialog(this, null, "正在上传资料，请稍等...", false);
                            }
                            progressDialog.show();
                            // One timestamp feeds both the token and the request so that the two
                            // agree; "200" is passed as the businessType argument.
                            long curTime = System.currentTimeMillis();
                            new CheckPhoneTask(
                                    info.generateToken(curTime),
                                    pwdMd5,
                                    phoneNumStr,
                                    "200",
                                    curTime + ""
                            ).execute();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives the scanner result under the "result" extra; a missing intent, bundle or value is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 65552:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String cardNum = bundle.getString("result");
                        if (cardNum != null) {
                            // Only a 19-digit numeric string is accepted. Setting it fires the
                            // card watcher, which formats it into blocks, and the cursor is then
                            // placed at the end.
                            if (!cardNum.isEmpty() && isNumeric(cardNum) && cardNum.length() == 19) {
                                newCardNum.setText(cardNum);
                                // Set the cursor to the last position
                                newCardNum.setSelection(newCardNum.length());
                                newCardNum.requestFocusFromTouch();
                            } else {
                                SuperToastFactory.create(appContext, "请扫描正确的一维码！", SuperToast.a_2.f, 4000).show();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when every character is 0–9. Because the pattern uses "*", an empty string also
     * matches, which is why the caller checks isEmpty separately.
     */
    private boolean isNumeric(String string) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher matcher = pattern.matcher(string);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Empties every field and choice. Each setText fires the watchers, which may enable the reset
     * action, so it is disabled explicitly at the end.
     */
    private void clearForm() {
        servicePwd.setText("");
        newCardNum.setText("");
        description.setText("");
        phoneNum.setText("");
        phoneNum.requestFocus();

        // clearCheck notifies the group listeners, which set the flags back to true, so the flags
        // are reset only after clearing.
        reasonGroup.clearCheck();
        cardTypeGroup.clearCheck();
        reasonChosen = false;
        typeChosen = false;

        titleBar.setTitleInfoEnabled(false);
    }

    /**
     * First request: checks the phone number and password hash on a background thread, then routes
     * the outcome to messageHandler on the main thread.
     */
    private class CheckPhoneTask extends BaseAsyncTask<Void, Void, HttpCheckPhoneNumAndPwdDomain> {

        private String token;
        private String pwdHash;
        private String phoneNum;
        private String businessType;
        private String timestamp;

        public CheckPhoneTask(String token, String pwdHash, String phoneNum, String businessType, String timestamp) {
            this.token = token;
            this.pwdHash = pwdHash;
            this.phoneNum = phoneNum;
            this.businessType = businessType;
            this.timestamp = timestamp;
        }

        @Override
        protected HttpCheckPhoneNumAndPwdDomain doInBackground(Void... params) {
            return HttpApi.checkPhoneNumAndPasswordByBusiness(
                    token,
                    phoneNum,
                    pwdHash,
                    businessType,
                    timestamp
            );
        }

        /**
         * Dismisses the progress dialog, catching IllegalArgumentException if the dialog's window
         * is already gone. A null result does nothing further.
         */
        @Override
        protected void onPostExecute(HttpCheckPhoneNumAndPwdDomain httpCheckPhoneNumAndPwdDomain) {
            super.onPostExecute(httpCheckPhoneNumAndPwdDomain);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            if (httpCheckPhoneNumAndPwdDomain != null) {
                // On success the handler continues with SubmitMakeUpCardTask; the same domain
                // object carries the transaction id it needs.
                if (httpCheckPhoneNumAndPwdDomain.getCode() == 200) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 4098;
                    msg.obj = httpCheckPhoneNumAndPwdDomain;
                    messageHandler.sendMessage(msg);
                } else if (httpCheckPhoneNumAndPwdDomain.code == 401) {
                    new ReLoginTask(appContext).execute("");
                    Toast.makeText(appContext, httpCheckPhoneNumAndPwdDomain.msg, Toast.LENGTH_LONG).show();
                } else {
                    // Any other code goes to the handler's 8194 case for display.
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 8194;
                    msg.obj = httpCheckPhoneNumAndPwdDomain;
                    messageHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Second request: sends the make-up or change application built from the form fields and the
     * check's transaction id.
     */
    private class SubmitMakeUpCardTask extends BaseAsyncTask<Void, Void, HttpMakeUpCardDomain> {

        private String token;
        private String newCardNum;
        private String cardTypeCode;
        private String reasonCode;
        private String descriptionStr;
        private String transactionId;
        private String timestamp;

        public SubmitMakeUpCardTask(String token, String newCardNum, String cardTypeCode, String reasonCode, String descriptionStr, String transactionId, String timestamp) {
            this.token = token;
            this.newCardNum = newCardNum;
            this.cardTypeCode = cardTypeCode;
            this.reasonCode = reasonCode;
            this.descriptionStr = descriptionStr;
            this.transactionId = transactionId;
            this.timestamp = timestamp;
        }

        @Override
        protected HttpMakeUpCardDomain doInBackground(Void... params) {
            return HttpApi.makeUpCard(token, newCardNum, cardTypeCode, reasonCode, descriptionStr, transactionId, timestamp);
        }

        /**
         * Dismisses the progress dialog if it is still showing; CheckPhoneTask normally dismisses
         * it first. A null result shows nothing.
         */
        @Override
        protected void onPostExecute(final HttpMakeUpCardDomain httpMakeUpCardDomain) {
            super.onPostExecute(httpMakeUpCardDomain);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            if (httpMakeUpCardDomain != null) {
                if (httpMakeUpCardDomain.getCode() == 200) {
                    // Shows a result dialog built from the response; its button finishes the
                    // activity unless it is already finishing.
                    DialogUtils.createMakeUpCardDialog(
                            MakeUpCardActivity.this,
                            httpMakeUpCardDomain,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!isFinishing()) {
                                        finish();
                                    }
                                }
                            }
                    ).show();
                } else if (httpMakeUpCardDomain.code == 401) {
                    // 401 starts a re-login in the background and shows the server's message.
                    new ReLoginTask(appContext).execute("");
                    Toast.makeText(appContext, httpMakeUpCardDomain.msg, Toast.LENGTH_LONG).show();
                } else {
                    // Other codes show the text that ErrorMessages maps from the code and server
                    // message.
                    Toast.makeText(appContext,
                            ErrorMessages.getInstance().getMessage(httpMakeUpCardDomain.code, httpMakeUpCardDomain.msg),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
