/*
 * Lets the user enter a phone number and service password, verifies them against the server, and
 * opens CheckUserInfoActivity2 for that number on success. Two text watchers keep the submit
 * button enabled only while both fields hold text, and the phone watcher also reformats the number
 * as it is typed. Tapping submit hashes the password with the salt, starts VerifyTask and shows a
 * progress dialog. VerifyTask builds a timestamped token from the stored registration info on a
 * background thread, then on the main thread dismisses the dialog and either navigates or clears
 * fields and shows a message chosen by the result code.
 */
package com.solronix.business.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.text.PhoneNumberFormatter;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;

public class CheckUserInfoActivity1 extends BaseActivity {

    /**
     * Application context set by initData. VerifyTask uses it for the registration lookup, the
     * next-screen intent and the re-login task, so initData must run before any submit.
     */
    private Context hostContext;
    public static String GENDER_MALE = "male";
    AppVersionStore appVersionStore;

    /**
     * Appended to the raw password before MD5 hashing in the submit handler, so changing it
     * changes every hash sent to the server.
     */
    private final String salt = "ytcrm";
    private EditText phoneEdit;
    private EditText pwdEdit;
    private Button submitButton;
    /**
     * Created lazily on the first submit and set back to null after each result, so the next
     * submit builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    private boolean isVerifying = false;
    private TitleBarHelper titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData runs before initViews so hostContext is already set by the time a submit can
        // start VerifyTask.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.init(this);
        }
        setChildContentView(R.layout.activity_business1);
        setDefaultHeadContentView();
        initData();
        initViews();
        initTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs initData again each time the activity comes to the foreground, refreshing
        // hostContext, the version store and the title bar helper.
        initData();
    }

    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        // The back button finishes this screen, and the contact-name handler is deliberately
        // empty.
        titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setTitle("用户信息查询").setContactNameClick(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    private void initViews() {
        phoneEdit = (EditText) findViewById(R.id.business1_et_phone);
        pwdEdit = (EditText) findViewById(R.id.business1_et_pwd);
        submitButton = (Button) findViewById(R.id.business1_btn_done);


        phoneEdit.addTextChangedListener(new TextWatcher() {
            // set while the next change comes from our own formatting, so it is skipped
            private boolean skipNext = false;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The flag flips on every call, so changes alternate between being formatted and
                // being passed over.
                if (skipNext) {
                    skipNext = false;
                } else {
                    skipNext = true;
                    PhoneNumberFormatter.format(phoneEdit, charSequence, i, i3);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The button is enabled only when both fields are non-empty: typing "1" with an
                // empty password leaves it disabled and grey, while typing "1" after a password
                // enables it and turns the text white.
                if ((editable.length() > 0) && (!TextUtils.isEmpty(pwdEdit.getText()))) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // On the keyboard's Next action, focus jumps to the password field and the event
                // is consumed.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    pwdEdit.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });


        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the phone watcher's check from the password side, so either field's
                // edits update the button state.
                if ((editable.length() > 0) && (!TextUtils.isEmpty(phoneEdit.getText()))) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });

        // A TextView holds only one editor-action listener, so this replaces the one set above.
        // Next is still consumed, but focus is no longer moved.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    handled = true;
                }
                return handled;
            }
        });

        pwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Done hides the soft keyboard and submits only if the button is enabled, so an
                // incomplete form is never sent from the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //关闭软键盘
                    InputMethodManager manager = ((InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                    if (manager.isActive()) {
                        manager.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
                    }
                    if (submitButton.isEnabled()) {
                        submitButton.performClick();
                    }
                    handled = true;
                }
                return handled;
            }
        });






        //点击事件处理
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = pwdEdit.getText().toString();
                // The password plus salt is hashed and lowercased, so only the lowercase hex
                // digest goes over the network.
                password = RegistrationStore.md5(password + salt).toLowerCase();
                // Parameters are positional: index 0 is the phone with every space removed ("138
                // 0000 0000" becomes "13800000000") and index 1 is the hashed password.
                new VerifyTask().execute(new String[] {
                        phoneEdit.getText().toString().replaceAll(" ",""), password
                });
                // The dialog is shown after the task starts. Its dismissal happens in
                // handleVerifyResult on the main thread.
                if (progressDialog == null) {
                    progressDialog = DialogUtils.createProgressDialog(CheckUserInfoActivity1.this, null, "正在进行帐号密码验证...", false);
                }
                progressDialog.show();
            }
        });

    }





    /**
     * Non-static inner task, so it reads the activity's fields and views directly when the result
     * arrives.
     */
    class VerifyTask extends AsyncTask<String, Void, HttpBase> {
        @Override
        protected HttpBase doInBackground(String... params) {
            return verifyPassword(params);
        }

        @Override
        protected void onPostExecute(HttpBase httpBase) {
            handleVerifyResult(httpBase);
        }

        /**
         * Runs on the background thread. The same millisecond value t both seeds the token and is
         * sent as a string in the last argument.
         */
        protected HttpBase verifyPassword(String... params) {
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(hostContext);
            long t = System.currentTimeMillis();
            // When no registration info is stored, the request still goes out, with an empty
            // token.
            String token = registrationInfo != null ? registrationInfo.generateToken(t) : "";
            return HttpApi.checkPhoneNumberAndPassword(token, params[0], params[1], t + "");
        }

        /**
         * Runs on the main thread. A null result only dismisses the dialog and leaves both fields
         * untouched.
         */
        protected void handleVerifyResult(HttpBase result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                // Dismiss is wrapped in a try because it can throw IllegalArgumentException, which
                // is logged rather than allowed to crash.
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                progressDialog = null;
            }
            if (result != null) {
                String msg = result.msg;
                // This fallback text is shown only by the final else branch. The 401 branch shows
                // result.msg as it is, even when empty.
                if (TextUtils.isEmpty(msg)) {
                    msg = "服务密码验证失败，请重新输入！";
                }
                // On code 200, the stripped phone number is passed as the "phoneNum" extra. This
                // activity is not finished, so Back returns to the form.
                if (result.code == 200) {
                    //跳转帐号密码验证成功页面
                    Intent checkUseActivity2 = new Intent(hostContext, CheckUserInfoActivity2.class);
                    String path = phoneEdit.getText().toString().replaceAll(" ","");
                    checkUseActivity2.putExtra("phoneNum",path);
                    startActivity(checkUseActivity2);
                } else if (result.code == 907 || result.code == 645) {
                    Toast.makeText(getApplicationContext(), "手机号码不存在，请重新输入！", Toast.LENGTH_LONG).show();
                    isVerifying = false;
                    phoneEdit.setText("");
                    pwdEdit.setText("");
                    phoneEdit.requestFocus();
                } else if (result.code == 614) {
                    Toast.makeText(getApplicationContext(), "服务密码错误，请重新输入！", Toast.LENGTH_LONG).show();
                    isVerifying = false;
                    pwdEdit.setText("");
                } else if(result.code == 401){
                    ReLoginTask reLoginTask = new ReLoginTask(hostContext);
                    reLoginTask.execute(new String[]{""});
                    Toast.makeText(hostContext,result.msg,Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    isVerifying = false;
                    pwdEdit.setText("");
                }
            }
        }
    }


    /**
     * 初始化页面数据
     */
    private void initData() {
        // Besides setting hostContext, this creates a TitleBarHelper that initTitleBar later
        // replaces with its own instance.
        hostContext = getApplicationContext();
        titleBar = new TitleBarHelper(this);
        appVersionStore = AppVersionStore.getInstance(hostContext);
    }


    /**
     * Handles two message kinds whose obj must be a String: what 1 shows it as a short toast, and
     * what 2 shows it and then finishes the activity. Any other what is ignored.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String errorMsg = (String) msg.obj;
                    Toast.makeText(hostContext, errorMsg, Toast.LENGTH_SHORT).show();

                    break;

                case 2:
                    String successMsg = (String) msg.obj;
                    Toast.makeText(hostContext, successMsg, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }


    };



}
