/*
 * Sets a six-character login password entered twice and sends its MD5 hash to the server on a
 * background task. Two text watchers enable the confirm button only while both fields are
 * non-empty. The button, or the keyboard's done action, checks length and equality, shows a
 * progress dialog and starts PasswordChangeTask. Validation errors and the server result all come
 * back as Messages to one handler. The handler first dismisses the dialog, then either shows a
 * toast (what 1) or sends a broadcast carrying the success text (what 2). Pending messages are
 * removed in onDestroy.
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
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;

public class SetPasswordActivity extends BaseActivity {
    /**
     * Created on a valid click and set back to null by the handler after dismissal, so the next
     * submission builds a new dialog.
     */
    protected ProgressDialog progressDialog;

    private Context context;
    private EditText passwordInput;
    private EditText confirmInput;
    private Button confirmButton;
    /**
     * The two fill flags are kept separately because each watcher sees only its own field but must
     * decide the button state from both.
     */
    private boolean passwordInputFilled = false;
    private boolean confirmInputFilled = false;
    private TitleBarHelper titleBar;

    /**
     * Bound to the thread that constructs the activity, so results posted from the task's
     * onPostExecute and from click handlers are handled there.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every message, whether error or success, first closes a showing progress dialog; the
            // IllegalArgumentException that dismiss can throw is caught so the toast or broadcast
            // still happens.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                progressDialog = null;
            }

            switch (msg.what) {
                case 1: {
                    // sendEmptyMessage(1) leaves obj null, and an empty server message also falls
                    // back to the default failure text.
                    String errMsg = (String) msg.obj;
                    if (TextUtils.isEmpty(errMsg)) {
                        errMsg = "设置登录密码失败";
                    }
                    Toast.makeText(SetPasswordActivity.this.context, errMsg,
                            Toast.LENGTH_SHORT).show();
                }
                break;

                case 2: {
                    // Success is reported by a broadcast with a fixed action and the message text
                    // in the "msg" extra rather than a toast here.
                    Intent intent = new Intent();
                    intent.setAction("com.solronix.business.broadcast.alarm");
                    intent.putExtra("msg", "设置登录密码成功，请重新登录！");
                    context.sendBroadcast(intent);
                }
                break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.set_password);
        setDefaultHeadContentView();
        initContext();
        initViews();
        initTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initContext runs again on every resume, reassigning context and replacing titleBar with
        // a new helper.
        initContext();
    }

    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setTitle("设置登录密码").setContactNameClick(0, null);
    }


    private void initViews() {

        confirmButton = (Button) findViewById(R.id.btn_done);
        passwordInput = (EditText) findViewById(R.id.et_passwd1);
        confirmInput = (EditText) findViewById(R.id.et_passwd2);


        passwordInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Example: with the confirm field already filled, typing one character here
                // enables the button and turns its text white; deleting it disables the button
                // again.
                if (s.length() > 0) {
                    passwordInputFilled = true;
                } else {
                    passwordInputFilled = false;
                }
                if (passwordInputFilled && confirmInputFilled) {
                    confirmButton.setTextColor(getResources().getColor(R.color.white));
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));

                    confirmButton.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        confirmInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    confirmInputFilled = true;
                } else {
                    confirmInputFilled = false;
                }
                if (passwordInputFilled && confirmInputFilled) {
                    confirmButton.setTextColor(getResources().getColor(R.color.white));

                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));

                    confirmButton.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Only the keyboard's done action is handled: it hides the keyboard and submits only when
        // the button is enabled. Returning true for that action consumes it.
        confirmInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    if (confirmButton.isEnabled()) {
                        confirmButton.performClick();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String p1 = passwordInput.getText().toString();
                String p2 = confirmInput.getText().toString();
                Message msg;
                // Both entries must be exactly six characters; for example, "12345" is rejected
                // here before equality is checked.
                if (p1.length() != 6 || p2.length() != 6) {
                    msg = new Message();
                    msg.obj = "输入的新密码位数不对，请检查重新输入！";
                    msg.what = 1;
                    SetPasswordActivity.this.handler.sendMessage(msg);
                } else if (!TextUtils.equals(p1, p2)) {
                    msg = new Message();
                    msg.obj = "两次输入的密码不一致！";
                    msg.what = 1;
                    SetPasswordActivity.this.handler.sendMessage(msg);
                } else {
                    // Reuses an existing dialog if one is still referenced; it is shown before the
                    // task starts so the handler always has one to dismiss.
                    if (progressDialog == null) {
                        progressDialog = DialogUtils.createProgressDialog(SetPasswordActivity.this, null, "正在修改密码...", false);
                    }
                    progressDialog.show();
                    // Both fields are hashed before they are handed to the task, so the request
                    // carries the hashes rather than the typed text.
                    p1 = RegistrationStore.md5(p1);
                    p2 = RegistrationStore.md5(p2);
                    new PasswordChangeTask().execute(new String[]{p1, p2});
                }
            }
        });
    }

    private void initContext() {
        context = getApplicationContext();
        titleBar = new TitleBarHelper(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping queued messages keeps the handler from showing toasts or broadcasting after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs the request off the main thread and hands the result to onResult on the main thread.
     */
    private final class PasswordChangeTask extends AsyncTask<String, String, HttpBase> {
        @Override
        protected HttpBase doInBackground(String... params) {
            return requestPasswordChange(params);
        }

        @Override
        protected void onPostExecute(HttpBase result) {
            onResult(result);
        }

        protected HttpBase requestPasswordChange(String... params) {
            HttpBase result = null;
            RegistrationInfo info = RegistrationStore.getInfo(context);
            // The same timestamp feeds both the token and the time parameter, so the two values
            // sent agree.
            long time = System.currentTimeMillis();
            // Without stored registration info, no request is made and the null result becomes a
            // generic failure in onResult.
            if (info != null) {
                result = HttpApi.setPassword(info.generateToken(time), params[0], params[1], String.valueOf(time));
            }
            return result;
        }

        protected void onResult(HttpBase result) {
            super.onPostExecute(result);
            if (result != null) {

                // obtainMessage leaves what at 0, which no handler case matches; only the branches
                // below that set what trigger a toast or broadcast.
                Message msg = SetPasswordActivity.this.handler.obtainMessage();

                if (result.code == 200) {
                    msg.obj = "设置登录密码成功，请重新登录！";
                    msg.what = 2;
                } else if (result.code == 401) {
                    new ReLoginTask(context).execute(new String[]{""});
                    Toast.makeText(context, "您无此操作权限", Toast.LENGTH_LONG).show();
                } else {
                    msg.obj = result.msg;
                    msg.what = 1;
                }
                SetPasswordActivity.this.handler.sendMessage(msg);
            } else {
                // A null result, either from missing registration info or from HttpApi returning
                // null, shows the default failure text.
                SetPasswordActivity.this.handler.sendEmptyMessage(1);
            }
        }
    }
}
