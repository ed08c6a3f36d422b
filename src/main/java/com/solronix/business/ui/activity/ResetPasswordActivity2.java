/*
 * Second step of resetting a password: the login password, or, when the intent's mode byte is 1,
 * the settlement password, for the user id passed in the intent. The user enters an SMS code and
 * the new password twice. The get-code button runs RequestCodeTask. The next button first checks
 * that both password fields match, then hashes the password and runs ResetPasswordTask. Both tasks
 * report back by posting a message code to the shared handler: 10 drives the one-second resend
 * countdown kept in countdown, 1 and 110 show error toasts, and 2 reports success, sets RESULT_OK
 * and closes the screen. The countdown starts as soon as the screen is created, so resending is
 * locked for the first 90 seconds.
 */
package com.solronix.business.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.User;
import com.solronix.business.domain.http.HttpPassWordResetDataDomain;
import com.solronix.business.domain.http.HttpRandomCodeDomain;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;

public class ResetPasswordActivity2 extends BaseActivity {

    private TitleBarHelper titleBar;
    private EditText verificationCodeEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    protected ProgressDialog progressDialog;
    private Button getCodeButton;
    private Button nextButton;
    private Context appContext;

    private String userId;
    /**
     * Read from the intent extra "mode" with a default of 0. A value of 1 selects the
     * settlement-password texts, and the value is sent to the server as its decimal string, so 1
     * becomes "1".
     */
    private byte mode;


    public User user = new User();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //加载视图
        setChildContentView(R.layout.reset_activity2);
//设置默认头布局
        setDefaultHeadContentView();
        initData();
        initViews();
        initTitleBar();
        // Starts the countdown at its initial 90 even though no code has been requested yet. Each
        // message 10 reschedules itself one second later until countdown reaches 0.
        handler.sendEmptyMessage(10);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the intent extras and rebuilds titleBar each time the screen returns to the
        // front, so userId and mode always follow the current intent.
        initData();

        // The button is disabled again on resume while the countdown runs. Only the countdown reaching 0 enables it.
        if (countdown > 0)
            getCodeButton.setEnabled(false);
    }

    private void initData() {
        appContext = getApplicationContext();
        titleBar = new TitleBarHelper(this);
        userId = getIntent().getStringExtra("userId");
        mode = getIntent().getByteExtra("mode", (byte) 0);
    }

    private void initViews() {
        verificationCodeEdit = (EditText) findViewById(R.id.et_Verification_code);
        newPasswordEdit = (EditText) findViewById(R.id.et_my_new_passwd1);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_my_new_passwd2);
        // This relies on initData having set mode before initViews runs, which is the order used
        // in onCreate.
        if (mode == 1) {
            newPasswordEdit.setHint("结算密码由6位数字组成");
            confirmPasswordEdit.setHint("请再次输入新结算密码");
        }
        getCodeButton = (Button) findViewById(R.id.btn_reset_get);
        getCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // userId is sent as the phone number for the code request. An empty id makes the
                // task return null, and then no toast or countdown follows.
                new RequestCodeTask().execute(new String[]{userId});
            }
        });


        nextButton = (Button) findViewById(R.id.btn_next2);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = verificationCodeEdit.getText().toString();
                String password = newPasswordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();
                new ResetPasswordTask().execute(new String[]{code, password, confirmPassword});
            }
        });


        // Each of the three watchers enables next only when all three fields are non-empty: white
        // text when enabled, gray otherwise. Each watcher tests its own Editable plus the other
        // two fields, so an edit in any field re-evaluates the whole rule.
        verificationCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && newPasswordEdit.getText().length() > 0 && confirmPasswordEdit.getText().length() > 0) {
                    nextButton.setEnabled(true);
                    nextButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    nextButton.setEnabled(false);
                    nextButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));

                }
            }
        });


        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && verificationCodeEdit.getText().length() > 0 && confirmPasswordEdit.getText().length() > 0) {
                    nextButton.setEnabled(true);
                    nextButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    nextButton.setEnabled(false);
                    nextButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));

                }
            }
        });

        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && verificationCodeEdit.getText().length() > 0 && newPasswordEdit.getText().length() > 0) {
                    nextButton.setEnabled(true);
                    nextButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    nextButton.setEnabled(false);
                    nextButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });

        // Pressing Done on the last field hides the keyboard and clicks next only if the
        // three-field rule has enabled it. Returning true consumes Done even when next stays
        // disabled, while other editor actions fall through.
        confirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //关闭软盘
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    if (nextButton.isEnabled()) {
                        nextButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is recorded before the match check, so attempts with mismatched
                // passwords are counted too.
                ActionStatistics.getInstance(appContext).record("11040002");
                String code = verificationCodeEdit.getText().toString();
                String password = newPasswordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();

                // TextUtils.equals compares the text contents. A mismatch only shows a toast
                // through handler case 1 and sends nothing to the server.
                if(!TextUtils.equals(password,confirmPassword)){
                    Message msg = new Message();
                    msg.obj = "新密码输入不一致";
                    msg.what = 1;
                    handler.sendMessage(msg);
                }else{
                    String proMsg;
                    if (mode == 1)
                        proMsg = "正在重置结算密码...";
                    else
                        proMsg = "正在重置登录密码...";
                    // The dialog is created once, with the text for the current mode, and then
                    // reused on later clicks. Either task's result callback dismisses it.
                    if (null == progressDialog)
                        progressDialog = DialogUtils.createProgressDialog(ResetPasswordActivity2.this, null, proMsg, false);
                    progressDialog.show();
                    // The new password goes to the server as its MD5 hash from RegistrationStore,
                    // not as typed.
                    String md5pwd = RegistrationStore.md5(password);
                    new ResetPasswordTask().execute(new String[]{code, md5pwd, confirmPassword});

                }

            }
        });
    }


    /**
     * The title shows step 2 of 2 for the chosen password type, and the back arrow finishes the
     * screen just as onBackPressed does.
     */
    private void initTitleBar() {
        String title;
        if (mode == 1) {
            title = "重置结算密码(2/2)";
        } else
            title = "重置登录密码(2/2)";
        titleBar = new TitleBarHelper(this);
        titleBar
                .setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title),
                        null,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                finish();

                            }
                        }).setTitle(title).setContactNameClick(Integer.valueOf(0), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });
    }


    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller receives the default RESULT_CANCELED
        // rather than the RESULT_OK sent after a successful reset.
        finish();
    }


    /**
     * Requests an SMS code on a background thread and hands the reply to onRequestCodeResult on
     * the UI thread.
     */
    private final class RequestCodeTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestCode((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            HttpRandomCodeDomain response = (HttpRandomCodeDomain) result;
            onRequestCodeResult(response);
        }


        protected HttpRandomCodeDomain requestCode(String... params) {
            String phoneWithCode = params[0];
            if (TextUtils.isEmpty(phoneWithCode)) {
                return null;
            }

            // The sign is the current time in milliseconds as a decimal string.
            String sign = System.currentTimeMillis() + "";
            return HttpApi.requestSmsCode(phoneWithCode, 2, sign);
        }

        protected void onRequestCodeResult(HttpRandomCodeDomain result) {
            super.onPostExecute(result);
            // Skips all UI work once the activity is finishing, since the reply can arrive after
            // the user has left.
            if (isFinishing())
                return;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // A null result posts nothing, so the user gets no toast and the button state is left
            // as it was.
            if (result != null) {
                Message msg = handler.obtainMessage();
                // A 401 reply starts ReLoginTask with an empty argument and shows the server text
                // as a long toast straight away.
                if (result.code == 401) {
                    new ReLoginTask(appContext).execute(new String[]{""});
                    Toast.makeText(appContext, result.msg, Toast.LENGTH_LONG).show();
                } else if (result.code != 200) {
                    msg.obj = result.msg;
                    msg.what = 1;

                } else {

                    // On success countdown restarts at 90 and message 10 starts a new one-second
                    // chain. The button is only clickable once countdown is 0, so the earlier
                    // chain has already stopped and two chains never run at once.
                    countdown = 90;
                    msg.what = 10;
                }
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Seconds left before a code can be requested again. onResume, the request callback and the
     * handler all share it, and all of them run on the UI thread.
     */
    private int countdown = 90;

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it runs
     * on the main thread. Codes: 10 is a countdown tick, 1 is an error toast with a default text,
     * 2 is success and closes the screen, 110 is a reset failure mapped through ErrorMessages.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    //用于倒计时器显示
                    if (countdown > 0) {
                        getCodeButton.setEnabled(false);
                        getCodeButton.setText(countdown + getString(R.string.regist_second));
                        getCodeButton.setTextColor(getResources().getColor(R.color.login_code_enable));
                        countdown--;
                        handler.sendEmptyMessageDelayed(10, 1000);
                    } else {
                        getCodeButton.setText(R.string.regist_send_again);
                        getCodeButton.setTextColor(getResources().getColor(R.color.white));
                        getCodeButton.setEnabled(true);
                    }
                    break;
                case 1:
                    String obj = (String) msg.obj;
                    if (TextUtils.isEmpty(obj)) {
                        obj = "获取验证码失败";
                    }
                    Toast.makeText(appContext, obj, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    String objs = (String) msg.obj;
                    if (TextUtils.isEmpty(objs)) {
                        if (mode == 1)
                            objs = "重置结算密码成功";
                        else
                            objs = "重置登录密码成功";
                    }
                    Toast.makeText(appContext, objs, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 110:
                    String resetError = (String) msg.obj;
                    // ErrorMessages looks up msg.arg1, with resetError as the fallback text.
                    // onResetResult leaves arg1 at 0, and the duration 0 equals
                    // Toast.LENGTH_SHORT.
                    int errorCode = msg.arg1;
                    if (TextUtils.isEmpty(resetError)) {
                        if (mode == 1)
                            resetError = "重置结算密码失败";
                        else
                            resetError = "重置登录密码失败";
                    }
                    Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(Integer.valueOf(errorCode), resetError), 0).show();
                    break;
                case 120:
                    String registErorr = (String) msg.obj;
                    Toast.makeText(appContext, registErorr, 0).show();
                    break;
            }
        }

    };


    /**
     * 重置密码
     */
    private class ResetPasswordTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return submitReset((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            HttpPassWordResetDataDomain response = (HttpPassWordResetDataDomain) result;
            onResetResult(response);
        }


        /**
         * Sends userId, the code, the hashed password and mode as a decimal string, together with
         * a millisecond timestamp as the sign.
         */
        protected HttpPassWordResetDataDomain submitReset(String... params) {
            String code = params[0];
            String password = params[1];
            String confirmPassword = params[1];
            String sign = System.currentTimeMillis() + "";

            return HttpApi.forgetPassword(userId, code, password, String.valueOf(mode), confirmPassword, sign);
        }

        /**
         * Unlike onRequestCodeResult, this does not check isFinishing. A non-200 code routes the
         * server text to case 110, and 200 goes to case 2, which closes the screen with RESULT_OK.
         */
        protected void onResetResult(HttpPassWordResetDataDomain result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            if (result != null) {
                Message msg = handler.obtainMessage();
                if (result.code != 200) {
                    msg.obj = result.msg;
                    msg.what = 110;

                } else {
                    msg.what = 2;
                }
                handler.sendMessage(msg);
            }
        }
    }


}
