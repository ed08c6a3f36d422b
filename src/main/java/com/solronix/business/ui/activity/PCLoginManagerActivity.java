/*
 * Lets the user confirm or end a web-client login that was started by scanning a QR code. The
 * launching intent's IS_SCAN_OR_QUERY extra picks the mode: in scan mode the main button sends a
 * login request built from a registration token and the UUID held by CaptureActivity, and in query
 * mode it asks for confirmation and sends a kick request. Both requests run on BaseAsyncTask
 * subclasses whose results dismiss the shared progress dialog; a 200 login reply sets the static
 * loginSuccess flag, and a 100500 reply switches the screen into a rescan state. The back key, the
 * title back button, the cancel link, a successful login and starting a logout all return to
 * MainTabFragmentActivity and finish this activity.
 */
package com.solronix.business.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpQrcodeReqDomain;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.zxing.activity.CaptureActivity;

/**
 * 管理网页端登录Activity
 */
public class PCLoginManagerActivity extends BaseActivity implements View.OnClickListener {
    private ProgressDialog progressDialog;
    //向后台请求的结果
    private boolean needRescan;
    //启动这个Activity是扫码还是查询
    private boolean isScanOrQuery;
    /**
     * Static, so it outlives this activity instance and is read or overwritten by other classes
     * through the accessors below; here it is set true only by a 200 login reply and false
     * whenever an ExitPcTask is constructed.
     */
    private static boolean loginSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_pclogin_manager);
        setDefaultHeadContentView();
        readIntentFlag();
        initViews();
        initTitleBar();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the main tab screen instead of only finishing, so the user lands there
        // whichever way this screen was opened.
        returnToMain();
    }

    private void readIntentFlag() {
        // A missing extra counts as scan mode (true); false means the screen was opened to show an
        // existing web login.
        isScanOrQuery = getIntent().getBooleanExtra("IS_SCAN_OR_QUERY", true);
    }

    private void initViews() {
        TextView tvPclogin = (TextView) findViewById(R.id.tv_pclogin_status);
        TextView tvPcloginHint = (TextView) findViewById(R.id.tv_pclogin_hint);
        Button btnPclogin = (Button) findViewById(R.id.btn_pclogin);
        TextView tvCancelLogin = (TextView) findViewById(R.id.tv_cancel_login);
        // Both clickable views route to onClick below, which switches on the view id.
        btnPclogin.setOnClickListener(this);
        tvCancelLogin.setOnClickListener(this);

        //根据不同的进入方式显示不同的状态
        if (!isScanOrQuery) {
            //是通过查询到状态进入的
            tvPclogin.setText("您已在浏览器上登录网页版远盟");
            // Query mode: the main button becomes a red logout button, and the cancel link is
            // hidden and made unclickable.
            btnPclogin.setText("退出");

            Drawable drawable = getResources().getDrawable(R.drawable.common_btn_red_bg);
            btnPclogin.setBackgroundDrawable(drawable);

            tvCancelLogin.setVisibility(View.INVISIBLE);
            tvCancelLogin.setClickable(false);
        }

        //扫码登录失败后显示
        if (needRescan) {
            // needRescan starts false and is set only by a 100500 login reply, which calls
            // initViews again; this block then replaces the button listener set earlier in the
            // same call with one that reopens the scanner in PC-login mode, and hides the cancel
            // link.
            tvPcloginHint.setVisibility(View.VISIBLE);
            btnPclogin.setText("重新扫码登录");
            Drawable drawable = getResources().getDrawable(R.drawable.login_btn_orange);
            btnPclogin.setBackgroundDrawable(drawable);
            btnPclogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PCLoginManagerActivity.this, CaptureActivity.class);
                    intent.putExtra("IS_PCLOGIN", true);
                    startActivity(intent);
                }
            });

            tvCancelLogin.setVisibility(View.INVISIBLE);
            tvCancelLogin.setClickable(false);
        }
    }

    private void returnToMain() {
        Intent intent = new Intent(this, MainTabFragmentActivity.class);
        startActivity(intent);
        finish();
    }

    private void initTitleBar() {
        new TitleBarHelper(this)
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    public void onClick(View v) {
                        returnToMain();
                    }
                })
                .setTitle("网页版远盟")
                .setContactNameClick(0, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pclogin:
                if (isScanOrQuery) {
                    RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
                    // One timestamp feeds both generateToken and reqTimestamp so the two agree;
                    // with no stored registration info the token is sent as an empty string.
                    long time = System.currentTimeMillis();
                    String token = (registrationInfo != null) ? registrationInfo.generateToken(time) : "";
                    // The UUID is whatever CaptureActivity currently holds.
                    String uuid = CaptureActivity.getPcLoginUuid();
                    HttpQrcodeReqDomain httpQrcodeReqDomain = new HttpQrcodeReqDomain();
                    httpQrcodeReqDomain.setToken(token);
                    httpQrcodeReqDomain.setUuid(uuid);
                    httpQrcodeReqDomain.reqTimestamp = "" + time;
                    new LoginPcTask().execute(new HttpQrcodeReqDomain[]{httpQrcodeReqDomain});
                } else {

                    // Query mode: the logout request is only built and sent from the confirm
                    // listener of this dialog.
                    alarmDialog = DialogUtils.createCommonDialog(this, "提示", "您确定要退出网页版远盟？", "确定", "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The progress dialog is created and shown only while the field is
                            // still null; once set it stays set, so later taps do not create or
                            // show it again.
                            if (progressDialog == null) {
                                progressDialog = DialogUtils.createProgressDialog(PCLoginManagerActivity.this, null, "正在退出网页版远盟，请稍等...", false);
                                progressDialog.show();
                            }
                            //进行退出操作
                            long time = System.currentTimeMillis();
                            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
                            String token = registrationInfo != null ? registrationInfo.generateToken(time) : "";
                            String uuid = CaptureActivity.getPcLoginUuid();
                            HttpQrcodeReqDomain domain = new HttpQrcodeReqDomain();
                            domain.setToken(token);
                            domain.setUuid(uuid);
                            domain.reqTimestamp = "" + time;
                            // The UUID was already copied into domain above, so the reset to "0"
                            // inside the ExitPcTask constructor does not change this request; that
                            // constructor also returns to the main screen before the kick request
                            // runs.
                            new ExitPcTask().execute(new HttpQrcodeReqDomain[]{domain});
                        }

                    }, null
                    );

                    try {
                        alarmDialog.show();

                        WindowManager.LayoutParams lp = alarmDialog.getWindow().getAttributes();
                        // Integer arithmetic divides before multiplying, e.g. a 1080-pixel screen
                        // width gives 1080 / 5 * 4 = 864.
                        lp.width = DisplayUtils.screenWidth / 5 * 4; /*设置宽度为5分之4*/
                        alarmDialog.getWindow().setAttributes(lp);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If showing or resizing the dialog throws, the trace is printed and the
                        // field is cleared.
                        alarmDialog = null;
                    }

                }
                break;
            case R.id.tv_cancel_login:
                if (progressDialog == null) {
                    progressDialog = DialogUtils.createProgressDialog(PCLoginManagerActivity.this, null, "正在登录网页版远盟，请稍等...", false);
                    progressDialog.show();
                }
                returnToMain();
                break;
        }
    }

    /**
     * Sends the kick request in the background and dismisses the progress dialog when the reply
     * arrives; the reply's code is not examined.
     */
    private class ExitPcTask extends BaseAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return exitPcLogin((HttpQrcodeReqDomain[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleExitResult((HttpBase) result);
        }

        protected HttpBase exitPcLogin(HttpQrcodeReqDomain... httpLoginParams) {
            return HttpApi.qrcodeKick(httpLoginParams[0]);
        }

        protected void handleExitResult(HttpBase loginPCBaseHttpData) {
            // Hands the result to BaseAsyncTask's own onPostExecute before the local handling.
            super.onPostExecute(loginPCBaseHttpData);

            //dismiss
            if (progressDialog != null && progressDialog.isShowing()) {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, which can happen here because the constructor has already finished the
                // activity; the exception is only printed.
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs when the task object is created, before execute: it sets the stored UUID to "0",
         * clears the login flag and leaves for the main screen.
         */
        private ExitPcTask() {
            CaptureActivity.setPcLoginUuid("0");
            loginSuccess = false;
            returnToMain();
        }
    }

    /**
     * Sends the QR login request in the background; back on the UI thread the reply decides
     * between success, rescan and an error toast.
     */
    private class LoginPcTask extends BaseAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return requestLogin((HttpQrcodeReqDomain[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleLoginResult((HttpBase) result);
        }

        protected HttpBase requestLogin(HttpQrcodeReqDomain... params) {
            return HttpApi.qrcodeLogin(params[0]);
        }

        protected void handleLoginResult(HttpBase result) {
            super.onPostExecute(result);

            //dismiss
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // The progress dialog is dismissed before this check, so it does not stay up even when
            // the activity is already closing.
            if (isFinishing()) {
                // 当前activity正在结束，不做UI操作
                return;
            }

            if (result == null) {
                // 未知原因
                Toast.makeText(PCLoginManagerActivity.this, "未知异常", Toast.LENGTH_LONG).show();
            } else {
                // Code 200 sets loginSuccess and returns to the main screen; code 100500 sets
                // needRescan and rebuilds the views into the rescan state; any other code shows
                // the server message mapped through ErrorMessages, or a generic failure toast when
                // the message is empty.
                switch (result.getCode()) {
                    // Suc
                    case 200:
                        loginSuccess = true;
                        returnToMain();
                        break;
                    // Fail
                    case 100500:
                        needRescan = true;
                        initViews();
                        break;
                    default:
                        if (!TextUtils.isEmpty(result.getMsg()))
                            Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(result.code, result.getMsg()), Toast.LENGTH_SHORT).show();
                        else {
                            Toast.makeText(PCLoginManagerActivity.this, "服务器响应失败，请稍候再试。", Toast.LENGTH_LONG).show();
                        }
                        break;

                }
            }
        }
    }

    /**
     * Reads the shared flag, which keeps its value across instances of this activity.
     */
    public static boolean getLoginSuccess() {
        return loginSuccess;
    }

    /**
     * Overwrites the shared flag for every later getLoginSuccess call.
     */
    public static void setLoginSuccess(boolean loginSuccess) {
        PCLoginManagerActivity.loginSuccess = loginSuccess;
    }
}
