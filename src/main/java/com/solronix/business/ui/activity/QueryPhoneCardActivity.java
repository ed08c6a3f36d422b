/*
 * Lets the user look up one SIM card record either by its 19-digit card number (typed or scanned
 * as a barcode) or by an 11-digit phone number. The radio buttons pick the mode and reset the
 * form, and a text watcher regroups the digits with spaces as they are typed. The query button
 * works as a toggle, with its label as the shared state: while it reads "查     询" it checks the
 * formatted length, strips the spaces and starts one of two background tasks; once it reads "重
 * 置" a press unlocks and clears the form. Each task signs its request with a registration token
 * and timestamp, then on the UI thread dismisses the shared progress dialog, locks the input and
 * fills the result fields, the no-data text or an error message.
 */
package com.solronix.business.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.QueryPhoneCardDomain;
import com.solronix.business.domain.http.HttpQueryPhoneCard;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.c;
import com.solronix.business.zxing.activity.CaptureActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 号卡查询页面
 */
public class QueryPhoneCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Most branches test only rbCard.isChecked(), so phone mode means any state where rbCard is
     * unchecked.
     */
    private RadioButton rbCard,rbPhone;

    private ImageView ivClear;
    private ImageView ivScan;

    private EditText etNumber;
    private Button btnQuery;

    private LinearLayout llResult;
    private TextView tvInputTitle;
    private TextView tvPrice;
    private TextView tvPar;
    private TextView tvDep;
    private TextView tvBelong;
    private TextView tvPhoneStatus;
    private TextView tvPhoneNum;
    private TextView tvCardStatus;
    private TextView tvCardNum;
    private TextView tvNoData;
    private ProgressDialog progressDialog;
    private InputMethodManager inputMethodManager;
    /**
     * Both hold the formatted text, spaces included, captured when the query button is pressed;
     * each is assigned only in its own mode's branch of onClick.
     */
    private String phoneNumber = "";
    private String cardNumber = "";

    /**
     * Used only to post scanRunnable on the main thread, with or without a delay; the shown code
     * sends it no messages.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * 65552 is the request code that onActivityResult matches to read the scanned value back.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            startActivityForResult(new Intent(QueryPhoneCardActivity.this,
                    CaptureActivity.class), 65552);
        }
    };

    /**
     * inputMethodManager is fetched before initViews, because the listeners attached there call
     * startScan and hideKeyboard, which both use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_query_phone_card);
        setDefaultHeadContentView();
        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        this.initTitleBar();
        this.initViews();
    }

    /**
     * The back button simply finishes the activity; the title is fixed text.
     */
    private void initTitleBar() {
        TitleBarHelper titleBarHelper = new TitleBarHelper(this);
        titleBarHelper
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QueryPhoneCardActivity.this.finish();
                    }
                })
                .setContactNameClick(0,null)
                .setTitle("号卡查询");

    }

    /**
     * Binds every view, then attaches the mode listener, the formatting watcher and the click
     * handlers, so no listener runs against an unbound field.
     */
    private void initViews(){
        this.rbCard = (RadioButton) this.findViewById(R.id.activity_query_phone_card_rb1);
        this.rbPhone = (RadioButton) this.findViewById(R.id.activity_query_phone_card_rb2);

        this.ivClear = (ImageView) this.findViewById(R.id.iv_activity_query_phone_card);
        this.ivScan = (ImageView) this.findViewById(R.id.activity_query_phone_card_scan);
        this.etNumber = (EditText) this.findViewById(R.id.et_activity_query_phone_card);
        this.btnQuery = (Button) this.findViewById(R.id.btn_activity_query_phone_card);
        this.llResult = (LinearLayout) this.findViewById(R.id.ll_activity_query_phone_card);
        this.tvCardNum = (TextView) this.findViewById(R.id.activity_query_phone_card_card);
        this.tvCardStatus = (TextView) this.findViewById(R.id.activity_query_phone_card_card_status);
        this.tvPhoneNum = (TextView) this.findViewById(R.id.activity_query_phone_card_phone);
        this.tvPhoneStatus = (TextView) this.findViewById(R.id.activity_query_phone_card_phone_status);
        this.tvBelong = (TextView) this.findViewById(R.id.activity_query_phone_card_belong);
        this.tvDep = (TextView) this.findViewById(R.id.activity_query_phone_card_dep);
        this.tvInputTitle = (TextView) this.findViewById(R.id.tv_activity_query_phone_card);
        this.tvNoData = (TextView) this.findViewById(R.id.activity_query_phone_card_no_data);
        this.tvPar = (TextView) this.findViewById(R.id.activity_query_phone_card_par);
        this.tvPrice = (TextView) this.findViewById(R.id.activity_query_phone_card_price);


        // Only rbCard has a listener; its else branch handles rbCard becoming unchecked, which is
        // how a switch to phone mode is picked up.
        this.rbCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    QueryPhoneCardActivity.this.etNumber.setText("");
                    // 22 is 19 digits plus the 3 spaces the watcher inserts in groups of five
                    // (5+1+5+1+5+1+4).
                    QueryPhoneCardActivity.this.etNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
                    QueryPhoneCardActivity.this.ivScan.setEnabled(true);
                    QueryPhoneCardActivity.this.rbCard.setTextColor(getResources().getColor(R.color.orange_text_color));
                    QueryPhoneCardActivity.this.rbPhone.setTextColor(getResources().getColor(R.color.default_text_color));
                    QueryPhoneCardActivity.this.ivScan.setVisibility(View.VISIBLE);
                    QueryPhoneCardActivity.this.tvInputTitle.setText(getResources().getString(R.string.ymeng_open_card_card_num_title));
                    QueryPhoneCardActivity.this.etNumber.setHint("请输入19位卡号或扫一扫");

                }else {
                    QueryPhoneCardActivity.this.etNumber.setText("");
                    // 13 is 11 digits plus the 2 spaces of the 3-4-4 grouping (3+1+4+1+4).
                    QueryPhoneCardActivity.this.etNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                    QueryPhoneCardActivity.this.rbCard.setTextColor(getResources().getColor(R.color.default_text_color));
                    QueryPhoneCardActivity.this.rbPhone.setTextColor(getResources().getColor(R.color.orange_text_color));
                    QueryPhoneCardActivity.this.ivScan.setVisibility(View.GONE);
                    QueryPhoneCardActivity.this.tvInputTitle.setText(getResources().getString(R.string.ymeng_open_card_phone_num_title));
                    QueryPhoneCardActivity.this.etNumber.setHint("请输入需要查询的电话号码");
                }
                // Both modes then share the same reset: input re-enabled (a finished query
                // disables it), results hidden, and the label set back to "查     询" so the next
                // press queries instead of resetting. The query button stays disabled until the
                // watcher sees text.
                QueryPhoneCardActivity.this.etNumber.setTextColor(getResources().getColor(R.color.default_text_color));
                QueryPhoneCardActivity.this.etNumber.setEnabled(true);
                QueryPhoneCardActivity.this.etNumber.setText("");

                QueryPhoneCardActivity.this.llResult.setVisibility(View.GONE);
                QueryPhoneCardActivity.this.btnQuery.setEnabled(false);
                QueryPhoneCardActivity.this.tvNoData.setVisibility(View.GONE);
                QueryPhoneCardActivity.this.btnQuery.setText("查     询");
            }
        });

        this.initInputWatcher();

        this.ivClear.setOnClickListener(this);
        this.ivScan.setOnClickListener(this);
        this.etNumber.setOnClickListener(this);
        this.btnQuery.setOnClickListener(this);
    }

    /**
     * Groups the typed digits with spaces (blocks of 5 for card numbers, 3-4-4 for phone numbers)
     * and keeps the cursor in place.
     */
    private void initInputWatcher() {
        // Runs on every edit, including its own setText calls, and also drives the clear icon and
        // enables the query button.
        etNumber.addTextChangedListener(new android.text.TextWatcher() {
            // set while the formatted text is written back, so that change is not formatted again
            boolean ignoreChange = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear icon shows only when there is text and the field has focus; this runs
                // before the ignoreChange check, so it also runs on the watcher's own rewrite.
                if (s.length() > 0 && QueryPhoneCardActivity.this.etNumber.hasFocus()) {

                    QueryPhoneCardActivity.this.ivClear.setVisibility(View.VISIBLE);
                } else {
                    QueryPhoneCardActivity.this.ivClear.setVisibility(View.GONE);
                }

                // setText below calls onTextChanged again before returning; this guard makes that
                // nested call return at once and clears the flag, which stops endless
                // reformatting.
                if (ignoreChange) {
                    ignoreChange = false;
                    return;
                }

                ignoreChange = true;

                // After an insertion of count characters the cursor sits at start + count; after a
                // pure deletion it equals start. The branches below tell the two apart this way.
                int selectionStart = etNumber.getSelectionStart();
                String value="";
                // Spaces are removed first, so the grouping is rebuilt from the bare digits
                // whatever was edited.
                String numbers = s.toString().replaceAll(" ","");

                if (QueryPhoneCardActivity.this.rbCard.isChecked()){
                    // The strict "i + 5 < length" test leaves the last group without a trailing
                    // space. "123456789012" becomes "12345 67890 12", and exactly ten digits give
                    // "12345 67890", not "12345 67890 ".
                    int i = 0;
                    for (; i + 5 < numbers.length(); i+=5) {
                        value+=numbers.substring(i, i+5)+" ";
                    }
                    value+=numbers.substring(i,numbers.length());

                    QueryPhoneCardActivity.this.etNumber.setText(value);
                    // Deletion case. Positions 6, 12 and 18 lie right after a separator, so the
                    // cursor steps back before the space. Deleting the '6' of "12345 67890" leaves
                    // start and cursor at 6; the text becomes "12345 7890" and the cursor goes to
                    // 5.
                    if (start == selectionStart && selectionStart<=value.length()) {
                        if (selectionStart == 6) {
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart-1);
                        } else if (selectionStart == 12) {
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart - 1);
                        } else if(selectionStart == 18){
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart - 1);
                        }else {
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart);
                        }
                    } else if (selectionStart < value.length() && selectionStart > start
                            && count > 0 && (selectionStart + count) < value.length()) {
                        if (selectionStart == 6
                                || selectionStart == 12
                                || selectionStart == 18) {
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart + count);
                        } else {
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart - 1 + count);
                        }
                    } else {
                        // Typing at the end, or any case the tests above miss, puts the cursor at
                        // the end of the regrouped text.
                        QueryPhoneCardActivity.this.etNumber.setSelection(value.length());
                    }
                }else {
                    // The first group has three digits, then groups of four, so "13812345678"
                    // becomes "138 1234 5678". With three digits or fewer no space is added at
                    // all.
                    int i = 0;
                    if (numbers.length()>3){
                        value+=numbers.substring(0, 3)+" ";
                        i = 3;
                    }
                    for (; i + 4 < numbers.length(); i+=4) {
                        value+=numbers.substring(i, i+4)+" ";
                    }
                    value+=numbers.substring(i,numbers.length());

                    QueryPhoneCardActivity.this.etNumber.setText(value);
                    // Same deletion rule as card mode, for positions 4 and 9, the ones right after
                    // the spaces at indexes 3 and 8.
                    if (start == selectionStart && selectionStart<=value.length()) {
                        if (selectionStart == 4) {
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart-1);
                        } else if (selectionStart == 9) {
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart - 1);
                        }else {
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart);
                        }
                    } else if (selectionStart < value.length() && selectionStart > start
                            && count > 0 && (selectionStart + count) < value.length()) {
                        if (selectionStart == 3
                                || selectionStart == 9) {
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart + count);
                        } else {
                            QueryPhoneCardActivity.this.etNumber.setSelection(selectionStart - 1 + count);
                        }
                    } else {
                        QueryPhoneCardActivity.this.etNumber.setSelection(value.length());
                    }
                }

                // The watcher only ever enables the button. It is disabled by the mode switch and
                // by the reset branches of onClick.
                if (s.length()>0){
                    QueryPhoneCardActivity.this.btnQuery.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * isActive() reports whether the input method is active for this app. If so, the keyboard is
     * hidden first and the scanner starts 400 ms later, giving it time to close; otherwise the
     * scanner is posted at once.
     */
    private void startScan(){
        boolean isOpen = this.inputMethodManager.isActive();
        if(isOpen){
            this.hideKeyboard();
            this.handler.postDelayed(this.scanRunnable,400L);
        } else {
            this.handler.post(this.scanRunnable);
        }
    }

    /**
     * A focused view is needed for its window token; with nothing focused the call does nothing.
     */
    private void hideKeyboard(){
        View view = this.getWindow().getCurrentFocus();
        if (view != null) {
            this.inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * matches() tests the whole string, and "[0-9]*" also matches the empty string. That is why
     * onActivityResult checks isEmpty() separately.
     */
    private boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){

            // Clearing the text runs the watcher, which hides the clear icon again since the
            // length is now 0.
            case R.id.iv_activity_query_phone_card:
                this.etNumber.setText("");
                break;

            case R.id.activity_query_phone_card_scan:
                this.startScan();
                break;

            case R.id.btn_activity_query_phone_card:
                // Read before any reset so the keyboard can be shown again on the focused view
                // afterwards.
                View view = this.getWindow().getCurrentFocus();

                 if (this.rbCard.isChecked()){
                     // The button label is the only record of whether a result is on screen. "重
                     // 置" means the input is locked, so this press unlocks and clears the form
                     // instead of querying.
                     if (TextUtils.equals("重     置", this.btnQuery.getText().toString())) {
                         this.etNumber.setEnabled(true);
                         this.etNumber.setText("");
                         this.ivScan.setEnabled(true);
                         this.llResult.setVisibility(View.GONE);
                         this.btnQuery.setEnabled(false);
                         this.tvNoData.setVisibility(View.GONE);
                         this.btnQuery.setText("查     询");
                         this.etNumber.setTextColor(getResources().getColor(R.color.default_text_color));
                         if (view != null) {
                             this.inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                         }
                         break;
                     }

                     // The length check counts the formatted text. 22 means 19 digits in 5-5-5-4
                     // groups, and any other non-zero length is rejected before a request is made.
                     this.cardNumber = this.etNumber.getText().toString();
                     if (this.cardNumber.length()==0){
                         Toast.makeText(this,"请输入19位卡号或扫一扫",Toast.LENGTH_LONG).show();
                         break;
                     }
                     else if (this.cardNumber.length()!=22){
                         Toast.makeText(this,"请输入正确的19位卡号",Toast.LENGTH_LONG).show();
                         break;
                     }

                     // The label changes to "重     置" before the request finishes, so whatever the
                     // outcome the user has to reset before querying again.
                     this.ivClear.setVisibility(View.GONE);
                     this.etNumber.setTextColor(getResources().getColor(R.color.home_text_hint_color));
                     this.btnQuery.setText("重     置");

                     // The dialog is created once on first use and then reused by every later
                     // query; both tasks dismiss this same instance.
                     if (this.progressDialog == null) {
                         this.progressDialog = DialogUtils.createProgressDialog(this, null, "正在向服务器发起请求，请稍等", false);
                     }
                     this.progressDialog.show();

                     if (this.rbCard.isChecked()){
                         // Spaces from the watcher are removed, so the task receives the bare 19
                         // digits.
                         new QueryPhoneCardActivity.CardQueryTask(this.cardNumber.replace(" ","")).execute();
                     }else {
                         new QueryPhoneCardActivity.PhoneQueryTask(this.phoneNumber.replace(" ","")).execute();
                     }
                     break;

                 }
                 else {
                     if (TextUtils.equals("重     置", this.btnQuery.getText().toString())) {
                         this.etNumber.setEnabled(true);
                         this.etNumber.setText("");
                         this.llResult.setVisibility(View.GONE);
                         this.btnQuery.setEnabled(false);
                         this.tvNoData.setVisibility(View.GONE);
                         this.btnQuery.setText("查     询");
                         this.etNumber.setTextColor(getResources().getColor(R.color.default_text_color));
                         if (view != null) {
                             this.inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                         }
                         break;
                     }

                     // 13 characters means 11 digits in 3-4-4 groups; the phone branch does not
                     // touch ivScan, which is hidden in this mode.
                     this.phoneNumber = this.etNumber.getText().toString();
                     if (this.phoneNumber.length()==0){
                         Toast.makeText(this,"请输入需要查询的电话号码",Toast.LENGTH_LONG).show();
                         break;
                     }
                     else if (this.phoneNumber.length()!=13){
                         Toast.makeText(this,"手机号格式错误",Toast.LENGTH_LONG).show();
                         break;
                     }

                     this.ivClear.setVisibility(View.GONE);
                     this.etNumber.setTextColor(getResources().getColor(R.color.home_text_hint_color));
                     this.btnQuery.setText("重     置");

                     if (this.progressDialog == null) {
                         this.progressDialog = DialogUtils.createProgressDialog(this, null, "正在向服务器发起请求，请稍等", false);
                     }
                     this.progressDialog.show();

                     if (this.rbCard.isChecked()){
                         new QueryPhoneCardActivity.CardQueryTask(this.cardNumber.replace(" ","")).execute();
                     }else {
                         // The phone number is likewise passed without its separator spaces.
                         new QueryPhoneCardActivity.PhoneQueryTask(this.phoneNumber.replace(" ","")).execute();
                     }
                     break;
                 }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only a value of exactly 19 digits is accepted. setText sends it through the watcher,
            // which regroups it into the 22-character form before the cursor is moved to the end.
            case 65552:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    String result = bundle.getString("result");
                    if (result != null) {
                        if (!result.isEmpty() && isNumeric(result) && result.length()==19) {
                            this.etNumber.setText(result);
                            this.etNumber.setSelection(this.etNumber.length());
                            this.etNumber.requestFocusFromTouch();
                        } else {
                            // Any other scanned content, including letters or a different length,
                            // gets the rejection message instead, and the field is left as it was.
                            c.a(this.appContext, "请扫描正确的一维码！", SuperToast.a_2.f, 5000).a();
                        }
                    }
                }
                break;
        }
    }


    /**
     * Runs the card-number lookup off the UI thread and updates the views in onPostExecute, which
     * runs on the UI thread.
     */
    private class CardQueryTask extends AsyncTask<String, Void, HttpQueryPhoneCard> {

        private String  cardNumber;

        /**
         * The number comes in through the constructor because execute() is called with no
         * arguments, so params is always empty.
         */
        public CardQueryTask(String cardNumber) {
            this.cardNumber= cardNumber;
        }

        @Override
        protected HttpQueryPhoneCard doInBackground(String... params) {
            return this.request(params);
        }

        @Override
        protected void onPostExecute(HttpQueryPhoneCard result) {
            this.handleResult(result);
        }

        /**
         * With no stored registration it returns null, and handleResult then only closes the
         * dialog and locks the input, with no message. The one timestamp both makes the token and
         * is sent as the time parameter, so the two always agree.
         */
        protected HttpQueryPhoneCard request(String... params) {
            RegistrationInfo info = RegistrationStore.getInfo(QueryPhoneCardActivity.this.appContext);
            if (info == null) {
                return null;
            }
            long ts = System.currentTimeMillis();
            String token = info.generateToken(ts);
            return HttpApi.queryCardByNum(cardNumber, token, ts + "");
        }

        /**
         * dismiss can throw IllegalArgumentException when the dialog's window is already detached,
         * for example after the activity has been torn down; that case is ignored.
         */
        protected void handleResult(HttpQueryPhoneCard result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }

            QueryPhoneCardActivity.this.hideKeyboard();
            // Input and scanning stay locked whatever the outcome, until the reset press
            // re-enables them.
            QueryPhoneCardActivity.this.etNumber.setEnabled(false);
            QueryPhoneCardActivity.this.ivScan.setEnabled(false);

            if (result != null) {
                // 200 fills the result panel. 401, the standard unauthorized status, starts
                // ReLoginTask and shows the text ErrorMessages maps for it. 6070 is shown as "card
                // not found" in the no-data view. Any other code shows its mapped message.
                if (result.code == 200) {
                    QueryPhoneCardActivity.this.llResult.setVisibility(View.VISIBLE);
                    QueryPhoneCardActivity.this.tvNoData.setVisibility(View.GONE);
                    showResult(result);
                }else if (result.code == 401) {
                    new ReLoginTask(appContext).execute("");
                    String errMsg = ErrorMessages.getInstance().getMessage(result.code, result.msg);
                    c.a(appContext,errMsg , SuperToast.a_2.f, 5000).a();
                } else if (result.code == 6070) {
                    QueryPhoneCardActivity.this.tvNoData.setVisibility(View.VISIBLE);
                    QueryPhoneCardActivity.this.llResult.setVisibility(View.GONE);
                    QueryPhoneCardActivity.this.tvNoData.setText("此卡号不存在，请确认卡号");
                } else {
                    String errMsg = ErrorMessages.getInstance().getMessage(result.code, result.msg);
                    c.a(appContext,errMsg , SuperToast.a_2.f, 5000).a();
                }
            }
        }
    }

    /**
     * Same flow as CardQueryTask but queries by phone number. It does not re-enable ivScan, since
     * scanning is hidden in phone mode.
     */
    private class PhoneQueryTask extends AsyncTask<String, Void, HttpQueryPhoneCard> {

        private String phoneNumber;

        public PhoneQueryTask(String phoneNumber) {
            this.phoneNumber= phoneNumber;

        }

        @Override
        protected HttpQueryPhoneCard doInBackground(String... params) {
            return this.request(params);
        }

        @Override
        protected void onPostExecute(HttpQueryPhoneCard result) {
            this.handleResult(result);
        }

        /**
         * Has the same null-on-missing-registration rule and shared timestamp as the card request,
         * but calls the phone endpoint.
         */
        protected HttpQueryPhoneCard request(String... params) {
            RegistrationInfo info = RegistrationStore.getInfo(QueryPhoneCardActivity.this.appContext);
            if (info == null) {
                return null;
            }
            long ts = System.currentTimeMillis();
            String token = info.generateToken(ts);
            return HttpApi.queryCardByPhone(phoneNumber, token, ts + "");
        }

        /**
         * Handles results like the card task; only the 6070 text differs, naming the phone number
         * instead.
         */
        protected void handleResult(HttpQueryPhoneCard result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }

            QueryPhoneCardActivity.this.hideKeyboard();
            QueryPhoneCardActivity.this.etNumber.setEnabled(false);
            QueryPhoneCardActivity.this.ivScan.setEnabled(false);

            if (result != null) {
                if (result.code == 200) {
                    QueryPhoneCardActivity.this.llResult.setVisibility(View.VISIBLE);
                    QueryPhoneCardActivity.this.tvNoData.setVisibility(View.GONE);
                    showResult(result);
                }else if (result.code == 401) {
                    new ReLoginTask(appContext).execute("");
                    String errMsg = ErrorMessages.getInstance().getMessage(result.code, result.msg);
                    c.a(appContext,errMsg , SuperToast.a_2.f, 5000).a();
                } else if (result.code == 6070) {
                    QueryPhoneCardActivity.this.tvNoData.setVisibility(View.VISIBLE);
                    QueryPhoneCardActivity.this.llResult.setVisibility(View.GONE);
                    QueryPhoneCardActivity.this.tvNoData.setText("此手机号不存在，请确认手机号");
                } else {
                    String errMsg = ErrorMessages.getInstance().getMessage(result.code, result.msg);
                    c.a(appContext,errMsg , SuperToast.a_2.f, 5000).a();
                }
            }
        }

    }

    /**
     * Every field falls back to "--" when its value is null. Regrouping happens only at the exact
     * lengths: a 19-character card "1234567890123456789" shows as "12345 67890 12345 6789", and an
     * 11-character phone shows as 3-4-4. Other lengths are shown as received.
     */
    private void showResult(HttpQueryPhoneCard result){
        QueryPhoneCardDomain data = result.getData();
        if (data != null) {
            String card = data.getCard_num();
            String phone = data.getPhone_num();
            if (card!=null){
                if (card.length()==19){
                    card = card.substring(0,5)+" "+card.substring(5,10)+" "+card.substring(10,15)+" "+card.substring(15);
                }
                this.tvCardNum.setText(card);
                String cardStatus = data.getCard_status();
                // A status is shown in parentheses after its number unless it is null or the
                // literal "--", in which case the status text is emptied.
                if (cardStatus != null && !TextUtils.equals("--", cardStatus)) {
                    this.tvCardStatus.setText("(" + cardStatus + ")");
                } else {
                    this.tvCardStatus.setText("");
                }
            }else {
                this.tvCardNum.setText("--");
            }
            if (phone!=null){
                if (phone.length()==11){
                    phone = phone.substring(0,3)+" "+phone.substring(3,7)+" "+phone.substring(7);
                }
                this.tvPhoneNum.setText(phone);
                String phoneStatus = data.getPhone_status();
                if (phoneStatus != null && !TextUtils.equals("--", phoneStatus)) {
                    this.tvPhoneStatus.setText("(" + phoneStatus + ")");
                } else {
                    this.tvPhoneStatus.setText("");
                }
            }else {
                this.tvPhoneNum.setText("--");
            }

            if (data.getBelong_to() != null) {
                this.tvBelong.setText(data.getBelong_to());
            } else {
                this.tvBelong.setText("--");
            }

            if (data.getDep() != null) {
                this.tvDep.setText(data.getDep());
            } else {
                this.tvDep.setText("--");
            }

            if (data.getPhonePar() != null) {
                // Face value and price get the "(元)" unit suffix even when missing, shown as
                // "--(元)".
                this.tvPar.setText(data.getPhonePar()+"(元)");
            } else {
                this.tvPar.setText("--(元)");
            }

            if (data.getPhonePrice() != null) {
                this.tvPrice.setText(data.getPhonePrice()+"(元)");
            } else {
                this.tvPrice.setText("--(元)");
            }

        } else {
            this.tvCardNum.setText("--");
            this.tvPhoneNum.setText("--");

            this.tvBelong.setText("--");
            this.tvDep.setText("--");

        }
    }


    /**
     * Hides the keyboard if a view still has focus as the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.hideKeyboard();
    }
}
