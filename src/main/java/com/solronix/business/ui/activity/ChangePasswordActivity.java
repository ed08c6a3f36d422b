/*
 * Runs a two-step screen for changing a phone account's service password. First the phone number
 * and current password are checked against the server; then a new six-character password is typed
 * twice and submitted after a confirmation dialog. The verify button starts VerifyAccountTask,
 * whose result, handled on the main thread, either unlocks the second layout and sets verified or
 * clears fields depending on the returned code. The done button opens a dialog whose positive
 * button starts ChangePasswordTask, and that task reports through handler, which dismisses
 * passwordProgress first and then shows a toast, finishing the activity on success. Both tasks
 * sign their request with a token built from the stored RegistrationInfo and one shared
 * millisecond timestamp.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.text.PhoneNumberFormatter;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

public class ChangePasswordActivity extends BaseActivity {
    private Context context;
    private EditText phoneEdit;
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;

    private Button verifyButton;
    private Button doneButton;
    private LinearLayout secondLayout;

    private TitleBarHelper titleBar;
    private ProgressDialog verifyProgress;
    protected ProgressDialog passwordProgress;

    /**
     * Appended to the typed current password before hashing in the verify click handler. The
     * change request built later does not use it.
     */
    private final String salt = "ytcrm";
    private Dialog confirmDialog;

    /**
     * Set only by a successful verification result and cleared by the failure branches. The new
     * and confirm password watchers require it before they enable the done button.
     */
    private boolean verified = false;

    /**
     * Receives only ChangePasswordTask results. Code 1 means failure: toast only, so the user
     * stays on the form. Code 2 means success: toast, then the activity closes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, whatever its what value, so the progress shown by the
            // positive button is always closed. The field is set to null so the next submit builds
            // a new dialog. dismiss is guarded because it can throw IllegalArgumentException once
            // the dialog's window is detached.
            if (passwordProgress != null && passwordProgress.isShowing()) {
                try {
                    passwordProgress.dismiss();
                } catch (IllegalArgumentException e) {
                    // ignored
                }
                passwordProgress = null;
            }
            switch (msg.what) {

                case 1:
                    String result=(String) msg.obj;
                    Toast.makeText(context,result,Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    String result1=(String) msg.obj;
                    Toast.makeText(context,result1,Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.init(this);
        }
        // The layout must be set before initViews, whose findViewById calls would otherwise return
        // null.
        setChildContentView(R.layout.activity_change_password);
        setDefaultHeadContentView();
        // Must come before initTitleBar, which reads context.getResources() and would fail with a
        // null context.
        initContext();
        initViews();
        initTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again on every resume. It sets context to the application context, which the toasts
        // and the background tasks use instead of the activity.
        initContext();
    }

    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setBackButton(R.drawable.cceim_ic_return_title, null,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .setTitle("服务密码修改")
                .setContactNameClick(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setTitleInfo(8, context.getResources().getString(R.string.ymeng_open_card_title_reset), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reset action asks for confirmation first. resetForm runs only from
                        // the dialog's positive button, and the negative button gets null.
                        DialogUtils.createCommonDialog(ChangePasswordActivity.this, "提示", "重置会将所填信息全部清除，您确定要重置吗？", "确定", "取消",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        resetForm();
                                    }
                                }, null).show();
                    }
                });
    }

    /**
     * Empties all four fields and puts the screen back into step one. The verify button text and
     * color are reset too, and the two step-one fields become editable again after a successful
     * verification had disabled them.
     */
    private void resetForm() {
        phoneEdit.setText("");
        oldPwdEdit.setText("");
        newPwdEdit.setText("");
        confirmPwdEdit.setText("");
        // Uses INVISIBLE rather than GONE, so the second step keeps its space in the layout while
        // hidden.
        secondLayout.setVisibility(View.INVISIBLE);

        verifyButton.setText("开始验证");
        verifyButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));

        oldPwdEdit.setEnabled(true);
        phoneEdit.setEnabled(true);
        phoneEdit.requestFocus();
    }

    private void initViews() {
        phoneEdit = (EditText) findViewById(R.id.change_pwd_phone);
        oldPwdEdit = (EditText) findViewById(R.id.change_pwd_old_pwd);
        newPwdEdit = (EditText) findViewById(R.id.change_pwd_new_pwd);
        confirmPwdEdit = (EditText) findViewById(R.id.change_pwd_sure_new_pwd);
        verifyButton = (Button) findViewById(R.id.change_pwd_verify);
        doneButton = (Button) findViewById(R.id.change_pwd_done);
        secondLayout = (LinearLayout) findViewById(R.id.change_pwd_second);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            // Belongs to this one watcher. It swallows exactly the next onTextChanged call after a
            // format, whatever caused that call, and then formatting resumes.
            private boolean ignoreChange = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // the formatter edits the text itself, so skip the change it causes
                if (ignoreChange) {
                    ignoreChange = false;
                } else {
                    ignoreChange = true;
                    PhoneNumberFormatter.format(phoneEdit, s, start, count);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Verification needs both step-one fields. This watcher checks the old password
                // field because the phone field may be the one edited last. The old password
                // watcher below mirrors this check.
                if (s.length() > 0
                        && !TextUtils.isEmpty(oldPwdEdit.getText())) {
                    verifyButton.setEnabled(true);
                    verifyButton.setTextColor(getResources().getColor(
                            R.color.white));
                } else {
                    verifyButton.setEnabled(false);
                    verifyButton.setTextColor(getResources().getColor(
                            R.color.textColorGrayTwo));
                }
            }
        });
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    oldPwdEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });

        oldPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the phone watcher, seen from the other field. Whichever field
                // changes last decides the verify button state.
                if (s.length() > 0
                        && !TextUtils.isEmpty(phoneEdit.getText())) {
                    verifyButton.setEnabled(true);
                    verifyButton.setTextColor(getResources().getColor(
                            R.color.white));
                } else {
                    verifyButton.setEnabled(false);
                    verifyButton.setTextColor(getResources().getColor(
                            R.color.textColorGrayTwo));
                }
            }
        });
        newPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The done button needs both new-password fields at exactly six characters plus a
                // prior verification. For example, "123456" here with "12345" in confirm keeps it
                // disabled. The length is checked, not the content; equality is checked on click.
                if (s.length() == 6
                        && confirmPwdEdit.getText().length() == 6 && verified) {
                    doneButton.setEnabled(true);
                    doneButton.setTextColor(getResources().getColor(
                            R.color.white));
                } else {
                    doneButton.setEnabled(false);
                    doneButton.setTextColor(getResources().getColor(
                            R.color.textColorGrayTwo));
                }
            }
        });


        newPwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    confirmPwdEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });

        confirmPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the new password watcher, so typing the sixth character into either
                // field can enable the done button.
                if (s.length() == 6
                        && newPwdEdit.getText().length() == 6 && verified) {
                    doneButton.setEnabled(true);
                    doneButton.setTextColor(getResources().getColor(
                            R.color.white));
                } else {
                    doneButton.setEnabled(false);
                    doneButton.setTextColor(getResources().getColor(
                            R.color.textColorGrayTwo));
                }
            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    Message msg = new Message();
                    msg.what = 4;
                    handler.sendMessageDelayed(msg, 400);
                    return true;
                }
                return false;
            }
        });

        oldPwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the soft keyboard before verifying. performClick only fires when the
                // watchers have enabled the button, so pressing Done with an empty phone field
                // does nothing.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    if (verifyButton.isEnabled())
                        verifyButton.performClick();
                    return true;
                }
                return false;
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = oldPwdEdit.getText().toString();
                // The hash is lowercased before sending, so the request is the same whatever case
                // RegistrationStore.md5 returns.
                String md5Pwd = RegistrationStore.md5(pwd + salt)
                        .toLowerCase();
                // Any spaces are removed from the phone text, so "12 34" is sent as "1234". The
                // task runs off the main thread, and its result arrives after this click handler
                // returns.
                new VerifyAccountTask().execute(phoneEdit.getText()
                        .toString().replaceAll(" ", ""), md5Pwd);
                // A non-null verifyProgress is reused. onVerifyResult sets it to null after
                // dismissing it, so a fresh one is usually built on each click.
                if (verifyProgress == null)
                    verifyProgress = DialogUtils.createProgressDialog(
                            ChangePasswordActivity.this, null,
                            "正在进行帐号密码验证...", false);
                verifyProgress.show();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only check that the two new passwords match. The watchers compare
                // lengths only.
                if (!TextUtils.equals(newPwdEdit.getText().toString(), confirmPwdEdit
                        .getText().toString())) {
                    Toast.makeText(context, "两次密码输入不一致，请重新输入！",
                            Toast.LENGTH_LONG).show();
                } else {
                    // Dismisses any confirmation dialog already showing before building a new one.
                    // This way only one is ever referenced by confirmDialog.
                    if (confirmDialog != null
                            && confirmDialog.isShowing()) {
                        try {
                            confirmDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            // ignored
                        }
                        confirmDialog = null;
                    }
                    // The dialog has no title bar and uses a custom view. Its two buttons are
                    // wired below before the view is attached with setContentView.
                    confirmDialog = new Dialog(ChangePasswordActivity.this,
                            R.style.DisableDialogBorder);
                    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    View confirmView = LayoutInflater.from(context).inflate(
                            R.layout.dialog_common_taobao_theme, null);

                    TextView tv = (TextView) confirmView
                            .findViewById(R.id.tv_delete_info);
                    ImageView iv = (ImageView) confirmView
                            .findViewById(R.id.iv_title);

                    Button btnNegative = (Button) confirmView
                            .findViewById(R.id.btn_close);
                    Button btnPositive = (Button) confirmView
                            .findViewById(R.id.btn_ok);

                    // Cancel only closes the dialog. No request is sent and the form is left as it
                    // is.
                    btnNegative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                confirmDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                // ignored
                            }
                        }
                    });

                    // Shows the progress dialog, collects the four fields, starts the change
                    // request, and then closes the confirmation. The progress dialog stays open
                    // until handler receives the task's message.
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (passwordProgress == null) {
                                passwordProgress = DialogUtils
                                        .createProgressDialog(
                                                ChangePasswordActivity.this, null,
                                                "正在修改密码...", false);
                            }
                            passwordProgress.show();

                            // Spaces are stripped from the phone number the same way as in the
                            // verify request, so both calls send the same number.
                            String phone = phoneEdit.getText()
                                    .toString().replaceAll(" ", "");
                            // The current password is sent as typed here, without the salt or md5
                            // step the verify request uses.
                            String oldPwd = oldPwdEdit.getText()
                                    .toString();
                            String newPwd = newPwdEdit.getText()
                                    .toString();
                            String conPwd = confirmPwdEdit
                                    .getText().toString();

                            new ChangePasswordTask()
                                    .execute(phone, oldPwd, newPwd, conPwd);
                            try {
                                confirmDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                // ignored
                            }
                        }
                    });

                    tv.setText("您确定要修改该手机号码的服务密码吗？");
                    iv.setImageResource(R.drawable.ym_ic_query);
                    confirmDialog.setContentView(confirmView);
                    // Only the two buttons can close the dialog. A touch outside it is ignored.
                    confirmDialog.setCanceledOnTouchOutside(false);
                    try {
                        confirmDialog.show();
                        WindowManager.LayoutParams layoutParams = confirmDialog
                                .getWindow().getAttributes();
                        // Integer division runs first. For example, a 1080-pixel screen gives 1080
                        // / 5 = 216, then 216 * 4 = 864 pixels, which is four fifths of the width,
                        // rounded down to a multiple of four.
                        layoutParams.width = DisplayUtils.screenWidth / 5 * 4;
                        confirmDialog.getWindow().setAttributes(layoutParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                        confirmDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Uses the application context, which is not tied to this activity's lifetime. A new
     * TitleBarHelper is also built here, and initTitleBar replaces it during onCreate.
     */
    private void initContext() {
        context = getApplicationContext();
        titleBar = new TitleBarHelper(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the change request on a background thread. The HttpBase result is passed back on the
     * main thread to onChangeResult, which turns it into a handler message.
     */
    private final class ChangePasswordTask extends
            AsyncTask<String, Integer, Object> {
        @Override
        protected Object doInBackground(String... params) {
            return changePassword(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onChangeResult((HttpBase) result);
        }

        protected HttpBase changePassword(String... params) {
            String t = "";
            RegistrationInfo info = RegistrationStore
                    .getInfo(context);

            // The same timestamp feeds the token and is sent as its own parameter. Without stored
            // RegistrationInfo, t keeps its initial value and no token is generated.
            long timestamp = System.currentTimeMillis();
            if (info != null) {
                t = info.generateToken(timestamp);
            }
            // The parameters follow the execute order used by the positive button: phone, old
            // password, new password, confirm password.
            HttpBase message = HttpApi.modifyPassword(
                    t,
                    params[0],
                    params[1],
                    params[2],
                    params[3],
                    String.valueOf(timestamp));
            return message;
        }

        /**
         * Maps the server reply to a handler message: 200 becomes what 2 (success text), and any
         * other code becomes what 1 with the server's msg, or a fallback text when msg is empty. A
         * null result also becomes what 1.
         */
        protected void onChangeResult(HttpBase result) {
            super.onPostExecute(result);
            if (result != null) {
                Message msg = handler.obtainMessage();
                if (result.code != 200) {
                    String failReason = result.msg;
                    if (TextUtils.isEmpty(failReason)) {
                        failReason = "服务密码修改失败，请稍候再试！";
                    }
                    // For 401 a ReLoginTask starts and the server message is shown at once.
                    // msg.what stays 0, so handler only closes the progress dialog and the user
                    // stays on the screen.
                    if (result.code == 401) {
                        new ReLoginTask(context).execute("");
                        Toast.makeText(context, result.msg, Toast.LENGTH_LONG).show();
                    } else {
                        msg.obj = failReason;
                        msg.what = 1;
                    }
                } else {
                    msg.obj = "服务密码修改成功";
                    msg.what = 2;
                }
                // The message is sent even on the 401 path. That send is what dismisses
                // passwordProgress there.
                handler.sendMessage(msg);
            } else {
                // A null HttpBase is treated as a failed change, and the fallback text is shown
                // through handler code 1.
                handler.obtainMessage(1, "服务密码修改失败，请稍候再试！").sendToTarget();
            }
        }

    }

    /**
     * Sends the phone and hashed password for checking on a background thread. onVerifyResult
     * applies the outcome to the form on the main thread.
     */
    class VerifyAccountTask extends
            AsyncTask<String, Integer, Object> {
        @Override
        protected Object doInBackground(String... params) {
            return verifyAccount(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onVerifyResult((HttpBase) result);
        }

        /**
         * Builds the token the same way as changePassword. params[0] is the phone without spaces
         * and params[1] is the lowercase md5 hash.
         */
        protected HttpBase verifyAccount(String... params) {
            RegistrationInfo info = RegistrationStore
                    .getInfo(context);
            String t = "";
            long timestamp = System.currentTimeMillis();
            if (info != null) {
                t = info.generateToken(timestamp);
            }
            HttpBase message = HttpApi
                    .checkPhoneNumberAndPassword(t, params[0],
                            params[1], timestamp + "");
            return message;
        }

        /**
         * Closes the verify progress dialog first, on every path, including a null result. A null
         * result changes nothing else on the form.
         */
        protected void onVerifyResult(HttpBase result) {
            super.onPostExecute(result);
            if (verifyProgress != null && verifyProgress.isShowing()) {
                try {
                    verifyProgress.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                verifyProgress = null;
            }
            if (result != null) {
                if (TextUtils.isEmpty(result.msg)) {

                }
                // On success, verification locks the step-one inputs, reveals the second layout
                // and moves focus to the new password field.
                if (result.code == 200) {
                    Toast.makeText(getApplicationContext(),
                            "服务密码验证成功", Toast.LENGTH_LONG).show();
                    verified = true;
                    secondLayout.setVisibility(View.VISIBLE);
                    // Disabling the verify button and both step-one fields keeps the verified
                    // credentials from changing before the change request is sent.
                    verifyButton.setEnabled(false);
                    verifyButton.setText("验证成功");
                    phoneEdit.setEnabled(false);
                    oldPwdEdit.setEnabled(false);

                    newPwdEdit.requestFocus();

                    // The new-password watchers only react to edits. If the fields already held
                    // six characters before verification succeeded, the done button state is set
                    // here directly.
                    if (newPwdEdit.getText().length() == 6
                            && confirmPwdEdit.getText().length() == 6) {
                        doneButton.setEnabled(true);
                        doneButton.setTextColor(getResources().getColor(
                                R.color.white));
                    } else {
                        doneButton.setEnabled(false);
                        doneButton.setTextColor(getResources().getColor(
                                R.color.textColorGrayTwo));
                    }

                } else {
                    // For code 907, verification is reset and both step-one fields are cleared,
                    // with focus back on the phone field.
                    if (result.code == 907) {
                        Toast.makeText(ChangePasswordActivity.this.getApplicationContext(),
                                "手机号码不存在，请重新输入！", Toast.LENGTH_LONG)
                                .show();
                        verified = false;
                        phoneEdit.setText("");
                        oldPwdEdit.setText("");
                        phoneEdit.requestFocus();
                    } else if (result.code == 614) {
                        Toast.makeText(ChangePasswordActivity.this.getApplicationContext(),
                                "服务密码错误，请重新输入！", Toast.LENGTH_LONG)
                                .show();
                        verified = false;
                        oldPwdEdit.setText("");
                    } else {
                        // For 401 a relogin starts and a mapped message appears for 5000 ms.
                        // verified and the fields are left unchanged on this path.
                        if (result.code == 401) {
                            new ReLoginTask(ChangePasswordActivity.this.context)
                                    .execute("");
                            SuperToastFactory.create(context, ErrorMessages
                                            .getInstance().getMessage(
                                                    result.code,
                                                    result.msg),
                                    SuperToast.ToastStyle.DEFAULT, 5000).show();
                        } else {
                            // Any other code shows the text ErrorMessages maps from the code and
                            // the server message. Verification is reset and the current password
                            // is cleared.
                            SuperToastFactory.create(context, ErrorMessages
                                            .getInstance().getMessage(
                                                    result.code,
                                                    result.msg),
                                    SuperToast.ToastStyle.DEFAULT, 5000).show();
                            verified = false;
                            oldPwdEdit.setText("");
                        }
                    }
                }
            }
        }
    }

}
