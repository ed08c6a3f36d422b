/*
 * Runs sign-in by account and password or by phone and SMS code, then sends the user to the next
 * screen once the server accepts them. Clicks and text watchers on the UI thread start AsyncTask
 * subclasses. Their results come back as Message objects to LoginMessageHandler, which calls
 * handleLoginResult, showErrorMessage, startCountdown or a scroll helper. After a successful
 * login, registration data is stored and ContactsSyncTask fetches the contact structure and
 * chooses the next activity. The flags loginInProgress, codeRequesting and agreementSigned, plus
 * the shared user object, carry state between these steps.
 */
package com.solronix.business.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpApi;
import com.solronix.business.config.AppConfigManager;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.config.LoginStore;
import com.solronix.business.config.UserCustomization;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.DeviceInfo;
import com.solronix.business.domain.LoginRequestDomain;
import com.solronix.business.domain.User;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpLoginDomain;
import com.solronix.business.domain.http.HttpRandomCodeDomain;
import com.solronix.business.domain.http.contacts.HttpContactsDomain;
import com.solronix.business.tools.AesCipher;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.ContactsJsonParser;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.ImageUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.PhoneValidator;
import com.solronix.business.tools.RegistrationSyncer;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.text.PhoneNumberFormatter;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.tools.registration.TokenCrypto;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.ClearEditText;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.lang.ref.WeakReference;

/**
 * The default back action is replaced, and the remembered password is stored AES-encrypted under
 * encryptKey, so these rules reach beyond this screen.
 */
public class LoginActivity extends BaseActivity {
    private ClearEditText passwordUsernameInput;
    private ClearEditText smsUsernameInput;
    private ClearEditText passwordInput;
    private EditText codeInput;
    private Button loginButton;
    private Button passwordLoginTab;
    private Button smsLoginTab;
    private Button getCodeButton;
    private ScrollView loginScrollView;
    private LinearLayout passwordLayout;
    private LinearLayout smsLayout;
    private CheckBox rememberPasswordCheckBox;
    private RelativeLayout rootLayout;
    /**
     * Used both to encrypt a remembered password in handleLoginResult and to decrypt it in
     * initViews, so changing it makes saved passwords fail to decrypt, which leaves the password
     * field empty on the next start.
     */
    private final String encryptKey = "ENCRYPT_KEY_PLACEHOLDER";
    private ProgressDialog progressDialog;
    private Dialog networkDialog;
    /**
     * The login task constructors fill this object, and handleLoginResult and ContactsSyncTask
     * read it afterwards; loginInProgress keeps a second task from overwriting it while a login is
     * still running.
     */
    private User user = new User();
    /**
     * Seconds left before another SMS code may be requested; countdownRunnable counts it down and
     * puts it back to 90 when it reaches zero.
     */
    private int countdownSeconds = 90;
    /**
     * Built during construction on the main thread, so it uses that thread's looper. Task results,
     * delayed scroll requests and the countdown ticks all run through it.
     */
    private final Handler handler = new LoginMessageHandler(this);
    /**
     * Set when a code request starts and cleared only when the request fails or the countdown
     * ends. While it is true, updateGetCodeButton keeps the button disabled and the click handler
     * ignores taps.
     */
    private boolean codeRequesting = false;
    /**
     * Only the password-mode watchers read these two flags; SMS mode checks its fields directly
     * instead.
     */
    private boolean usernameFilled = false;
    private boolean passwordFilled = false;
    /**
     * Chooses only which statistics user and event the login click records; the request itself is
     * chosen by which layout is visible.
     */
    private boolean passwordLoginMode = true;
    /**
     * Stops a second login task from starting while one is running. Every failure branch clears
     * it, and on success ContactsSyncTask clears it.
     */
    private boolean loginInProgress = false;
    /**
     * Becomes true only in the 200 branch of handleLoginResult and is never reset in this class.
     * ContactsSyncTask reads it to decide whether to open the agreement screen.
     */
    private boolean agreementSigned = false;
    /**
     * Each run shows the current value, then counts down by one and posts itself again after 1000
     * ms. Trace: 90 shows first and 1 shows at about 89 s. The next run shows 0 and takes the else
     * branch.
     */
    private Runnable countdownRunnable = new Runnable() {
        public void run() {
            String countdownText = countdownSeconds + "\u79d2";
            getCodeButton.setText(countdownText);
            if (countdownSeconds > 0) {
                countdownSeconds--;
                handler.postDelayed(this, 1000);
            } else {
                // In the zero case the text set above is replaced at once, so the user sees 90
                // down to 1. Clearing codeRequesting here and then calling updateGetCodeButton
                // enables the button again if the number field is still long enough.
                getCodeButton.setText("\u91cd\u65b0\u83b7\u53d6");
                countdownSeconds = 90;
                codeRequesting = false;
                updateGetCodeButton();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored registration for the current app version skips the login screen altogether; in
        // that case initViews never runs, so the view fields stay null.
        if (isRegistered()) {
            startActivity(new Intent(this, MainTabFragmentActivity.class));
            finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StatusBarUtils.init(this);
            }
            setChildContentView(R.layout.activity_login);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setTranslucentStatus(this, true);
            }
            initViews();
            // Logs are uploaded only while the active network is Wi-Fi.
            uploadLogsIfWifi();
            // start() is called before the first record() calls on the same instance.
            ActionStatistics.getInstance(appContext).start();
            ActionStatistics.getInstance(appContext).record("10010000");
            ActionStatistics.getInstance(appContext).record("11010000");
        }
    }

    /**
     * Looks up the views, attaches every listener, and only then restores remembered credentials,
     * so that setting the text runs through the watchers.
     */
    @SuppressLint({"NewApi"})
    private void initViews() {
        passwordUsernameInput = (ClearEditText) findViewById(R.id.et_password_username);
        passwordInput = (ClearEditText) findViewById(R.id.et_passwd);
        smsUsernameInput = (ClearEditText) findViewById(R.id.et_sms_username);
        passwordUsernameInput.setDeleteIcon();
        smsUsernameInput.setDeleteIcon();
        passwordInput.setDeleteIcon();
        codeInput = (EditText) findViewById(R.id.et_code);
        loginButton = (Button) findViewById(R.id.btn_login);
        passwordLoginTab = (Button) findViewById(R.id.btn_login_password);
        smsLoginTab = (Button) findViewById(R.id.btn_login_sms);
        getCodeButton = (Button) findViewById(R.id.btn_getcode);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_login);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A fresh bitmap is decoded for the background; onDestroy recycles it, so it must not
            // be handed to any other view. API 16 and later use setBackground, older versions the
            // deprecated setter.
            rootLayout.setBackground(new BitmapDrawable(getResources(), ImageUtils.decodeBitmap(getResources(), R.drawable.login_bg)));
        } else {
            rootLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), ImageUtils.decodeBitmap(getResources(), R.drawable.login_bg)));
        }
        rememberPasswordCheckBox = (CheckBox) findViewById(R.id.cb_remenber_password);
        loginScrollView = (ScrollView) findViewById(R.id.et_scrollview);
        passwordLayout = (LinearLayout) findViewById(R.id.ll_with_password);
        smsLayout = (LinearLayout) findViewById(R.id.ll_with_sms);
        // Read now, but applied only at the end of this method, after the text watchers exist.
        Boolean rememberPassword = LoginStore.getInstance(appContext).isRemember();
        // Tapping anywhere in the row toggles the checkbox, not just the box itself.
        findViewById(R.id.ll_remenber_password).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rememberPasswordCheckBox.isChecked()) {
                    rememberPasswordCheckBox.setChecked(false);
                } else {
                    rememberPasswordCheckBox.setChecked(true);
                }
            }
        });
        findViewById(R.id.login_tv_help).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, HelpActivity.class);
                startActivity(intent);
            }
        });
        // ACTION_CALL places the call directly, without the dialer's confirmation screen.
        findViewById(R.id.iv_call_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.CALL");
                intent.setData(Uri.parse("tel:5550100"));
                startActivity(intent);
            }
        });
        // Switching tabs recomputes the login button from this mode's two fields, because watchers
        // in the other mode may have left it in the other mode's state.
        passwordLoginTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(passwordUsernameInput.getText()) && !TextUtils.isEmpty(passwordInput.getText())) {
                    loginButton.setTextColor(getResources().getColor(R.color.white));
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setTextColor(getResources().getColor(R.color.login_btn_unable));
                    loginButton.setEnabled(false);
                }
                passwordLoginTab.setBackgroundResource(R.drawable.login_btn_left);
                smsLoginTab.setBackgroundResource(0);
                passwordLoginTab.setTextColor(getResources().getColor(R.color.white));
                smsLoginTab.setTextColor(getResources().getColor(R.color.violet));
                passwordLayout.setVisibility(View.VISIBLE);
                smsLayout.setVisibility(View.GONE);
                passwordLoginMode = true;
                ActionStatistics.getInstance(appContext).record("11010000");
            }
        });
        // Mirrors the password tab for SMS mode; it also records a separate statistics event.
        smsLoginTab.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (TextUtils.isEmpty(smsUsernameInput.getText()) || TextUtils.isEmpty(codeInput.getText())) {
                    loginButton.setTextColor(getResources().getColor(R.color.login_btn_unable));
                    loginButton.setEnabled(false);
                } else {
                    loginButton.setTextColor(getResources().getColor(R.color.white));
                    loginButton.setEnabled(true);
                }
                passwordLoginTab.setBackgroundResource(0);
                smsLoginTab.setBackgroundResource(R.drawable.login_btn_right);
                smsLoginTab.setTextColor(getResources().getColor(R.color.white));
                passwordLoginTab.setTextColor(getResources().getColor(R.color.violet));
                passwordLayout.setVisibility(View.GONE);
                smsLayout.setVisibility(View.VISIBLE);
                passwordLoginMode = false;
                ActionStatistics.getInstance(appContext).record("11020000");
            }
        });
        // On touch-down a scroll request is posted 400 ms later, so the offset in scrollToUsername
        // is measured when the message arrives. Returning false lets the field still take focus
        // and place the cursor.
        passwordUsernameInput.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Message msg = Message.obtain();
                    msg.what = 4118;
                    handler.sendMessageDelayed(msg, 400);
                }
                return false;
            }
        });
        passwordUsernameInput.addTextChangedListener(new TextWatcher() {
            // Formatting rewrites the text, so the callback it triggers is skipped
            private boolean skipChange = false;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (skipChange) {
                    skipChange = false;
                } else {
                    // The flag is set before formatting, so the callback fired by the formatter's
                    // own rewrite clears it instead of formatting again.
                    skipChange = true;
                    PhoneNumberFormatter.format(passwordUsernameInput, s, start, count);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The button is enabled only when both flags are true; the password watcher below
            // updates the other flag in the same way.
            public void afterTextChanged(Editable s) {
                usernameFilled = s.length() > 0;
                if (usernameFilled && passwordFilled) {
                    loginButton.setTextColor(getResources().getColor(R.color.white));
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setTextColor(getResources().getColor(R.color.login_btn_unable));
                    loginButton.setEnabled(false);
                }
            }
        });
        passwordInput.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Message msg = Message.obtain();
                    msg.what = 4119;
                    handler.sendMessageDelayed(msg, 400);
                }
                return false;
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                passwordFilled = s.length() > 0;
                if (usernameFilled && passwordFilled) {
                    loginButton.setTextColor(getResources().getColor(R.color.white));
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setTextColor(getResources().getColor(R.color.login_btn_unable));
                    loginButton.setEnabled(false);
                }
            }
        });
        smsUsernameInput.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Message msg = Message.obtain();
                    msg.what = 4120;
                    handler.sendMessageDelayed(msg, 400);
                }
                return false;
            }
        });
        smsUsernameInput.addTextChangedListener(new TextWatcher() {
            // Formatting rewrites the text, so the callback it triggers is skipped
            private boolean skipChange = false;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (skipChange) {
                    skipChange = false;
                } else {
                    skipChange = true;
                    PhoneNumberFormatter.format(smsUsernameInput, s, start, count);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The button needs both a code and a number. The get-code button is refreshed too,
            // because its state depends on the length of this field.
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(codeInput.getText()) || s.length() <= 0) {
                    loginButton.setTextColor(getResources().getColor(R.color.login_btn_unable));
                    loginButton.setEnabled(false);
                } else {
                    loginButton.setTextColor(getResources().getColor(R.color.white));
                    loginButton.setEnabled(true);
                }
                updateGetCodeButton();
            }
        });
        codeInput.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Message msg = Message.obtain();
                    msg.what = 4121;
                    handler.sendMessageDelayed(msg, 400);
                }
                return false;
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(smsUsernameInput.getText()) || s.length() <= 0) {
                    loginButton.setTextColor(getResources().getColor(R.color.login_btn_unable));
                    loginButton.setEnabled(false);
                } else {
                    loginButton.setTextColor(getResources().getColor(R.color.white));
                    loginButton.setEnabled(true);
                }
            }
        });
        // Action id 6 is EditorInfo.IME_ACTION_DONE. The keyboard is hidden, login is clicked only
        // if the button is enabled, and returning true consumes the action.
        codeInput.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent nullKeyEvent) {
                boolean doActionProDefault = false;
                if (actionId == 6) {
                    InputMethodManager imm = (InputMethodManager) tv.getContext().getSystemService("input_method");
                    if (imm.isActive())
                        imm.hideSoftInputFromWindow(tv.getApplicationWindowToken(), 0);
                    if (loginButton.isEnabled()) {
                        loginButton.performClick();
                    }
                    doActionProDefault = true;
                }
                return doActionProDefault;
            }
        });
        findViewById(R.id.forgot_password).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ActionStatistics.getInstance(getApplicationContext()).record("11040000");
                Intent intent = new Intent(getApplicationContext(), ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
        loginButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService("input_method");
                if (imm.isActive())
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                String passwordUser = "";
                String passwordMd5 = "";
                String smsUser = "";
                String smsCode = "";
                // The visible layout decides which pair of inputs is read. Spaces are removed from
                // the phone fields, because the formatter may insert them.
                if (passwordLayout.getVisibility() == View.VISIBLE) {
                    passwordUser = passwordUsernameInput.getText().toString().replaceAll(" ", "");
                    // Only the MD5 digest goes into the request; the plain text stays in the field
                    // so the remember-password path can encrypt it later.
                    passwordMd5 = RegistrationStore.md5(passwordInput.getText().toString());
                } else {
                    smsUser = smsUsernameInput.getText().toString().replaceAll(" ", "");
                    smsCode = codeInput.getText().toString();
                }
                if (NetworkUtils.isNetworkConnected(appContext)) {
                    if (passwordLayout.getVisibility() == View.VISIBLE) {
                        // Duplicate taps while a login is running are dropped. The task is started
                        // before the dialog is shown, which is fine because its result is
                        // delivered later on this same UI thread.
                        if (!loginInProgress) {
                            new PasswordLoginTask(passwordUser, passwordMd5).execute(new String[]{""});
                            if (progressDialog == null) {
                                progressDialog = DialogUtils.createProgressDialog(LoginActivity.this, null, "\u6b63\u5728\u767b\u5f55\u5230\u670d\u52a1\u5668\uff0c\u8bf7\u7a0d\u7b49", false);
                            }
                            progressDialog.show();
                            loginInProgress = true;
                        }
                    } else if (!loginInProgress) {
                        if (progressDialog == null) {
                            progressDialog = DialogUtils.createProgressDialog(LoginActivity.this, null, "\u6b63\u5728\u767b\u5f55\u5230\u670d\u52a1\u5668\uff0c\u8bf7\u7a0d\u7b49", false);
                            progressDialog.show();
                        }
                        progressDialog.show();
                        new SmsLoginTask(smsUser, smsCode).execute(new String[]{""});
                        loginInProgress = true;
                    }
                } else {
                    // Offline: the dialog is built once and reused, and its button listener does
                    // nothing, so the dialog simply closes.
                    if (networkDialog == null) {
                        networkDialog = DialogUtils.createIosDialog(LoginActivity.this, "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\uff01", new OnClickListener() {
                            public void onClick(View v) {
                            }
                        }, "\u77e5\u9053\u4e86");
                    }
                    if (!networkDialog.isShowing()) {
                        try {
                            networkDialog.show();
                            LayoutParams params = networkDialog.getWindow().getAttributes();
                            // Integer division comes first, so a 1080 px screen gives 1080 / 5 * 4
                            // = 864 px; a 1081 px screen also gives 216 * 4 = 864.
                            params.width = DisplayUtils.screenWidth / 5 * 4;
                            networkDialog.getWindow().setAttributes(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If showing fails, the dialog is dropped so the next tap builds a new
                            // one.
                            networkDialog = null;
                        }
                    }
                }
                // The user and event are recorded on every tap, whether or not a task started or
                // the network was up.
                if (passwordLoginMode) {
                    ActionStatistics.getInstance(appContext).setUser(passwordUsernameInput.getText().toString().replaceAll(" ", ""));
                    ActionStatistics.getInstance(appContext).record("11010001");
                } else {
                    ActionStatistics.getInstance(appContext).setUser(smsUsernameInput.getText().toString().replaceAll(" ", ""));
                    ActionStatistics.getInstance(appContext).record("11020002");
                }
            }
        });
        getCodeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String phoneNum = smsUsernameInput.getText().toString().replaceAll(" ", "");
                // The number must pass PhoneValidator and no request may be pending. The flag is
                // set before the task starts, so a quick second tap is rejected.
                if (PhoneValidator.isMobileNumber(phoneNum) && !codeRequesting) {
                    codeRequesting = true;
                    new RandomCodeTask().execute(new String[]{phoneNum});
                    ActionStatistics.getInstance(appContext).record("11020001");
                }
            }
        });
        // Pressing Done in the password field hides the keyboard and submits through the login
        // button's click handler.
        passwordInput.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent nullKeyEvent) {
                boolean doActionProDefault = false;
                if (actionId == 6) {
                    InputMethodManager imm = (InputMethodManager) tv.getContext().getSystemService("input_method");
                    if (imm.isActive())
                        imm.hideSoftInputFromWindow(tv.getApplicationWindowToken(), 0);
                    loginButton.performClick();
                    doActionProDefault = true;
                }
                return doActionProDefault;
            }
        });
        // Both flags are set up front, but setText also runs the watchers. The username is
        // restored as stored, and the cursor is moved to the end of it.
        if (rememberPassword) {
            rememberPasswordCheckBox.setChecked(true);
            usernameFilled = true;
            passwordFilled = true;
            loginButton.setTextColor(getResources().getColor(R.color.white));
            loginButton.setEnabled(true);
            String userName = LoginStore.getInstance(appContext).getUsername();
            String passwordEncrypt = LoginStore.getInstance(appContext).getPassword();
            passwordUsernameInput.setText(userName);
            passwordUsernameInput.setSelection(passwordUsernameInput.getText().length());
            try {
                // If decryption throws, the password field stays empty and only the stack trace is
                // printed; the check below then disables the button.
                String passwordTemp = AesCipher.decrypt(encryptKey, passwordEncrypt);
                passwordInput.setText(passwordTemp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            rememberPasswordCheckBox.setChecked(false);
        }
        // The final recompute uses the real field contents, so the button state is right whether
        // or not the restore succeeded.
        if (TextUtils.isEmpty(passwordUsernameInput.getText()) || TextUtils.isEmpty(passwordInput.getText())) {
            loginButton.setTextColor(getResources().getColor(R.color.login_btn_unable));
            loginButton.setEnabled(false);
        } else {
            loginButton.setTextColor(getResources().getColor(R.color.white));
            loginButton.setEnabled(true);
        }
    }

    /**
     * Any activity that returns RESULT_OK to this one closes the login screen as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Handles a login response from either task on the UI thread. Every failure branch closes the
     * progress dialog and clears loginInProgress. On success the dialog stays open for
     * ContactsSyncTask.
     */
    private void handleLoginResult(HttpLoginDomain response) {
        // Null means the task returned no response; the login state is stored as "0" for the
        // current user id.
        if (response == null) {
            commDBDAO.updateLoginState("0", "0", user.getUserId());
            SuperToastFactory.create(appContext, "\u793a\u4f8b\u767b\u5f55\u5931\u8d25", SuperToast.ToastStyle.ERROR, 3500).show();
            loginInProgress = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                progressDialog = null;
            }
        } else {
            // 200 stores the session, 614 clears the password field, 904 shows the server message
            // as a warning, 906 opens password reset, 907 moves focus to the username, and any
            // other code is shown as an error.
            switch (response.code) {
                case 200:
                    try {
                        YMengApp.initMsgStore(user.getUserId());
                        String b = response.getB();
                        String a = response.getA();
                        // The key is the last eight characters of a, or all of a if it is shorter.
                        // For a 12-character a, substring(4) keeps characters 4 to 11.
                        String key = a.length() > 7 ? a.substring(a.length() - 8) : a;
                        String decryptToken = TokenCrypto.decrypt(YMengApp.getAppContext(), b, key, "");
                        HttpLoginDomain loginBean;
                        try {
                            // The decrypted text is parsed as a login response. If parsing fails,
                            // the outer response is used instead, so getTmsi and getDepartmentId
                            // then come from it.
                            loginBean = GsonProvider.getInstance().getGson().fromJson(decryptToken, HttpLoginDomain.class);
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                            loginBean = response;
                        }
                        // Long.parseLong throws if tmsi is null or not numeric. The catch below
                        // then shows the server-error toast and ends the login attempt.
                        RegistrationInfo info = new RegistrationInfo(user.getUserId(), user.getPassword(), Long
                                .parseLong(loginBean.getTmsi()), user.getOsType(), user.getAppVersion(), user
                                .getOsversion(), user.getPhoneType(), loginBean.getDepartmentId());
                        if (!TextUtils.isEmpty(loginBean.getIsSignAgreement())
                                && TextUtils.equals(loginBean.getIsSignAgreement(), "1")) {
                            agreementSigned = true;
                        }
                        // The registration info is cached, the user is saved with login state "1",
                        // and the info is synced before the per-user settings are written.
                        RegistrationStore.setCachedInfo(info);
                        commDBDAO.saveUser(user);
                        commDBDAO.updateLoginState("1", "0", info.getUserId());
                        RegistrationSyncer.syncRegistration(appContext, "LoginActivity", info);
                        LogHelper.getInstance(appContext).handleCommand("**#10*50+00*123456+20140801#");
                        LogHelper.getInstance(appContext).handleCommand("**#10*60+00*123456+20140801#");
                        UserInfoStore.getInstance(appContext, user.getUserId()).saveCityCode(response.getCityCode());
                        // Only password logins touch the remembered credentials. A ticked box
                        // stores the username without spaces and the AES-encrypted password; an
                        // unticked box clears both.
                        if (passwordLayout.getVisibility() == View.VISIBLE) {
                            if (rememberPasswordCheckBox.isChecked()) {
                                String userName = passwordUsernameInput.getText().toString().replaceAll(" ", "");
                                String password = passwordInput.getText().toString();
                                String passwordEncrypt = AesCipher.encrypt(encryptKey, password);
                                LoginStore.getInstance(appContext).saveLogin(userName, passwordEncrypt, true);
                            } else {
                                LoginStore.getInstance(appContext).saveLogin(null, null, false);
                            }
                            // The login way is stored as 1 for a password login and 2 for an SMS
                            // login.
                            UserInfoStore.getInstance(appContext, user.getUserId()).saveLoginWay(1);
                        } else {
                            UserInfoStore.getInstance(appContext, user.getUserId()).saveLoginWay(2);
                        }
                        UserCustomization.saveSpecVersion(response.getSpecVersion());
                        AppConfigManager.getInstance(appContext).setUserKey("");
                        // The stored structure sign is sent so the server can compare it.
                        // loginInProgress and the dialog are left for ContactsSyncTask to clear.
                        new ContactsSyncTask().execute(new String[]{UserInfoStore
                                .getInstance(appContext, user.getUserId()).getStructureSign()});
                    } catch (Exception e) {
                        e.printStackTrace();
                        SuperToastFactory
                                .create(
                                        appContext,
                                        ErrorMessages.getInstance().getMessage(
                                                Integer.valueOf(-99),
                                                "\u670d\u52a1\u5668\u54cd\u5e94\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002"),
                                        SuperToast.ToastStyle.ERROR, 3500).show();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException e1) {
                                e1.printStackTrace();
                            }
                            progressDialog = null;
                        }
                        loginInProgress = false;
                    }
                    break;
                case 614:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        }
                        progressDialog = null;
                    }
                    loginInProgress = false;
                    // A rejected password is cleared, so the watcher disables the button until the
                    // user types a new one.
                    passwordInput.setText("");
                    SuperToastFactory.create(appContext,
                            ErrorMessages.getInstance().getMessage(Integer.valueOf(response.code), response.msg),
                            SuperToast.ToastStyle.ERROR, 3500).show();
                    break;
                case 904:
                    // Unlike the other codes, response.msg is shown as it is, not through
                    // ErrorMessages.
                    SuperToastFactory.create(appContext, response.msg, SuperToast.ToastStyle.WARNING, 3500).show();
                    loginInProgress = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        }
                        progressDialog = null;
                    }
                    break;
                case 906:
                    loginInProgress = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        }
                        progressDialog = null;
                    }
                    SuperToastFactory.create(appContext, ErrorMessages.getInstance().getMessage(
                            Integer.valueOf(response.code), response.msg), SuperToast.ToastStyle.ERROR, 3500).show();
                    // Opens password reset with type byte 1 and the attempted user id as the
                    // phone, and keeps this activity open.
                    Intent i = new Intent(this, ResetPasswordActivity.class);
                    i.putExtra("type", (byte) 1);
                    i.putExtra("phone", user.getUserId());
                    startActivity(i);
                    break;
                case 907:
                    // Puts focus back on the username with the cursor at the end, so it can be
                    // corrected.
                    passwordUsernameInput.requestFocus();
                    passwordUsernameInput.setSelection(passwordUsernameInput.length());
                    SuperToastFactory.create(appContext,
                            ErrorMessages.getInstance().getMessage(Integer.valueOf(response.code), response.msg),
                            SuperToast.ToastStyle.ERROR, 3500).show();
                    loginInProgress = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        }
                        progressDialog = null;
                    }
                    break;
                default:
                    // Unknown codes store login state "0" like the null case and show a longer
                    // 4500 ms toast.
                    commDBDAO.updateLoginState("0", "0", user.getUserId());
                    SuperToastFactory.create(appContext,
                            ErrorMessages.getInstance().getMessage(Integer.valueOf(response.code), response.msg),
                            SuperToast.ToastStyle.ERROR, 4500).show();
                    loginInProgress = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        }
                        progressDialog = null;
                    }
                    break;
            }
        }
    }

    /**
     * Scrolls so that the login button's bottom edge lines up with the bottom of the root layout.
     * Example: top 900, height 100, root 700 gives y = 300. ScrollView clamps values outside its
     * range.
     */
    private void scrollToUsername() {
        loginScrollView.scrollTo(0, loginButton.getTop() + loginButton.getHeight()
                - rootLayout.getHeight());
        passwordUsernameInput.requestFocus();
    }

    private void scrollToPassword() {
        loginScrollView.scrollTo(0, loginButton.getTop() + loginButton.getHeight()
                - rootLayout.getHeight());
        passwordInput.requestFocus();
    }

    private void scrollToSmsUsername() {
        loginScrollView.scrollTo(0, loginButton.getTop() + loginButton.getHeight()
                - rootLayout.getHeight());
        smsUsernameInput.requestFocus();
    }

    private void scrollToCode() {
        loginScrollView.scrollTo(0, loginButton.getTop() + loginButton.getHeight()
                - rootLayout.getHeight());
        codeInput.requestFocus();
    }

    /**
     * Asks the server to send an SMS code to the number in params[0], then reports the result
     * through the handler.
     */
    private class RandomCodeTask extends BaseAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return requestRandomCode((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRandomCodeResult((HttpRandomCodeDomain) result);
        }

        /**
         * An empty number returns null without a network call, and the null path in
         * onRandomCodeResult re-enables the button.
         */
        protected HttpRandomCodeDomain requestRandomCode(String... params) {
            String phoneNum = params[0];
            HttpRandomCodeDomain result = null;
            if (TextUtils.isEmpty(phoneNum)) {
                return result;
            } else {
                // The current time in milliseconds is passed as a string along with the number and
                // the constant 1.
                result = HttpApi.requestSmsCode(phoneNum, 1, ""
                        + System.currentTimeMillis());
                return result;
            }
        }

        protected void onRandomCodeResult(HttpRandomCodeDomain result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // A failed request clears codeRequesting and sends 8213 for the error toast. Success
            // sends 4117 to start the countdown, and codeRequesting stays true until the countdown
            // ends.
            if (result != null) {
                Message msg = handler.obtainMessage();
                if (result.code != 200) {
                    msg.obj = result;
                    msg.what = 8213;
                    codeRequesting = false;
                } else {
                    msg.obj = result;
                    msg.what = 4117;
                }
                // The button is refreshed before the message is sent, so after a failure it
                // becomes usable again straight away.
                updateGetCodeButton();
                handler.sendMessage(msg);
            } else {
                codeRequesting = false;
                updateGetCodeButton();
            }
        }
    }

    /**
     * Posts the first countdown tick right away, so the button shows 90 before any delay.
     */
    private void startCountdown() {
        SuperToastFactory.create(appContext, "验证码已发送，请注意查收, 90秒后可重新获取!",
                SuperToast.ToastStyle.INFO, 4500).show();
        handler.post(countdownRunnable);
    }

    /**
     * The code is mapped through ErrorMessages, and result.getMsg() is passed as the second
     * argument.
     */
    private void showErrorMessage(HttpBase result) {
        SuperToastFactory.create(appContext, ErrorMessages.getInstance().getMessage(Integer.valueOf(result.getCode()),
                result.getMsg()), SuperToast.ToastStyle.ERROR, 4500).show();
    }

    /**
     * Builds the password login request in its constructor on the UI thread and runs HttpApi.login
     * in the background. The result, even null, goes to the handler as message 4116.
     */
    private class PasswordLoginTask extends BaseAsyncTask {

        private LoginRequestDomain passwordLoginRequest;
        private DeviceInfo deviceInfo;

        /**
         * Also writes the id, MD5 password and device data into the shared user object, which
         * handleLoginResult later stores.
         */
        public PasswordLoginTask(String userName, String md5Password) {
            super();
            user.setUserId(userName);
            user.setPassword(md5Password);
            deviceInfo = YMengApp.getDeviceInfo();
            user.setOsversion(deviceInfo.osversion);
            user.setNet(deviceInfo.net);
            user.setAppVersion(deviceInfo.appVersionCode);
            user.setPhoneType(deviceInfo.phoneType);
            user.setOsType(deviceInfo.osType);
            passwordLoginRequest = new LoginRequestDomain();
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo;
            // If the app's own package info cannot be read, none of the request fields below are
            // set, and the request is sent without them.
            try {
                packageInfo = pm.getPackageInfo(getPackageName(), 0);
                passwordLoginRequest.username = userName;
                passwordLoginRequest.pwd = md5Password;
                passwordLoginRequest.pushId = YMengApp.getDeviceCode();
                passwordLoginRequest.packageName = appContext.getPackageName();
                passwordLoginRequest.version = packageInfo.versionName;
                passwordLoginRequest.subversion = packageInfo.versionCode + "";
                passwordLoginRequest.phoneType = deviceInfo.phoneType;
                passwordLoginRequest.osversion = deviceInfo.osversion;
                passwordLoginRequest.netType = deviceInfo.net;
                passwordLoginRequest.reqTimestamp = System.currentTimeMillis() + "";
                passwordLoginRequest.platformType = "2";
                passwordLoginRequest.latitude = YMengApp.getPushUserId();
                passwordLoginRequest.longitude = YMengApp.getChannelId();
                passwordLoginRequest.uuid = YMengApp.getImei();

            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            ActionStatistics.getInstance(appContext).record("11010001");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestPasswordLogin((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPasswordLoginResult((HttpLoginDomain) result);
        }

        /**
         * The parameters are ignored; the request built in the constructor is sent.
         */
        protected HttpLoginDomain requestPasswordLogin(String... params) {
            return HttpApi.login(passwordLoginRequest);
        }

        protected void onPasswordLoginResult(HttpLoginDomain result) {
            super.onPostExecute(result);
            Message msg = handler.obtainMessage();
            msg.obj = result;
            msg.what = 4116;
            handler.sendMessage(msg);
        }
    }

    /**
     * Same flow as PasswordLoginTask but for an SMS code. It calls HttpApi.dynamicLogin, and its
     * result also arrives as message 4116.
     */
    private class SmsLoginTask extends BaseAsyncTask {

        private LoginRequestDomain smsLoginRequest;
        private DeviceInfo deviceInfo = null;

        public SmsLoginTask(String userName, String randomCode) {
            super();
            user.setUserId(userName);
            user.setAuthCode(randomCode);
            // The fixed literal "sms_login" is stored as the password, and city code "-1" is set.
            // saveUser and RegistrationInfo later receive these values.
            user.setPassword("sms_login");
            deviceInfo = YMengApp.getDeviceInfo();
            user.setCityCode("-1");
            user.setOsversion(deviceInfo.osversion);
            user.setNet(deviceInfo.net);
            user.setAppVersion(deviceInfo.appVersionCode);
            user.setPhoneType(deviceInfo.phoneType);
            user.setOsType(deviceInfo.osType);
            smsLoginRequest = new LoginRequestDomain();
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = pm.getPackageInfo(getPackageName(), 0);
                smsLoginRequest.username = userName;
                smsLoginRequest.authCode = randomCode;
                smsLoginRequest.pushId = YMengApp.getDeviceCode();
                smsLoginRequest.packageName = appContext.getPackageName();
                smsLoginRequest.version = packageInfo.versionName;
                smsLoginRequest.subversion = packageInfo.versionCode + "";
                smsLoginRequest.phoneType = deviceInfo.phoneType;
                smsLoginRequest.osversion = deviceInfo.osversion;
                smsLoginRequest.netType = deviceInfo.net;
                smsLoginRequest.reqTimestamp = System.currentTimeMillis() + "";
                smsLoginRequest.platformType = "2";
                smsLoginRequest.latitude = YMengApp.getPushUserId();
                smsLoginRequest.longitude = YMengApp.getChannelId();
                smsLoginRequest.uuid = YMengApp.getImei();

            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestSmsLogin((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSmsLoginResult((HttpLoginDomain) result);
        }

        protected HttpLoginDomain requestSmsLogin(String... params) {
            return HttpApi.dynamicLogin(smsLoginRequest);
        }

        protected void onSmsLoginResult(HttpLoginDomain result) {
            super.onPostExecute(result);
            Message msg = handler.obtainMessage();
            msg.obj = result;
            msg.what = 4116;
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs after a successful login. It fetches the contact structure in the background, then
     * parses and stores it and opens the next activity.
     */
    private class ContactsSyncTask extends AsyncTask {

        private RegistrationInfo registrationInfo;

        @Override
        protected Object doInBackground(Object[] params) {
            return buildSyncSign((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSyncResult((String) result);
        }

        /**
         * The stored RegistrationInfo is read here and kept in a field for onSyncResult. If there
         * is none, the request is skipped and null is returned.
         */
        protected String buildSyncSign(String... params) {
            registrationInfo = RegistrationStore.getInfo(appContext);
            String sync = null;
            if (registrationInfo != null) {
                long currentTimestamp = System.currentTimeMillis();
                // The same timestamp is used for the token and sent with the request.
                String token = registrationInfo.generateToken(currentTimestamp);
                sync = HttpApi.getStructure(token, params[0], currentTimestamp + "");
            }
            return sync;
        }

        /**
         * Closes the progress dialog, which handleLoginResult left open, and clears
         * loginInProgress on every path.
         */
        protected void onSyncResult(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            if (result != null) {
                HttpContactsDomain bean = ContactsJsonParser.parseContacts(result, commDBDAO,
                        registrationInfo.getUserId());
                loginInProgress = false;
                if (bean != null) {
                    // 200 saves the tabs, functions and new structure sign. 304 skips saving but
                    // routes the same way.
                    if (bean.getCode() == 200) {
                        if (bean.getData() != null) {
                            UserCustomization.saveTabsAndFunctions(bean.getData().getTabs(),
                                    bean.getData().getMoreFunctions());
                            UserInfoStore.getInstance(appContext, user.getUserId()).saveStructureSign(
                                    bean.getData().getSign(), bean.getData().getFlag());
                        }
                        // Without a signed agreement the agreement screen opens and this activity
                        // stays. Otherwise the current registration is saved, and the welcome page
                        // (when needsRegistrationUpdate is true) or the main tabs open, and this
                        // activity finishes.
                        if (!agreementSigned) {
                            Intent intent = new Intent(LoginActivity.this, CooperationAgreementActivity.class);
                            startActivity(intent);
                        } else if (needsRegistrationUpdate()) {
                            RegistrationStore.saveCurrent(appContext);
                            Intent intent = new Intent(LoginActivity.this, WelcomePageActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            RegistrationStore.saveCurrent(appContext);
                            Intent intent = new Intent(LoginActivity.this, MainTabFragmentActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else if (bean.getCode() == 304) {
                        if (!agreementSigned) {
                            Intent intent = new Intent(LoginActivity.this, CooperationAgreementActivity.class);
                            startActivity(intent);
                        } else if (needsRegistrationUpdate()) {
                            RegistrationStore.saveCurrent(appContext);
                            Intent intent = new Intent(LoginActivity.this, WelcomePageActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            RegistrationStore.saveCurrent(appContext);
                            Intent intent = new Intent(LoginActivity.this, MainTabFragmentActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // Any other code, or a response that failed to parse, clears the stored
                        // registration so the next launch does not skip login.
                        RegistrationStore.clearInfo(appContext);
                        Toast.makeText(appContext, "登录失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    RegistrationStore.clearInfo(appContext);
                    Toast.makeText(appContext, "登录失败", Toast.LENGTH_LONG).show();
                }
            } else {
                // With no response nothing is stored or cleared, and the user stays on this screen
                // with the dialog closed.
                loginInProgress = false;
            }
        }
    }

    /**
     * True when no last version code is stored, when it differs from the running app's version
     * code, or when the launch state is 0.
     */
    private boolean needsRegistrationUpdate() {
        String appVersion = commDBDAO.getLastVersionCode();
        return TextUtils.isEmpty(appVersion) || !TextUtils.equals(appVersion, YMengApp.getDeviceInfo().appVersionCode)
                || commDBDAO.getLaunchState() == 0;
    }

    /**
     * Counts the raw field text, including any spaces the formatter added, so fewer than 13
     * characters keeps the button disabled with the disabled color.
     */
    private void updateGetCodeButton() {
        if (codeRequesting || smsUsernameInput.getText().length() < 13) {
            getCodeButton.setTextColor(getResources().getColor(R.color.login_code_enable));
            getCodeButton.setEnabled(false);
        } else {
            getCodeButton.setTextColor(getResources().getColor(R.color.white));
            getCodeButton.setEnabled(true);
        }
    }

    // Dispatches login results, code request results and delayed scroll requests to the activity
    private static class LoginMessageHandler extends Handler {

        /**
         * The handler is reached by delayed messages and countdown posts that can outlive the
         * activity; a weak reference does not keep the activity in memory.
         */
        WeakReference<LoginActivity> activityRef;

        public LoginMessageHandler(LoginActivity activity) {
            activityRef = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity is collected or finishing are dropped. That
            // includes a login result, so no navigation follows.
            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                switch (msg.what) {
                    case 4116:
                        HttpLoginDomain response = (HttpLoginDomain) msg.obj;
                        if (response != null) {
                            activityRef.get().handleLoginResult(response);
                        } else {
                            activityRef.get().handleLoginResult(null);
                        }
                        break;

                    case 8213:
                        HttpBase result = (HttpBase) msg.obj;
                        if (result != null) {
                            activityRef.get().showErrorMessage(result);
                        }
                        break;

                    case 4117:
                        activityRef.get().startCountdown();
                        break;

                    case 4118:
                        activityRef.get().scrollToUsername();
                        break;

                    case 4119:
                        activityRef.get().scrollToPassword();
                        break;

                    case 4120:
                        activityRef.get().scrollToSmsUsername();
                        break;

                    case 4121:
                        activityRef.get().scrollToCode();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Needs stored info with a non-empty user id and an app version equal to the current one, so
     * after an app update the user must log in again.
     */
    private boolean isRegistered() {
        boolean isRegister = false;
        RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
        if (registrationInfo != null && !TextUtils.isEmpty(registrationInfo.getUserId())) {
            if (TextUtils.equals(registrationInfo.getAppVersion(), YMengApp.getDeviceInfo().appVersionCode)) {
                isRegister = true;
            }
        }
        return isRegister;
    }

    /**
     * Sends the whole task to the background instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The statistics event is recorded only when registration info exists at destroy time.
        if (RegistrationStore.getInfo(appContext) != null) {
            ActionStatistics.getInstance(appContext).record("11010002");
        }

        // rootLayout is null when onCreate skipped initViews. Recycling frees the bitmap decoded
        // in initViews, so the background must not be drawn after this.
        if (rootLayout != null) {
            Drawable d = rootLayout.getBackground();
            if (d != null && d instanceof BitmapDrawable) {
                ((BitmapDrawable) d).getBitmap().recycle();
            }
        }
    }

    private void uploadLogsIfWifi() {
        if (isWifiConnected(appContext)) {
            LogHelper.getInstance(appContext).uploadLogs();
        }
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null.
     */
    private boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
