/*
 * Collects a phone number and a top-up amount, checks them, and passes both to
 * RechargePayActivity. onCreate inflates the layout, then builds the title bar, wires views and
 * listeners, and loads registration data, in that order. Preset amount tiles write into the amount
 * field, and that field's text watcher then sets the tile highlight and whether the next-step
 * button is enabled. A Handler shows toasts and runs delayed scroll-and-focus requests. When the
 * payment screen returns RESULT_OK for request 1, this screen closes too.
 */
package com.solronix.business.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.text.PhoneNumberFormatter;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.AgencyRechargeWeb;

public class RechargeFeeActivity extends BaseActivity implements View.OnClickListener{

    private String tag;

    /**
     * Assigned in initData, which onCreate calls last. The handler's toast case reads it, so it
     * has to be set before any what=1 message arrives; messages are sent only from user-input
     * listeners, so by then it is.
     */
    private Context applicationContext;

    private TitleBarHelper titleBar;
    private EditText phoneNumberEdit;
    private EditText amountEdit;
    private ScrollView contentScrollView;

    private RelativeLayout amount30Layout;
    private RelativeLayout amount50Layout;
    private RelativeLayout amount100Layout;
    private RelativeLayout amount200Layout;
    private RelativeLayout amount300Layout;
    private RelativeLayout amount500Layout;
    private Button nextStepButton;

    private AppVersionStore userInfoManager;
    /**
     * Loaded in initData. If it is null or has an empty user id, the activity finishes.
     */
    private RegistrationInfo registrationInfo;

    /**
     * Created on the thread that constructs the activity, so messages are handled there. what=1
     * shows msg.obj as a short toast, skipped when the string is empty. what=2 scrolls the form to
     * the bottom and focuses the amount field; senders post it 400 ms late so it runs after the
     * current touch or editor event has been handled.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {
            case 1:
                String message = (String)msg.obj;
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
                }
              break;
            case 2:
                contentScrollView.fullScroll(ScrollView.FOCUS_DOWN);//滚动到底部
                amountEdit.requestFocus();//请求焦点
                break;
            }
        }
    };

    public RechargeFeeActivity() {
        tag="TopUpActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.recharge_fee_activity);
        setDefaultHeadContentView();

        // initViews must come after setChildContentView, because its findViewById calls need the
        // inflated layout. initData runs last and may call finish(), but the views are already
        // wired by then.
        initTitleBar();
        initViews();
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the request code the next-step button uses to start RechargePayActivity. Any other
        // request or result leaves the form open for editing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Finds the form views, sends every tile and the next-step button to onClick, and attaches the
     * listeners for keyboard hiding, phone formatting, amount checking and focus moves.
     */
    private void initViews() {
        phoneNumberEdit = (EditText) findViewById(R.id.et_phone_number);
        amountEdit = (EditText) findViewById(R.id.et_recharge_amount);
        contentScrollView = (ScrollView) findViewById(R.id.sv_content);
        amount30Layout = (RelativeLayout) findViewById(R.id.rl_30);
        amount50Layout = (RelativeLayout) findViewById(R.id.rl_50);
        amount100Layout = (RelativeLayout) findViewById(R.id.rl_100);
        amount200Layout = (RelativeLayout) findViewById(R.id.rl_200);
        amount300Layout = (RelativeLayout) findViewById(R.id.rl_300);
        amount500Layout = (RelativeLayout) findViewById(R.id.rl_500);
        nextStepButton = (Button) findViewById(R.id.btn_next_step);

        amount30Layout.setOnClickListener(this);
        amount50Layout.setOnClickListener(this);
        amount100Layout.setOnClickListener(this);
        amount200Layout.setOnClickListener(this);
        amount300Layout.setOnClickListener(this);
        amount500Layout.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);

        // The button starts disabled. Only the two text watchers enable it, once both fields have
        // content.
        nextStepButton.setEnabled(false);
        // A drag on the scroll view hides the soft keyboard. Returning false lets the ScrollView
        // still handle the touch and scroll.
        contentScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_MOVE) {// (隐藏键盘)
                    InputMethodManager im = (InputMethodManager) view.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im.isActive()) {
                        im.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                    return false;
                }
                return false;
            }
        });
        // skipNext alternates between calls. A call that formats sets it, so the next callback
        // passes through unformatted; that next callback may be one raised by a change the
        // formatter makes to this field.
        phoneNumberEdit.addTextChangedListener(new TextWatcher() {
            private boolean skipNext;

            @Override
            public void onTextChanged(CharSequence charSequence, int cursorStart, int offsetCount, int inputCount) {
                if (skipNext) {
                    skipNext = false;
                } else {
                    skipNext = true;
                    PhoneNumberFormatter.format(phoneNumberEdit, charSequence, cursorStart, inputCount);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int cursorStart, int offsetCount, int inputCount) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Here any phone text together with a non-empty amount enables the button. The
                // amount watcher uses its own rule, phone length above 1.
                if((editable.length() > 0 && !TextUtils.isEmpty(amountEdit.getText()))){
                    nextStepButton.setEnabled(true);
                    nextStepButton.setTextColor(getResources().getColor(R.color.white));
                }else{
                    nextStepButton.setEnabled(false);
                    nextStepButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });
        phoneNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean status = false;

                // On the keyboard's Next action this posts the delayed what=2 message and returns
                // true. Returning true consumes the action, so the handler moves focus to the
                // amount field instead of the default focus search.
                if(i == EditorInfo.IME_ACTION_NEXT){
                    Message message = new Message();
                    message.what=2;
                    handler.sendMessageDelayed(message, 400);//延迟后滚动到底部并让金额输入框获取焦点
                    status = true;
                }

                return status;
            }
        });

        amountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean status = false;

                // On Done the keyboard is hidden and, if the button is enabled, performClick runs
                // onClick's next-step branch. The action is consumed either way.
                if(i == EditorInfo.IME_ACTION_DONE){
                    InputMethodManager im = (InputMethodManager) textView.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im.isActive()) {
                        im.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
                    }
                    if(nextStepButton.isEnabled()){
                        nextStepButton.performClick();
                        nextStepButton.setTextColor(getResources().getColor(R.color.white));
                    }
                    status = true;
                }

                return status;
            }
        });

        amountEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // On press, the same delayed scroll and focus message is posted. Returning false
                // lets the EditText still handle the touch for focus and cursor placement.
                if (action == MotionEvent.ACTION_DOWN) {
                    Message message = new Message();
                    message.what=2;
                    handler.sendMessageDelayed(message, 400);//延迟后滚动到底部并获取焦点
                }

                return false;
            }
        });
        // Checks the amount after every edit and sets the tile highlight and the button state from
        // it.
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0){
                    // Parsing assumes the field holds only digits within int range; any other text
                    // makes Integer.valueOf throw NumberFormatException. Accepted amounts run from
                    // 1 to 1000 inclusive.
                    int fee = Integer.valueOf(editable.toString());
                    // Example: "1200" gives 1200 > 1000, so a toast is posted, every tile gets its
                    // _f drawable and the button is disabled.
                    if(fee > 1000){
                        Message message = new Message();
                        message.obj = "金额超过1000元，请输入小于1000元的金额";
                        message.what=1;
                        handler.sendMessage(message);

                        amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                        amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                        amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                        amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                        amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                        amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                        nextStepButton.setEnabled(false);
                        nextStepButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                    } else if(fee  < 1){
                        Message message = new Message();
                        message.obj = "无效金额，请输入大于0元的金额";
                        message.what=1;
                        handler.sendMessage(message);

                        amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                        amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                        amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                        amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                        amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                        amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                        nextStepButton.setEnabled(false);
                        nextStepButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                    }else{
                        // An exact preset value gives its tile the _s drawable and every other
                        // tile _f. Example: "100" matches case 100. Any other in-range value, such
                        // as "120", falls to default and leaves every tile at _f.
                        switch (fee){
                        case 30:
                            amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_s);
                            amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                            amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                            amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                            amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                            amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                          break;
                        case 50:
                            amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                            amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_s);
                            amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                            amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                            amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                            amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                            break;
                        case 100:
                            amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                            amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                            amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_s);
                            amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                            amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                            amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                            break;
                        case 200:
                            amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                            amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                            amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                            amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_s);
                            amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                            amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                            break;
                        case 300:
                            amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                            amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                            amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                            amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                            amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_s);
                            amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                            break;
                        case 500:
                            amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                            amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                            amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                            amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                            amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                            amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_s);
                            break;
                        default:
                            amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                            amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                            amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                            amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                            amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                            amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                            break;
                        }

                        // The amount is known to be non-empty here. Phone length counts any
                        // formatting spaces, so "1 2" has length 3 and passes.
                        if((!TextUtils.isEmpty(amountEdit.getText())) && (phoneNumberEdit.length() > 1)){
                            nextStepButton.setEnabled(true);
                            nextStepButton.setTextColor(getResources().getColor(R.color.white));
                        }else{
                            nextStepButton.setEnabled(false);
                            nextStepButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                        }
                    }
                }else{
                    // Clearing the amount field always disables the button.
                    nextStepButton.setEnabled(false);
                    nextStepButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });
    }

    /**
     * finish() does not stop the rest of onCreate; it only asks for the activity to close after it
     * returns.
     */
    private void initData() {
        applicationContext = getApplicationContext();
      userInfoManager = AppVersionStore.getInstance(this.applicationContext);

      this.registrationInfo = RegistrationStore.getInfo(applicationContext);
      // 注册信息缺失时关闭页面
      if (this.registrationInfo == null || TextUtils.isEmpty(this.registrationInfo.getUserId())) {
          finish();
      }
    }

    /**
     * The back button closes the screen, and the contact-name slot gets a click handler that does
     * nothing. The "充值明细" title action opens AgencyRechargeWeb with a server URL for the recharge
     * page, passed under "url", and type 4.
     */
    private void initTitleBar() {
        this.titleBar = new TitleBarHelper(this);
        this.titleBar.setBackButton(R.drawable.cceim_ic_return_title,
                null, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      RechargeFeeActivity.this.finish();
                  }
              }).setTitle(getString(R.string.recharge_one_title))
                .setContactNameClick(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setTitleInfo(0, "充值明细", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(appContext, AgencyRechargeWeb.class);
                        intent.putExtra("url", ServerEndpoints.buildUrl("/eas/index_recharge.html", 3, 1));
                        intent.putExtra("type", 4);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Tile taps fill the amount field. setText fires the amount watcher, which sets the same
     * highlight and also updates the button state, so the background calls here give the same
     * result. Example: tapping rl_50 sets "50", the watcher reaches case 50, and the button is
     * enabled if the phone field's length is above 1.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_30:
                amountEdit.setText("30");
                amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_s);
                amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                // setText leaves the cursor at the start, so it is moved to the end for further
                // typing.
                amountEdit.setSelection(amountEdit.getText().length());
                break;
            case R.id.rl_50:
                amountEdit.setText("50");
                amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_s);
                amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                amountEdit.setSelection(amountEdit.getText().length());
                break;
            case R.id.rl_100:
                amountEdit.setText("100");
                amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_s);
                amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                amountEdit.setSelection(amountEdit.getText().length());
                break;
            case R.id.rl_200:
                amountEdit.setText("200");
                amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_s);
                amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                amountEdit.setSelection(amountEdit.getText().length());
                break;
            case R.id.rl_300:
                amountEdit.setText("300");
                amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_s);
                amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_f);
                amountEdit.setSelection(amountEdit.getText().length());
                break;
            case R.id.rl_500:
                amountEdit.setText("500");
                amount30Layout.setBackgroundResource(R.drawable.topup_btn_30_amount_f);
                amount50Layout.setBackgroundResource(R.drawable.topup_btn_50_amount_f);
                amount100Layout.setBackgroundResource(R.drawable.topup_btn_100_amount_f);
                amount200Layout.setBackgroundResource(R.drawable.topup_btn_200_amount_f);
                amount300Layout.setBackgroundResource(R.drawable.topup_btn_300_amount_f);
                amount500Layout.setBackgroundResource(R.drawable.topup_btn_500_amount_s);
                amountEdit.setSelection(amountEdit.getText().length());
                break;
            case R.id.btn_next_step:
                // The usage event is recorded on every tap, before the phone check.
                ActionStatistics.getInstance(appContext).record("12010001");
                // Spaces are stripped before counting, and only a lower bound of 11 is checked.
                // Example: "123 4567 8901" becomes "12345678901", which has length 11 and passes.
                if(phoneNumberEdit.getText().toString().replaceAll(" ", "").length() < 11){
                    Toast.makeText(this, "手机号码长度不足11位，请检查重新输入！",Toast.LENGTH_LONG).show();
                }else{
                    Intent intent = new Intent(getApplicationContext(), RechargePayActivity.class);
                    // The space-free phone number and the raw amount text are passed on. Request
                    // code 1 ties the result to onActivityResult, which closes this screen on
                    // success.
                    intent.putExtra("phoneNum", phoneNumberEdit.getText().toString().replaceAll(" ", ""));
                    intent.putExtra("fee", amountEdit.getText().toString());
                    startActivityForResult(intent, 1);
                }
                break;
        }
    }
}
