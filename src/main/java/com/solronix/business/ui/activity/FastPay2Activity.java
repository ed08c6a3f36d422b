/*
 * A bank-card verification form for a fast-pay top-up. It prefills the bank, card number, name, ID
 * number and phone from the shared preferences store, and it keeps the card and phone fields
 * spaced into digit groups as the user types. The submit button is enabled only while a bank has
 * been chosen and all four text fields are non-empty. On submit, the inputs may be saved, and an
 * AsyncTask sends an order request built from the inputs, the amount passed in the Intent and a
 * token from the stored registration. A 200 reply opens the next pay step with the same data.
 */
package com.solronix.business.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.HttpFastPayOrderGetDomain;
import com.solronix.business.domain.http.HttpFastPayOrderGetResult;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.c;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;

public class FastPay2Activity extends BaseActivity {
    private TextView amountText;
    private TextView bankText;
    private EditText cardNumEdit;
    private EditText nameEdit;
    private EditText identityCardEdit;
    private EditText phoneEdit;
    private LinearLayout saveLayout;
    private RadioButton saveInfoRadio;
    private RadioButton altRadio;
    private Button submitButton;

    /**
     * Opened by initPreferences and read in initViews, so onCreate must call initPreferences
     * first. The submit handler writes to it when the save option is checked.
     */
    private SharedPreferences preferences;
    /**
     * channelCode, accountType and accountAttr are filled by selectBankCode from the visible bank
     * name when a PayOrderTask is built, then read on the background thread in requestOrder and
     * passed on to the next activity.
     */
    private String channelCode;
    private String accountType;
    private String accountAttr;
    /**
     * Created on the first submit and reused on later submits, then dismissed in handleResult.
     */
    private ProgressDialog progressDialog;

    private ScrollView scrollView;
    /**
     * A final int with a constant initializer is a constant variable, which is what lets
     * ScrollHandler use it as a case label.
     */
    private final int scrollMessageWhat = 1;
    /**
     * Built at field initialization with the activity itself. It receives the delayed message
     * posted when the ID card field gains focus.
     */
    private ScrollHandler scrollHandler = new ScrollHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.init(this);
        }
        setChildContentView(R.layout.activity_fast_pay2);
        setDefaultHeadContentView();
        // Must run before initViews, which reads the saved values from preferences.
        initPreferences();
        //初始化标题栏
        initTitleBar();
        initViews();
    }

    private void initPreferences() {
        // The store is opened in private mode (0). Keys written by the submit handler are read
        // back here on the next launch.
        preferences = getSharedPreferences("19fuInfo",0);
    }

    private void initTitleBar() {
        TitleBarHelper helper = new TitleBarHelper(this);
        // The back button only finishes this activity, so no result is set and the caller sees the
        // default result.
        helper.setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title), null, (new View.OnClickListener() {
            public void onClick(View v) {
                FastPay2Activity.this.finish();
            }
        })).setContactNameClick(Integer.valueOf(0), null).setTitleInfoEnabled(false);
        helper.setTitle("验证银行卡信息");
    }

    private void initViews() {
        amountText = (TextView) findViewById(R.id.activity_fast_pay2_value);
        bankText = (TextView) findViewById(R.id.activity_fast_pay2_bank);
        cardNumEdit = (EditText) findViewById(R.id.activity_fast_pay2_card_num);
        nameEdit = (EditText) findViewById(R.id.activity_fast_pay2_name);
        identityCardEdit = (EditText) findViewById(R.id.activity_fast_pay2_identity_card_num);
        phoneEdit = (EditText) findViewById(R.id.activity_fast_pay2_phonenum);
        saveLayout = (LinearLayout) findViewById(R.id.activity_fast_pay2_save);
        saveInfoRadio = (RadioButton) findViewById(R.id.activity_fast_pay2_rb1);
        altRadio = (RadioButton) findViewById(R.id.activity_fast_pay2_rb2);
        submitButton = (Button) findViewById(R.id.activity_fast_pay2_btn);
        scrollView = (ScrollView) findViewById(R.id.activity_fast_pay2_sv);

        //填值
        amountText.setText(getIntent().getStringExtra("money"));
        // When nothing is saved, the placeholder text is shown. Every enable check compares
        // against that exact string to tell that no bank has been picked.
        bankText.setText(preferences.getString("bank","请选择支持的银行"));
        cardNumEdit.setText(preferences.getString("bankCardNum",""));
        nameEdit.setText(preferences.getString("name",""));
        identityCardEdit.setText(preferences.getString("identityCard",""));
        phoneEdit.setText(preferences.getString("phoneNum",""));
        // The same five-part rule is repeated in every text watcher and in onActivityResult: the
        // bank is not the placeholder and the card, name, ID and phone fields are all non-empty.
        if (!TextUtils.equals(bankText.getText(),"请选择支持的银行") && !TextUtils.isEmpty(cardNumEdit.getText()) && !TextUtils.isEmpty(nameEdit.getText()) && !TextUtils.isEmpty(identityCardEdit.getText()) && !TextUtils.isEmpty(phoneEdit.getText())) {
            submitButton.setEnabled(true);
            submitButton.setTextColor(getResources().getColor(R.color.white));
            // With a complete saved set, the save option row is hidden. It only appears again once
            // a bank is picked in onActivityResult.
            saveLayout.setVisibility(View.GONE);
        } else {
            submitButton.setEnabled(false);
            submitButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
            saveLayout.setVisibility(View.VISIBLE);
        }

        bankText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext,PickBankCardActivity.class);
                // The request code 0 is not checked in onActivityResult, which reacts to any
                // RESULT_OK.
                startActivityForResult(intent,0);
            }
        });

        cardNumEdit.addTextChangedListener(new TextWatcher() {
            // Calling setText inside onTextChanged fires onTextChanged again at once. The flag
            // makes that nested call return without reformatting, which would otherwise recurse
            // without end.
            private boolean skipChange = false;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (skipChange) {
                    skipChange = false;
                } else {
                    skipChange = true;
                    // The cursor is read before setText, so it reflects the user's edit on the
                    // unformatted text. It is then mapped onto the regrouped text below.
                    int selection = cardNumEdit.getSelectionStart();

                    String result= "";
                    // All spaces are stripped first, so regrouping always starts from bare digits.
                    // This holds whether the user typed, deleted or pasted text that already had
                    // spaces.
                    String str = s.toString().replaceAll(" ","");
                    int i = 0;
                    // The strict "<" keeps a space off the end. For example, "6222021234567" (13
                    // digits) gives "6222 ", "0212 ", "3456 " and then the tail "7", while exactly
                    // 8 digits give "1234 5678" with no trailing space.
                    while(i + 4 < str.length()){
                        result += str.substring(i,i+4)+" ";
                        i += 4;
                    }
                    result += str.substring(i,str.length());
                    // After this call, the spaces in the card text sit at positions 4, 9 and 14.
                    // The cursor cases below are keyed to those positions.
                    cardNumEdit.setText(result);

                    // start 变化开始的位置, before 被替换的字符数, count 新增的字符数
                    if (start == selection && selection <= result.length() ) {//删除操作
                        // A cursor that lands just past a separator (5, 10 or 15) is pulled back
                        // one place so it sits before the space. Otherwise, the next backspace
                        // would only hit the space, which regrouping puts back.
                        if (selection == 5) {
                            cardNumEdit.setSelection(4);
                        } else if (selection == 10) {
                            cardNumEdit.setSelection(9);
                        } else if (selection == 15) {
                            cardNumEdit.setSelection(14);
                        } else {
                            cardNumEdit.setSelection(selection);
                        }

                    } else if (selection < result.length() && selection > start && count > 0 && selection + count < result.length()) {//插入,或者粘贴
                        // At a group boundary, the cursor moves forward by the inserted length.
                        // Elsewhere it moves by count minus one.
                        if (selection == 5 || selection == 10 || selection == 15) {
                            cardNumEdit.setSelection(selection + count);
                        } else {
                            cardNumEdit.setSelection(selection - 1 + count);
                        }

                    } else {
                        // Any other case, including typing at the end of the field, puts the
                        // cursor at the end of the regrouped text.
                        cardNumEdit.setSelection(result.length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length tested here is the formatted text, spaces included, so only a truly
                // empty field counts as missing.
                if (s.length() > 0  && !TextUtils.isEmpty(nameEdit.getText()) && !TextUtils.isEmpty(phoneEdit.getText()) && !TextUtils.isEmpty(identityCardEdit.getText()) && !TextUtils.equals(bankText.getText(),"请选择支持的银行")) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });
        identityCardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0  && !TextUtils.isEmpty(nameEdit.getText()) && !TextUtils.isEmpty(phoneEdit.getText()) && !TextUtils.isEmpty(cardNumEdit.getText()) && !TextUtils.equals(bankText.getText(),"请选择支持的银行")) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && !TextUtils.isEmpty(cardNumEdit.getText()) && !TextUtils.isEmpty(phoneEdit.getText()) && !TextUtils.isEmpty(identityCardEdit.getText()) && !TextUtils.equals(bankText.getText(),"请选择支持的银行")) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {
            // Uses the same re-entry guard as the card watcher, because setText below also calls
            // back into onTextChanged.
            private boolean skipChange = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (skipChange) {
                    skipChange = false;
                } else {
                    skipChange = true;
                    int selection = phoneEdit.getSelectionStart();

                    String result= "";
                    String str = s.toString().replaceAll(" ","");
                    int i = 0;
                    // A phone number is grouped 3-4-4. For example, "13812345678" becomes "138
                    // 1234 5678", with spaces at 3 and 8. Three digits or fewer stay as they are,
                    // since the "<" test fails at length 3.
                    if (3 < str.length()){
                        result += str.substring(0,3)+" ";
                        i = 3;
                    }
                    while(i + 4 < str.length()){
                        result += str.substring(i,i+4)+" ";
                        i += 4;
                    }
                    result += str.substring(i,str.length());
                    phoneEdit.setText(result);

                    // start 变化开始的位置, before 被替换的字符数, count 新增的字符数
                    if (start == selection && selection <= result.length() ) {//删除操作
                        // On deletion, a cursor just past a separator (4 or 9) moves back one
                        // place, as in the card watcher.
                        if (selection == 4) {
                            phoneEdit.setSelection(3);
                        } else if (selection == 9) {
                            phoneEdit.setSelection(8);
                        } else {
                            phoneEdit.setSelection(selection);
                        }

                    } else if (selection < result.length() && selection > start && count > 0 && selection + count < result.length()) {//插入,或者粘贴
                        // On insertion or paste, the boundary values tested here are 3 and 9. At
                        // those values the cursor moves by count, and otherwise by count minus
                        // one.
                        if (selection == 3 || selection == 9) {
                            phoneEdit.setSelection(selection + count);
                        } else {
                            phoneEdit.setSelection(selection - 1 + count);
                        }

                    } else {
                        phoneEdit.setSelection(result.length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0  && !TextUtils.isEmpty(nameEdit.getText()) && !TextUtils.isEmpty(cardNumEdit.getText()) && !TextUtils.isEmpty(identityCardEdit.getText()) && !TextUtils.equals(bankText.getText(),"请选择支持的银行")) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When saving, the card and phone are stored with their display spaces. initViews
                // puts them straight back into the fields, and the watchers accept spaced input.
                if (saveInfoRadio.isChecked()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("bank", bankText.getText().toString());
                    editor.putString("bankCardNum", cardNumEdit.getText().toString());
                    editor.putString("name", nameEdit.getText().toString());
                    editor.putString("identityCard", identityCardEdit.getText().toString());
                    editor.putString("phoneNum", phoneEdit.getText().toString());
                    // commit writes synchronously, so the values are on disk before the request
                    // starts.
                    editor.commit();

                }
                // The dialog is non-cancelable (the last argument is false). It stays up until
                // handleResult dismisses it.
                if (progressDialog == null) {
                    progressDialog = DialogUtils.createProgressDialog(FastPay2Activity.this, null, "正在向服务器发起请求，请稍等", false);
                }
                progressDialog.show();
                // A new task is built on every click. Its constructor reads the views on the UI
                // thread before any background work starts. requestOrder does not use the single
                // empty-string argument.
                new PayOrderTask().execute(new String[]{""});
            }
        });

        identityCardEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Each time the ID card field gains focus, a message is queued for 500 ms
                    // later. The handler then scrolls the form to its bottom.
                    scrollHandler.sendEmptyMessageDelayed(scrollMessageWhat,500);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK is taken as a bank pick, and the "bank" extra replaces the bank label
        // text.
        if (resultCode == RESULT_OK) {
            bankText.setText(data.getStringExtra("bank"));
            //设置验证按钮颜色及是否可点击
            if (!TextUtils.equals(bankText.getText(),"请选择支持的银行") && !TextUtils.isEmpty(cardNumEdit.getText()) && !TextUtils.isEmpty(nameEdit.getText()) && !TextUtils.isEmpty(identityCardEdit.getText()) && !TextUtils.isEmpty(phoneEdit.getText())) {
                submitButton.setEnabled(true);
                submitButton.setTextColor(getResources().getColor(R.color.white));
            } else {
                submitButton.setEnabled(false);
                submitButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
            }
            // Once a bank is picked, the save option row is shown again, even if initViews hid it.
            saveLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A raw AsyncTask: the constructor captures the form on the UI thread, doInBackground runs
     * requestOrder off that thread, and onPostExecute hands the reply to handleResult back on the
     * UI thread.
     */
    private class PayOrderTask extends AsyncTask {
        String amount;
        String cardNumber;
        String phoneNumber;
        String accountName;
        String identityCard;
        String rechargeNumber;

        /**
         * Values are copied here rather than read in doInBackground, because views must be read on
         * the UI thread. The same copies are later put into the next activity's Intent.
         */
        private PayOrderTask() {
            amount = amountText.getText().toString();
            // The display spaces are removed for the request, so "6222 0212 3456 7" is sent as
            // "6222021234567". The phone number is handled the same way.
            cardNumber = cardNumEdit.getText().toString().replace(" ", "");
            phoneNumber = phoneEdit.getText().toString().replace(" ", "");
            accountName = nameEdit.getText().toString();
            identityCard = identityCardEdit.getText().toString();
            rechargeNumber = getIntent().getStringExtra("rechNumber");
            // This fills the activity's bank-code fields from the bank name shown now. A later
            // pick does not affect a task that has already been built.
            selectBankCode();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast to String[] works because submit always passes a String array.
            return requestOrder((String[]) params);
        }

        protected HttpFastPayOrderGetResult requestOrder(String... params) {
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            // Without stored registration info, no request is made. The null result makes
            // handleResult only dismiss the dialog, with no message and no navigation.
            if (registrationInfo == null) {
                return null;
            } else {
                // One timestamp is used both to build the token and as the time argument of the
                // request, so the two always match.
                long time = System.currentTimeMillis();
                String token = registrationInfo.generateToken(time);
                // The amount is parsed exactly and shown with two decimals. For example, "100"
                // becomes "100.00" and "12.345" becomes "12.34", because DecimalFormat rounds
                // half-even by default. Text that is not a number makes the BigDecimal constructor
                // throw a NumberFormatException.
                String order_amt = (new DecimalFormat("0.00")).format(new BigDecimal(amount));
                HttpFastPayOrderGetDomain fastPayOrderGetDomain = new HttpFastPayOrderGetDomain(token, order_amt, channelCode, cardNumber, phoneNumber, accountType, accountAttr, accountName, identityCard, rechargeNumber);
                // This network call runs on the background thread. The result is whatever HttpApi
                // returns, and handleResult also copes with a null.
                HttpFastPayOrderGetResult getResult = HttpApi.getFastPayOrder(fastPayOrderGetDomain,String.valueOf(time));
                return getResult;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((HttpFastPayOrderGetResult) result);
        }

        protected void handleResult(HttpFastPayOrderGetResult result) {
            // This calls AsyncTask's own onPostExecute, which does nothing by default. The work
            // below runs on the UI thread.
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                // An IllegalArgumentException from dismiss is swallowed, so a dialog whose window
                // has already gone does not crash the callback.
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
            }

            if (result != null) {
                // On 200, the next step receives the order id plus the raw inputs: the unspaced
                // card and phone numbers, and the amount as displayed rather than the two-decimal
                // form sent to the server.
                if (result.code == 200) {
                    String order_id = result.getOrder_id();
                    Intent intent = new Intent(appContext, FastPay3Activity.class);
                    intent.putExtra("orderId", order_id);
                    intent.putExtra("phone", phoneNumber);
                    intent.putExtra("money", amount);
                    intent.putExtra("bankCard", cardNumber);
                    intent.putExtra("idCard", identityCard);
                    intent.putExtra("name", accountName);
                    intent.putExtra("pc_id", channelCode);
                    intent.putExtra("acct_type", accountType);
                    intent.putExtra("acct_attr", accountAttr);
                    intent.putExtra("recharge_num", rechargeNumber);
                    startActivity(intent);
                } else if (result.code == 401) {
                    (new ReLoginTask(appContext)).execute(new String[]{""});
                    // A 401 starts a ReLoginTask and also shows the message that ErrorMessages
                    // maps from the code and the server text. The form stays open.
                    c.a(appContext, ErrorMessages.getInstance().getMessage(Integer.valueOf(result.code), result.msg), SuperToast.a_2.f, 5000).a();
                } else if (result.code == 10003) {
                    // A 10003 shows the mapped message, then finishes with RESULT_OK, so the
                    // calling screen gets a result and this form closes.
                    c.a(appContext, ErrorMessages.getInstance().getMessage(Integer.valueOf(result.code), result.msg), SuperToast.a_2.f, 5000).a();
                    FastPay2Activity.this.setResult(RESULT_OK);
                    FastPay2Activity.this.finish();
                } else {
                    c.a(appContext, ErrorMessages.getInstance().getMessage(Integer.valueOf(result.code), result.msg), SuperToast.a_2.f, 5000).a();
                }
            }

        }
    }

    /**
     * Maps the displayed bank name to a channel code. Every listed bank sets the account attribute
     * PRIVATE and the type DEBITCARD. A name that matches no branch leaves all three fields as
     * they were, which is null if no earlier submit set them.
     */
    private void selectBankCode() {
        String bank = bankText.getText().toString();
        // Matching needs the exact name text, so the names returned by the picker must match these
        // strings character for character.
        if (TextUtils.equals(bank, "北京银行")) {
            channelCode = "BOB";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "中国农业银行")) {
            channelCode = "ABC";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "中国交通银行")) {
            channelCode = "COMM";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "浦东发展银行")) {
            channelCode = "SPDB";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "华夏银行")) {
            channelCode = "HXB";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "兴业银行")) {
            channelCode = "CIB";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "中国光大银行")) {
            channelCode = "CEB";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "中国银行")) {
            channelCode = "BOC";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "北京农商银行")) {
            channelCode = "BJCB";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "中国邮政储蓄银行")) {
            channelCode = "POSTGC";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "中国建设银行")) {
            channelCode = "CCB";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "中国工商银行")) {
            channelCode = "ICBC";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "中信银行")) {
            channelCode = "CITIC";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "招商银行")) {
            channelCode = "CMB";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "上海银行")) {
            channelCode = "BOS";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        } else if (TextUtils.equals(bank, "平安银行")) {
            channelCode = "PAB";
            accountAttr = "PRIVATE";
            accountType = "DEBITCARD";
        }
    }

    /**
     * A Handler on the main looper. It keeps a weak reference to the activity and, for
     * scrollMessageWhat, scrolls the form view.
     */
    private class ScrollHandler extends Handler {
        private WeakReference<FastPay2Activity> activity;

        public ScrollHandler(FastPay2Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A message that arrives after the activity has been collected finds a null reference
            // and is ignored.
            FastPay2Activity fastPay2Activity = activity.get();
            if (fastPay2Activity != null) {
                switch (msg.what) {
                    case scrollMessageWhat :
                        // getBottom is the ScrollView's bottom edge in its parent. ScrollView
                        // clamps scrollTo to its scroll range, so this ends at or near the bottom
                        // of the content.
                        FastPay2Activity.this.scrollView.scrollTo(0,FastPay2Activity.this.scrollView.getBottom());
                        break;
                    default:

                        break;
                }
            }
        }
    }
}
