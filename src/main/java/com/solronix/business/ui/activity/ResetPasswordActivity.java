/*
 * Collects a phone number for step one of a password reset and formats it as the user types. It
 * enables the next button once the text is long enough, then validates the number on click and
 * requests an SMS code in a background AsyncTask. The task maps the server result to a message
 * code and posts it to a Handler, which shows a toast or opens ResetPasswordActivity2 with userId
 * and mode. mode and type come from intent extras and choose the hint, the title and whether the
 * phone is prefilled. progressDialog is shared by the click handler and the task.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.DeviceInfo;
import com.solronix.business.domain.User;
import com.solronix.business.domain.http.HttpRandomCodeDomain;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.PhoneValidator;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.text.PhoneNumberFormatter;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.ui.base.BaseActivity;

/**
 * 重置密码的第一步 输入手机号 获取验证码界面
 */
public class ResetPasswordActivity extends BaseActivity {
    /**
     * Assigned by ButterKnife.bind in onCreate, so it cannot be read before that call.
     */
    @Bind(R.id.tv_hint)
    TextView tv_hint;

    private EditText phoneInput;
    private Button nextButton;
    protected String userId;
    private TitleBarHelper titleBar;
    /**
     * Value 1 switches the hint and title to the settlement-password wording and is forwarded to
     * the second step; 0 when the extra is absent.
     */
    private byte mode; //判断是重置密码还是重置结算密码
    /**
     * Value 1 shows the first-login hint, prefills the phone extra and force-enables the next
     * button.
     */
    private byte type;//判断是否是初次登陆进入
    private Context context;
    AppVersionStore dataManager;
    /**
     * Overwritten by the "phone" extra in initData, which yields null when that extra is absent.
     */
    private String phone = "";
    /**
     * Non-null only while a code request is pending; handleResult dismisses it and sets it back to
     * null.
     */
    protected ProgressDialog progressDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1111 is the request code used to start the second step, so a successful second step also
        // closes this screen.
        if (resultCode == RESULT_OK && requestCode == 1111) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before ButterKnife.bind, and initData must run before
        // initViews because initViews reads mode, type and phone.
        setChildContentView(R.layout.reset_activity);
        setDefaultHeadContentView();
        ButterKnife.bind(this);
        initData();
        initViews();
        initTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start onCreate and onResume both run, so the extras are read twice, and the
        // views keep what initViews set from the first read.
        initData();
    }

    private void initData() {
        context = getApplicationContext();
        titleBar = new TitleBarHelper(this);
        dataManager = AppVersionStore.getInstance(context);
        mode = getIntent().getByteExtra("mode", (byte) 0);
        type = getIntent().getByteExtra("type", (byte) 0);
        phone = getIntent().getStringExtra("phone");
    }

    private void initViews() {

        phoneInput = (EditText) findViewById(R.id.et_my_phone);
        if (mode == 1){
            phoneInput.setHint("请输入需要重置结算密码的手机号码");
        }
        phoneInput.addTextChangedListener(new TextWatcher() {
            // PhoneNumberFormatter edits the EditText, which re-enters onTextChanged; this flag
            // swallows exactly that one nested call.
            private boolean skipChange = false;// 是否跳过由格式化本身引起的这次变化

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (skipChange) {
                    skipChange = false;
                    return;
                }
                skipChange = true;
                PhoneNumberFormatter.format(phoneInput, s, start, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing*/ }

            @Override
            public void afterTextChanged(Editable s) {
                // The length includes any spaces the formatter inserted, which is also why the
                // click handler strips spaces before validating.
                if (s.length() > 12) {
                    // nextButton is assigned just below this watcher, before any setText that
                    // could trigger it.
                    nextButton.setTextColor(getResources().getColor(R.color.white));
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                    nextButton.setEnabled(false);
                }
            }
        });
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces from formatting are removed so that validation and the request see digits
                // only.
                userId = phoneInput.getText().toString().replaceAll(" ", "");
                if (!PhoneValidator.isPhoneNumber(userId)) {
                    Toast.makeText(context, R.string.regist_input_success_user, Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is created only when none exists, so a repeat tap during a
                    // request starts another task without showing a second dialog.
                    if (progressDialog == null) {
                        progressDialog = DialogUtils.createProgressDialog(ResetPasswordActivity.this, null, "正在获取验证码...", false);
                        progressDialog.show();
                    }
                    new RandomCodeTask().execute(userId);

                    User action = new User();
                    DeviceInfo info = YMengApp.getDeviceInfo();
                    action.setCityCode("-1");
                    action.setOsversion(info.osversion);
                    action.setNet(info.net);
                    action.setAppVersion(info.appVersionCode);
                    action.setPhoneType(info.phoneType);
                    action.setOsType(info.osType);
                    action.setUserId(userId);
                    ActionStatistics.getInstance(context).record("11040001");
                }
            }
        });
        // setText fires the watcher, which formats and sets the button state; the lines after it
        // then enable the button whatever the length.
        if (type == 1){
            tv_hint.setText("为了您的账户安全，初始密码不允许做业务操作，请重置密码。");
            phoneInput.setText(phone);
            nextButton.setTextColor(getResources().getColor(R.color.white));
            nextButton.setEnabled(true);
        }
    }

    /**
     * 初始化TitleBar
     */
    private void initTitleBar() {
        String title = "重置登录密码(1/2)";
        if (mode == 1){
            title = "重置结算密码(1/2)";
        }
        // Replaces the TitleBarHelper already created in initData.
        titleBar = new TitleBarHelper(this);
        titleBar
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // toggleSoftInput flips the keyboard state, and HIDE_NOT_ALWAYS hides it
                        // only if it was not shown explicitly.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        finish();
                    }
                }).setTitle(title).setContactNameClick(0,new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }


    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        finish();
    }

    /**
     * Created on the main thread, so messages posted from handleResult are handled on the UI
     * thread in a later loop pass.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Intent intent = null;
            switch (msg.what) {
                // Generic server error: the server message is shown only if it is non-empty.
                case 1:
                    HttpRandomCodeDomain d = ((HttpRandomCodeDomain) msg.obj);
                    if (!TextUtils.isEmpty(d.msg)) {
                        Toast.makeText(context, d.msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The success message's obj is not read here; userId and mode are taken from the
                // activity's fields.
                case 2:
                    // 验证成功后跳到第二步 输入验证码界面
                    intent = new Intent(context, ResetPasswordActivity2.class);
                    intent.putExtra("userId", userId);
                    intent.putExtra("mode", mode);
                    startActivityForResult(intent, 1111);
                    break;
                case 4:
                    Toast.makeText(context, "您的用户资料正在审核中，无法获取验证码，审核通过之后才可以获取验证码！", Toast.LENGTH_LONG)
                            .show();
                    break;
                // Code 907: the message is shown without the emptiness check used in case 1.
                case 6:
                    final HttpRandomCodeDomain d6 = ((HttpRandomCodeDomain) msg.obj);
                    Toast.makeText(context, d6.msg, Toast.LENGTH_SHORT).show();
                    break;
                // what 5 (code 905) and what 0 (the 401 path) both land here and show nothing.
                default:
                    break;
            }
        }
    };

    /**
     * Non-static inner class, so it reads the activity's progressDialog, handler and context
     * directly.
     */
    private final class RandomCodeTask extends AsyncTask<String, Void, HttpRandomCodeDomain> {
        @Override
        protected HttpRandomCodeDomain doInBackground(String... params) {
            return requestRandomCode(params);
        }

        @Override
        protected void onPostExecute(HttpRandomCodeDomain randomCodeDomain) {
            handleResult(randomCodeDomain);
        }

        protected HttpRandomCodeDomain requestRandomCode(String... params) {

            // params[0] is the space-stripped userId passed to execute.
            String number = params[0];
            // The current time in milliseconds is sent as a decimal string.
            long time = System.currentTimeMillis();
            HttpRandomCodeDomain d = null;
            // An empty number returns null, so handleResult only dismisses the dialog and posts
            // nothing.
            if (TextUtils.isEmpty(number)) {
                return null;
            }
            d = HttpApi.requestSmsCode(number, 2, time + "");
            return d;
        }

        protected void handleResult(HttpRandomCodeDomain random) {
            super.onPostExecute(random);
            if (null != progressDialog && progressDialog.isShowing()) {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, for example after the activity is gone.
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Clearing the field lets the next click create a fresh dialog.
                progressDialog = null;
            }
            HttpRandomCodeDomain d = random;
            if (d != null) {
                // obtainMessage returns a pooled Message bound to handler with what 0, so branches
                // that do not set what send a message that no case handles.
                Message msg = handler.obtainMessage();
                if (d.code != 200) {
                    if (d.code == 904) {
                        // 帐号审核中
                        msg.what = 4;
                        msg.obj = d;

                    } else if (d.code == 905) {
                        msg.what = 5;
                        msg.obj = d;

                    } else if (d.code == 907) {
                        msg.what = 6;
                        msg.obj = d;
                    } else if (d.code == 401) {
                        // 这个可能是session失效
                        new ReLoginTask(context).execute("");
                        Toast.makeText(context, d.msg, Toast.LENGTH_LONG).show();
                    } else {
                        msg.obj = d;
                        msg.what = 1;
                    }

                } else {
                    // Any code of 200 counts as success and moves to the second step.
                    msg.obj = "获取验证码成功";
                    msg.what = 2;
                }
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // context is set in initData during onCreate, so it is non-null here.
        ActionStatistics.getInstance(context).record("11040003");
    }
}
