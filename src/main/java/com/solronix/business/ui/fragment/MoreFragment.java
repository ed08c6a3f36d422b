/*
 * Builds the "more" tab: it shows the signed-in staff member's name, credit and avatar from the
 * local per-user store, then refreshes them from the server through UserInfoTask each time the
 * fragment resumes or is shown again. Rows are shown or hidden by the stored login way and by the
 * three-flag function list from UserCustomization, and row clicks open the matching screens. An
 * EventBus subscription, held from onCreateView to onDestroyView, reacts to values posted from the
 * login and "me" screens. Logout is confirmed in a dialog, then LogoutTask calls the server,
 * clears the stored registration and restarts at the login screen, with the loggingOut flag
 * blocking a second run.
 */
package com.solronix.business.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.config.AppConfigManager;
import com.solronix.business.config.UserCustomization;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.UserInfoDomain;
import com.solronix.business.domain.event.ValueHolder;
import com.solronix.business.im.media.ChatErrorNotifier;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.tools.share.ShareHelper;
import com.solronix.business.ui.activity.AboutActivity;
import com.solronix.business.ui.activity.ChangeLocalPwd;
import com.solronix.business.ui.activity.HelpActivity;
import com.solronix.business.ui.activity.LoginActivity;
import com.solronix.business.ui.activity.MeActivity;
import com.solronix.business.ui.activity.SetPasswordActivity;
import com.solronix.business.ui.activity.SettingsActivity;
import com.solronix.business.ui.activity.UserIntegralActivity;
import com.solronix.business.ui.base.BaseFragment2;
import com.solronix.business.web.CommingSoonWebActivity;
import com.solronix.business.web.NewVersionWebActivity;
import com.makeramen.roundedimageview.RoundedImageView;
import com.solronix.business.zxing.activity.CaptureActivity;

import de.greenrobot.event.EventBus;

/**
 * Serves as the shared click listener for most rows; the three password rows get their own
 * anonymous listeners in onActivityCreated instead.
 */
public class MoreFragment extends BaseFragment2 implements View.OnClickListener {

    /**
     * Created on the first confirmed logout and set back to null when LogoutTask finishes, so a
     * later logout builds a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt on every showLogoutDialog call, and set to null when showing it fails.
     */
    private Dialog logoutDialog;
    private RelativeLayout scanLayout, referLayout, redeemLayout, settingsLayout, aboutLayout,
            feeLayout, helpLayout, loginLayout, shareLayout, modifyLoginPwdLayout, setLoginPwdLayout, modifyPayPwdLayout, newVersionLayout;
    private LinearLayout meLayout;
    private RelativeLayout integralLayout;
    private View scanDivider, redeemDivider, integralDivider;
    private RoundedImageView avatarImage;
    private TextView nameText, integralText;
    private Button exitButton;
    private Context appContext;
    /**
     * A boxed Boolean that is unboxed in the confirm handler, so it must be set in onCreate before
     * any click can read it; true while a LogoutTask is running.
     */
    private Boolean loggingOut;
    /**
     * Read once in onCreate and not refreshed here; view setup and onEvent look up UserInfoStore
     * with this cached user id, while both tasks read RegistrationStore again on their own.
     */
    private RegistrationInfo registrationInfo;
    /**
     * Set only in onCreateView; onEvent and applyUserInfo compare newer URLs against it to avoid
     * reloading the same image.
     */
    private String avatarUrl;// 头像路径

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stores, image loader and background tasks use this application context, so those
        // calls do not depend on getActivity() still returning an activity.
        appContext = getActivity().getApplicationContext();
        loggingOut = false;
        registrationInfo = RegistrationStore.getInfo(appContext);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_more, null, false);
        initTitleBar(root);
        // Paired with the unregister in onDestroyView, so each new view registers once after the
        // previous one was released.
        EventBus.getDefault().register(this);
        // 标题
        titleBar.setTitle(new String[]{"更多"});
        integralLayout = (RelativeLayout) root.findViewById(R.id.rl_integral);
        redeemLayout = (RelativeLayout) root.findViewById(R.id.rl_redeem);
        scanLayout = (RelativeLayout) root.findViewById(R.id.rl_scan);
        referLayout = (RelativeLayout) root.findViewById(R.id.rl_tuijian);
        feeLayout = (RelativeLayout) root.findViewById(R.id.rl_zifei);
        settingsLayout = (RelativeLayout) root.findViewById(R.id.rl_shezhi);
        aboutLayout = (RelativeLayout) root.findViewById(R.id.rl_guanyu);
        shareLayout = (RelativeLayout) root.findViewById(R.id.rl_share);
        helpLayout = (RelativeLayout) root.findViewById(R.id.rl_help);
        meLayout = (LinearLayout) root.findViewById(R.id.ll_me);
        avatarImage = (RoundedImageView) root.findViewById(R.id.me_imageView2);
        nameText = (TextView) root.findViewById(R.id.me_textView2);
        integralText = (TextView) root.findViewById(R.id.integral_textView3);
        exitButton = (Button) root.findViewById(R.id.more_exit);
        modifyLoginPwdLayout = (RelativeLayout) root.findViewById(R.id.rl_modify_login_pwd);
        modifyPayPwdLayout = (RelativeLayout) root.findViewById(R.id.rl_modify_jiesuan_pwd);
        setLoginPwdLayout = (RelativeLayout) root.findViewById(R.id.rl_set_login_pwd);
        loginLayout = (RelativeLayout) root.findViewById(R.id.rl_login);
        newVersionLayout = (RelativeLayout) root.findViewById(R.id.rl_new_version);
        integralDivider = root.findViewById(R.id.view_line_integral);
        redeemDivider = root.findViewById(R.id.view_line_redeem);
        scanDivider = root.findViewById(R.id.view_line_scan);
        // 获取存储的用户信息
        String name = "";
        // Defaults to 1 when no registration is stored, which shows the modify-login-password row
        // and hides the set-password row.
        int loginWay = 1;
        if (null != registrationInfo) {
            loginWay = UserInfoStore.getInstance(appContext, registrationInfo.getUserId()).getLoginWay();
            name = UserInfoStore.getInstance(appContext, registrationInfo.getUserId()).getStaffName();
            avatarUrl = UserInfoStore.getInstance(appContext, registrationInfo.getUserId()).getPhotoUrl();
            // The credit text keeps its layout default when there is no stored registration.
            integralText.setText(UserInfoStore.getInstance(appContext, registrationInfo.getUserId()).getCredit());
        }
        // 根据用户的登录方式来隐藏不同的view
        if (loginWay == 1) {
            modifyLoginPwdLayout.setVisibility(View.VISIBLE);
            setLoginPwdLayout.setVisibility(View.GONE);
        } else {
            modifyLoginPwdLayout.setVisibility(View.GONE);
            setLoginPwdLayout.setVisibility(View.VISIBLE);
        }


        // Passes the avatar URL to AppConfigManager as the user key; it is still null here when no
        // registration is stored.
        AppConfigManager.getInstance(appContext).setUserKey(avatarUrl);

        // 显示用户相关信息
        nameText.setText(name);
        // A null or empty URL shows the placeholder portrait; otherwise the loader uses the same
        // placeholder while it fetches.
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarImage.setImageResource(R.drawable.centre_ic_unknown_portrait);
        } else {
            ImageLoaderHelper.getInstance(appContext).load(avatarUrl, avatarImage, R.drawable.centre_ic_unknown_portrait);
        }
        redeemLayout.setOnClickListener(this);
        scanLayout.setOnClickListener(this);
        referLayout.setOnClickListener(this);
        feeLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        meLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        integralLayout.setOnClickListener(this);
        newVersionLayout.setOnClickListener(this);


        //判断显示哪些功能
        String[] moreFunctions = UserCustomization.getMoreFunctions();
        // The flags apply only when exactly three entries are returned; null or any other length
        // leaves every row visible. A row stays visible only if its flag equals "1": index 0
        // covers the integral and redeem rows with their dividers, index 1 the scan row, index 2
        // the pay-password row. For example {"1","0","1"} hides only the scan row and its divider.
        if (moreFunctions != null && moreFunctions.length == 3) {
            if (!TextUtils.equals(moreFunctions[0], "1")) {
                integralLayout.setVisibility(View.GONE);
                redeemLayout.setVisibility(View.GONE);
                integralDivider.setVisibility(View.GONE);
                redeemDivider.setVisibility(View.GONE);
            }
            if (!TextUtils.equals(moreFunctions[1], "1")) {
                scanLayout.setVisibility(View.GONE);
                scanDivider.setVisibility(View.GONE);
            }
            if (!TextUtils.equals(moreFunctions[2], "1")) {
                modifyPayPwdLayout.setVisibility(View.GONE);
            }
        }
        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These three rows are wired here with their own listeners rather than through the switch
        // in onClick, which has no case for them.
        modifyLoginPwdLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionStatistics.getInstance(MoreFragment.this.getActivity()).record("11050000");
                final Intent intent = new Intent(MoreFragment.this.getActivity(), ChangeLocalPwd.class);
                startActivity(intent);
            }
        });

        modifyPayPwdLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final Intent intent = new Intent(MoreFragment.this
                        .getActivity(), ChangeLocalPwd.class);

                // putExtra(String, byte) stores a Byte, so the receiver finds it only with a byte
                // getter; the login-password row starts the same activity with no extra.
                intent.putExtra("mode", (byte) 1);// 修改结算密码标志
                MoreFragment.this.getActivity().startActivity(intent);
            }
        });

        // 跳转到设置登录密码页面
        setLoginPwdLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MoreFragment.this.getActivity(), SetPasswordActivity.class);
                startActivity(intent);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mode 0 refreshes the header only and never navigates on its own.
        new UserInfoTask(0).execute("");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a fragment through FragmentTransaction hide/show does not call onResume, so the
        // refresh is repeated here when it becomes visible.
        if (!hidden) {
            new UserInfoTask(0).execute("");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bus stops calling onEvent, whose code touches views that no longer exist.
        EventBus.getDefault().unregister(this);
    }

    /**
     * In this EventBus version a public method named onEvent receives posted ValueHolder events.
     * The value is compared with the simple class names of LoginActivity and MeActivity, and any
     * other value is ignored. After login, the server refresh runs and the password rows are
     * chosen again by login way; after MeActivity, the avatar is reloaded from the store when its
     * URL differs.
     */
    public void onEvent(ValueHolder event) {
        if (LoginActivity.class.getSimpleName().equals(event.getValue()) ||
                MeActivity.class.getSimpleName().equals(event.getValue())) {
            if (LoginActivity.class.getSimpleName().equals(event.getValue())) {
                new UserInfoTask(0).execute("");

                int loginWay = 1;
                if (null != registrationInfo) {
                    loginWay = UserInfoStore.getInstance(appContext, registrationInfo.getUserId()).getLoginWay();
                }
                // 根据用户的登录方式来隐藏不同的view
                if (loginWay == 1) {
                    modifyLoginPwdLayout.setVisibility(View.VISIBLE);
                    setLoginPwdLayout.setVisibility(View.GONE);
                } else {
                    modifyLoginPwdLayout.setVisibility(View.GONE);
                    setLoginPwdLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // This local shadows the field; the comparison below uses this.avatarUrl as
                // captured at view creation, so a URL equal to that one is not reloaded, while an
                // empty one resets the placeholder.
                String avatarUrl = "";
                if (null != registrationInfo) {
                    avatarUrl = UserInfoStore.getInstance(appContext, registrationInfo.getUserId()).getPhotoUrl();
                }
                if (TextUtils.isEmpty(avatarUrl)) {
                    avatarImage.setImageResource(R.drawable.centre_ic_unknown_portrait);
                } else if (!TextUtils.equals(this.avatarUrl, avatarUrl)) {
                    ImageLoaderHelper.getInstance(appContext).load(avatarUrl, avatarImage, R.drawable.centre_ic_unknown_portrait);
                }
            }
        }
    }

    /**
     * Any dialog still on screen is dismissed first, so at most one logout dialog is shown; a
     * fresh dialog is then built from the shared confirm layout on each call.
     */
    protected void showLogoutDialog() {
        if (null != logoutDialog && logoutDialog.isShowing()) {
            try {
                // Dismissing a dialog whose window is no longer attached throws
                // IllegalArgumentException, which is caught and logged here and in the handlers
                // below.
                logoutDialog.dismiss();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            }
            logoutDialog = null;
        }
        logoutDialog = new Dialog(getActivity(), R.style.DisableDialogBorder);
        final View contentView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_common_ios_theme, null);
        final TextView tvInfo = (TextView) contentView
                .findViewById(R.id.tv_info);
        final TextView tvTitle = (TextView) contentView
                .findViewById(R.id.tv_title);
        final Button cancelButton = (Button) contentView
                .findViewById(R.id.btn_close);
        final Button confirmButton = (Button) contentView
                .findViewById(R.id.btn_ok);
        logoutDialog.setContentView(contentView);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {
                    logoutDialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    logoutDialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                }

                ActionStatistics.getInstance(MoreFragment.this.getActivity()).record("11060000");
                // While a LogoutTask runs, further confirm taps only close the dialog and record
                // the action; the progress dialog is reused if it already exists.
                if (!loggingOut) {
                    loggingOut = true;
                    new LogoutTask().execute("");
                    if (null == progressDialog) {
                        progressDialog = DialogUtils.createProgressDialog(MoreFragment.this
                                .getActivity(), null, "正在退出登录，请稍等", false);
                    }

                    progressDialog.show();
                }
            }
        });

        tvInfo.setText("您确定要退出当前帐号吗?");
        tvTitle.setText("提示");
        try {
            // show() throws when the host window is no longer valid; the catch logs it and drops
            // the dialog reference.
            logoutDialog.show();

            // 加入在一些手机上显示的大小不适合的处理
            WindowManager.LayoutParams params = logoutDialog.getWindow().getAttributes();
            // Integer division runs first: a 1080-pixel screen gives 1080 / 5 * 4 = 864, and a
            // 1079-pixel screen gives 215 * 4 = 860.
            params.width = DisplayUtils.screenWidth / 5 * 4;
            logoutDialog.getWindow().setAttributes(params);
        } catch (final Exception e) {
            e.printStackTrace();
            logoutDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id; an id with no case here does nothing.
        switch (v.getId()) {
            case R.id.rl_login://登录、注册
                ActionStatistics.getInstance(getActivity()).record("11010000");
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.ll_me:
                //跳转到“我”的界面
                startActivity(new Intent(getActivity(), MeActivity.class));
                break;
            case R.id.rl_shezhi:
                ActionStatistics.getInstance(getActivity()).record("17030000");
                Intent intent = new Intent(getActivity(), SettingsActivity.class); // 设置
                startActivity(intent);
                break;
            case R.id.rl_mima:
                Intent modifyPasswordIntent = new Intent(getActivity(), CommingSoonWebActivity.class); // 修改密码
                modifyPasswordIntent.putExtra("url", R.drawable.more_ic_change_password);
                modifyPasswordIntent.putExtra("titleContent", "修改密码");
                startActivity(modifyPasswordIntent);
                break;
            case R.id.rl_help:
                final Intent ccIntent = new Intent(getActivity(), HelpActivity.class); // 帮助
                startActivity(ccIntent);
                break;
            case R.id.rl_share:
                ShareHelper.shareApp(getActivity());
                break;
            case R.id.rl_guanyu:
                ActionStatistics.getInstance(getActivity()).record("17050000");
                final Intent aboutIntent = new Intent(getActivity(), AboutActivity.class); // 关于
                startActivity(aboutIntent);
                break;
            case R.id.more_exit:
                showLogoutDialog();
                break;
            case R.id.rl_integral:
                startActivity(new Intent(getActivity(), UserIntegralActivity.class));
                break;
            case R.id.rl_redeem:
                // The redeem row only shows a toast and opens no screen.
                Toast.makeText(getActivity(), "功能正在建设中，敬请期待！", Toast.LENGTH_SHORT).show();
                break;
            case R.id.rl_scan:
                Intent pcLogin = new Intent(getActivity(), CaptureActivity.class);
                pcLogin.putExtra("IS_PCLOGIN", true);
                startActivity(pcLogin);
                break;
            case R.id.rl_new_version:
                startActivity(new Intent(appContext, NewVersionWebActivity.class));
                break;
        }
    }

    /**
     * 退出登录
     */
    class LogoutTask extends BaseAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return performLogout((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLogoutResult((String) result);
        }

        /**
         * Runs on the background thread. The same millisecond timestamp is used to generate the
         * token and is sent as a string, so both describe one instant; with no stored registration
         * the token is an empty string.
         */
        protected String performLogout(String... args) {
            final RegistrationInfo earliestRegistration = RegistrationStore
                    .getInfo(appContext);
            final long timestamp = System.currentTimeMillis();
            final String token = earliestRegistration == null ? "" : earliestRegistration.generateToken(timestamp);
            // The PC-login id held by CaptureActivity is sent along with the logout request.
            final String pckey = CaptureActivity.getPcLoginUuid();

            ChatErrorNotifier.notifyError(appContext, (byte) 1, (byte) 0, "");

            final String ret = HttpApi.logout(token, pckey, String.valueOf(timestamp));

            // The stored registration is cleared after the request whatever ret contains, so the
            // next UserInfoTask finds none and returns null.
            RegistrationStore.clearInfo(appContext);

            return ret;
        }

        /**
         * Runs on the main thread. The flag is reset before the activity check, so it is cleared
         * even when the screen is gone and the method returns early. The result string is not
         * inspected: success and failure both end with the login screen opened and the host
         * activity finished.
         */
        protected void onLogoutResult(final String result) {
            super.onPostExecute(result);
            loggingOut = false;
            if (MoreFragment.this.getActivity() == null || MoreFragment.this.getActivity().isFinishing()) {
                return;
            }
            if (null != progressDialog && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                }
                progressDialog = null;
            }

            final Intent intent = new Intent();
            intent.setClass(MoreFragment.this.getActivity(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            try {
                MoreFragment.this.getActivity().finish();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 异步获取用户信息
     */
    class UserInfoTask extends BaseAsyncTask {
        /**
         * Set by fetchUserInfo on the background thread and read by applyUserInfo on the main
         * thread; AsyncTask makes writes in doInBackground visible to onPostExecute.
         */
        private RegistrationInfo registration;
        /**
         * Every call in this fragment passes 0.
         */
        private int mode;//为1时获取成功后跳转到“我”的界面

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUserInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyUserInfo((UserInfoDomain) result);
        }

        public UserInfoTask(int i) {
            mode = i;
        }


        /**
         * Returns null when no registration is stored, which applyUserInfo treats as nothing to
         * show; otherwise a token is generated for the current millisecond time and sent with it.
         */
        protected UserInfoDomain fetchUserInfo(String... args) {
            Context ctx = appContext;

            registration = RegistrationStore.getInfo(ctx);
            if (registration == null) {
                return null;
            }

            final long timestamp = System.currentTimeMillis();

            return HttpApi.getUserInfo(registration.getUserId(), registration
                    .generateToken(timestamp), timestamp + "");
        }

        /**
         * A null result does nothing. With code 200 and staff data, the name and credit are
         * replaced only when non-empty, so blank server fields keep the current text, and all
         * staff fields are saved under the registration's user id. Code 401 starts a ReLoginTask;
         * any other code is ignored.
         */
        protected void applyUserInfo(UserInfoDomain result) {
            super.onPostExecute(result);
            if (null != result) {
                if (result.code == 200) {
                    if (null != result.staff) {
                        if (!TextUtils.isEmpty(result.staff.getStaffName())) {
                            nameText.setText(result.staff.getStaffName());
                        }
                        if (!TextUtils.isEmpty(result.staff.getCredit())) {
                            integralText.setText(result.staff.getCredit());
                        }

                        // 保存用户信息
                        if (registration != null) {
                            UserInfoStore.getInstance(appContext, registration.getUserId()).saveStaffInfo(
                                    result.staff.getStaffNo(), result.staff.getDepartmentId(),
                                    result.staff.getDepartmentName(), result.staff.getStaffName(), result.staff.getGender(),
                                    result.staff.getPhoneNumber(), result.staff.getPhotoUrl(), result.staff.getCredit());
                        }

                        if (mode == 1 && getActivity() != null) {
                            Intent intent = new Intent(getActivity(), MeActivity.class);
                            startActivity(intent);
                        }
                        // 显示用户头像
                        if (TextUtils.isEmpty(result.staff.getPhotoUrl())) {
                            avatarImage.setImageResource(R.drawable.centre_ic_unknown_portrait);
                        } else if (!TextUtils.equals(avatarUrl, result.staff.getPhotoUrl())) {
                            ImageLoaderHelper.getInstance(appContext).load(result.staff.getPhotoUrl(),
                                    avatarImage, R.drawable.centre_ic_unknown_portrait);
                        }
                    }
                } else if (result.getCode() == 401) {
                    new ReLoginTask(appContext).execute("");
                }
            }
        }
    }
}
