package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.config.UserCustomization;
import com.solronix.business.api.HttpApi;
import com.solronix.business.domain.PackageModel;
import com.solronix.business.domain.http.HttpGetSpecVersionRspDomain;
import com.solronix.business.domain.http.SpecVersionDomain;
import com.solronix.business.tools.ApkStorage;
import com.solronix.business.tools.ApkUpdater;
import com.solronix.business.tools.AppUpdatePrefs;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.HistoryVersionWebActivity;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AboutActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Holds whichever update dialog is showing now; both dialog builders dismiss and replace it,
     * so at most one is referenced at a time.
     */
    private Dialog updateDialog;//检测更新的弹框
    /**
     * Created lazily on the first msgShowProgress and reused for later checks; every message that
     * ends a check dismisses it.
     */
    private ProgressDialog progressDialog ;//加载提示框

    /**
     * Application context, assigned in initVersionInfo; toasts and AppUpdatePrefs calls use it,
     * including from messageHandler.
     */
    private Context context;
    /**
     * Used to inflate both update dialogs, so initVersionInfo must have run before any dialog is
     * built.
     */
    private LayoutInflater layoutInflater;
    /**
     * Read by the dialog buttons to check for Wi-Fi before a background download starts.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Guard against overlapping checks. checkUpdate sets it and the terminal handler messages
     * clear it, all on the main thread, so a second tap during a check is ignored.
     */
    private boolean checkingUpdate;//是否正在检测更新

    private TextView versionNameView;
    private TextView copyrightCnView;
    private TextView copyrightEnView;
    private ImageView specLogoView;
    /**
     * Kept so the spec-version request can be cancelled when it is re-requested and in onDestroy.
     */
    private Subscription specVersionSubscription;
    /**
     * Decoded from the custom logo file; this activity owns it and recycles it in onDestroy.
     */
    private Bitmap specLogoBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: bindViews must run before initVersionInfo, because that method writes
        // into the bound TextViews and ImageView.
        setChildContentView(R.layout.activity_about);
        setDefaultHeadContentView();
        bindViews();
        initTitleBar();
        initVersionInfo();
        loadSpecVersion();

    }

    private void loadSpecVersion() {
        // Cancels any earlier request first, so only one spec-version request is in flight.
        unsubscribeSpecVersion();
        specVersionSubscription = Observable.create(new Observable.OnSubscribe<HttpGetSpecVersionRspDomain>() {
            @Override
            public void call(Subscriber<? super HttpGetSpecVersionRspDomain> subscriber) {
                // The token and the timestamp parameter come from the same millisecond value, so
                // they must be taken together; a separate currentTimeMillis call would give a
                // different value.
                long timestamp = System.currentTimeMillis();
                String sign = RegistrationStore.getInfo(AboutActivity.this).generateToken(timestamp);
                HttpGetSpecVersionRspDomain response = HttpApi.getSpecVersion(sign, String.valueOf(timestamp));
                subscriber.onNext(response);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Action1<HttpGetSpecVersionRspDomain>() {
            @Override
            public void call(HttpGetSpecVersionRspDomain response) {
                // Only a non-null response with code 200 is stored; any other result leaves the
                // cached spec version as it was.
                if (response != null && response.code == 200) {
                    UserCustomization.saveSpecVersion(response.getData());
                }
            }
        });
    }

    private void initVersionInfo() {
        // Besides the version text, this sets up context, layoutInflater and connectivityManager,
        // which the update dialogs and the handler rely on later.
        context = this.getApplicationContext();
        layoutInflater = LayoutInflater.from(this.appContext);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // These defaults stay on screen if the package lookup throws NameNotFoundException.
        String versionName = "V1.0";
        String productName = "V1.0";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // The default label puts a fixed product prefix before the version, while versionName
            // holds only the version; for pi.versionName "2.3.1" that is the prefix plus "
            // V2.3.1", and "V2.3.1".
            productName = "云帆  V" + pi.versionName;
            versionName = "V" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionNameView.setText(productName);

        SpecVersionDomain specVersion = UserCustomization.getSpecVersion();
        if ((specVersion != null) && !TextUtils.isEmpty(specVersion.getBuddyName())) {
            versionNameView.setText(versionName);
            if (!TextUtils.isEmpty(specVersion.getCopyrightCn())) {
                copyrightCnView.setText(specVersion.getCopyrightCn());
            }
            if (!TextUtils.isEmpty(specVersion.getCopyrightEn())) {
                copyrightEnView.setText(specVersion.getCopyrightEn());
            }
            // The logo becomes visible only when UserCustomization reports it ready and the file
            // decodes; a null bitmap from a missing or unreadable file leaves the view as it was.
            if (UserCustomization.isLogoOk()) {
                specLogoBitmap = BitmapFactory.decodeFile(UserCustomization.getLogoPath());
                if (specLogoBitmap != null) {
                    specLogoView.setImageBitmap(specLogoBitmap);
                    specLogoView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TitleBarHelper mTitleBarHelper = new TitleBarHelper(this);
        // The back button just finishes this activity.
        mTitleBarHelper.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleBarHelper.setTitle("关于");
        mTitleBarHelper.setContactNameClick(0, null);
    }

    private void bindViews() {
        versionNameView = (TextView) this.findViewById(R.id.tv_version_name);
        copyrightCnView = (TextView) this.findViewById(R.id.tv_copyright_cn);
        copyrightEnView = (TextView) this.findViewById(R.id.tv_copyright_en);
        specLogoView = (ImageView) this.findViewById(R.id.iv_spec_logo);
        // The three rows share this activity as their click listener; onClick tells them apart by
        // view id.
        this.findViewById(R.id.rl_yijian).setOnClickListener(this);
        this.findViewById(R.id.rl_gengxin).setOnClickListener(this);
        this.findViewById(R.id.rl_history_version).setOnClickListener(this);

    }

    /**
     * 发送版本检查更新请求
     */
    private void checkUpdate() {
        //先检查网络
        if (!isNetworkAvailable()) {
            // A missing network ends the check before checkingUpdate is set, so msgNetworkError
            // does not need to clear the flag.
            messageHandler.sendEmptyMessage(msgNetworkError);
            return;
        }

        //开始检查更新
        if (checkingUpdate == false) {
            checkingUpdate = true;

        } else {
            return;
        }

        // The check runs on a new thread. The progress dialog is shown through messageHandler
        // because dialogs must be shown from the main thread.
        new Thread(){
			public void run() {
			    //显示加载框
                messageHandler.sendEmptyMessage(msgShowProgress);

                //检查更新
				AppUpdatePrefs appUpdateChecker = new AppUpdatePrefs(context);
				// The callback is set before check() so that no result is missed.
				appUpdateChecker.setCallback(updateCallback) ;
				appUpdateChecker.check();
				
				return;
			};
		}.start();
    }

    private boolean isNetworkAvailable() {
        // Returns false when there is no connectivity service or no active network; otherwise it
        // returns NetworkInfo.isAvailable.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                return ni.isAvailable();
            }
        }
        return false;
    }

    // 提示升级
    private void showUpdateDialog(final PackageModel pmodel) {
        // Dismiss failures are printed and ignored, and the field is cleared, so a stale dialog
        // never blocks a new one.
        if (updateDialog != null && updateDialog.isShowing()) {
            try {
                updateDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace() ;
            }
            updateDialog = null;
        }

        updateDialog = new Dialog(this, R.style.DisableDialogBorder);
        final String str_title = getString(R.string.update_manager_update_title);
        final String str_yes = getString(R.string.update_manager_update_now);
        final String str_no = getString(R.string.update_manager_update_later);
        String str_version = getString(R.string.update_manager_update_new);
        String str_desc = getString(R.string.update_manager_update_note);
        String str_wifi = getString(R.string.update_manager_update_wifi);
        // The message is the new-version label, showVersion, the note label, desc and the Wi-Fi
        // label joined with no separators.
        String message = str_version + pmodel.showVersion + str_desc + pmodel.desc + str_wifi;

        View view = this.layoutInflater.inflate(R.layout.dialog_common_ios_theme, null);
        TextView tv_info = (TextView) view.findViewById(R.id.tv_info);
        tv_info.setGravity(Gravity.LEFT);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        Button btn_no = (Button) view.findViewById(R.id.btn_close);
        Button btn_yes = (Button) view.findViewById(R.id.btn_ok);

        // isDownloaded is true only when prefs mark a download complete and its stored version
        // equals targetVersion as a long; for "205" it must equal 205, and a non-numeric
        // targetVersion is compared as 0.
        boolean download = false;
        if (AppUpdatePrefs.isDownloaded(this.appContext)) {
            long version = 0;
            try {
                version = Long.valueOf(pmodel.targetVersion);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (AppUpdatePrefs.getDownloadedVersion(this.appContext) == version) {
                download = true;
            }
        }
        final boolean isDownloaded = download;

        // The "later" button dismisses the dialog. If the device is connected over Wi-Fi, no
        // matching APK is downloaded and no download is running, it starts a download with the
        // first argument true, where the "now" button passes false.
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    updateDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace() ;
                }
                //再次检查网络
                if (connectivityManager != null) {
                    NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeInfo != null && activeInfo.isConnected()) {
                        if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            // 如果已经下载好安装,或者正在下载 则不进行下载
                            if (!isDownloaded && !ApkUpdater.downloading) {
                                long version = 0;
                                String showVersion = "";
                                try {
                                    version = Long.valueOf(pmodel.targetVersion);
                                    showVersion = String.valueOf(pmodel.showVersion);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // Clears any earlier cancel flag on the shared ApkUpdater instance
                                // before the new download starts.
                                ApkUpdater.getInstance(appContext).setCancelled(false);
                                ApkUpdater.getInstance(appContext).startDownload(true, version, showVersion, pmodel.filepath);
                            }
                        }
                    }
                }
            }
        });
        // The "now" button dismisses the dialog, then either installs the downloaded APK or starts
        // or affects a download.
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    updateDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace() ;
                }

                if (isDownloaded == true) {
                    // Each of the three missing-file cases shows the same toast and resets the
                    // downloaded flag, so the next dialog offers a download again instead of an
                    // install.
                    File target = ApkStorage.getDownloadDir();
                    if (target == null) {
                        Toast.makeText(appContext, "无法找到安装包,请重新下载!", Toast.LENGTH_SHORT).show();
                        AppUpdatePrefs.setDownloaded(appContext, false);
                    } else {
                        if (target.exists() == false) {
                            Toast.makeText(appContext, "无法找到安装包,请重新下载!", Toast.LENGTH_SHORT).show();
                            AppUpdatePrefs.setDownloaded(appContext, false);
                        } else {
                            // The file name is a fixed prefix, the version from
                            // AppUpdatePrefs.getApkVersion and ".apk"; for version 205 it ends in
                            // "205.apk". The stored version is used here, not pmodel.
                            String fileName = "solronix_meng_" + AppUpdatePrefs.getApkVersion(appContext) + ".apk";
                            File apkfile = new File(target, fileName);
                            if (apkfile.exists() == false) {
                                Toast.makeText(appContext, "无法找到安装包,请重新下载!", Toast.LENGTH_SHORT).show();
                                AppUpdatePrefs.setDownloaded(appContext, false);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse("file://" + target + "/" + fileName),
                                        "application/vnd.android.package-archive");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    }
                } else {
                    // 如果正在下载 则不进行下载
                    if (ApkUpdater.downloading == false) {
                        long version = 0;
                        String showVersion = "";
                        try {
                            version = Long.valueOf(pmodel.targetVersion);
                            showVersion = String.valueOf(pmodel.showVersion);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        ApkUpdater.getInstance(appContext).setCancelled(false);
                        ApkUpdater.getInstance(appContext).startDownload(false, version, showVersion, pmodel.filepath);
                    } else if (ApkUpdater.silent == true) {
                        ApkUpdater.getInstance(appContext).setCancelled(true);
                    }
                }
            }
        });

        // show the dialog
        tv_title.setText(str_title);
        tv_info.setText(message);
        btn_yes.setText(str_yes);
        btn_no.setText(str_no);
        // Touching outside does not close the dialog, so the user must pick a button.
        updateDialog.setCanceledOnTouchOutside(false);//禁止dialog点击外面使其消失
        updateDialog.setContentView(view);

        try {
            // The width is set after show(), at four fifths of DisplayUtils.screenWidth using
            // integer division: 1080 gives 216*4 = 864. Any exception clears updateDialog.
            updateDialog.show();
            WindowManager.LayoutParams dialogParams = updateDialog.getWindow().getAttributes();
            dialogParams.width = (DisplayUtils.screenWidth / 5) * 4;
            updateDialog.getWindow().setAttributes(dialogParams);

        } catch (Exception e) {
            e.printStackTrace();
            updateDialog = null;
        }
    }

    /**
     * Shown when the update's validTag is not 1. It has the same layout and download rules as
     * showUpdateDialog, but it cannot be cancelled, and both buttons send the task to the
     * background instead of leaving the app in front.
     */
    protected void showCurrentVersionCannotUseDialog(final PackageModel pmodel) {
        if (updateDialog != null && updateDialog.isShowing()) {
            try {
                updateDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            updateDialog = null;
        }

        updateDialog = new Dialog(this, R.style.DisableDialogBorder);
        // requestWindowFeature must be called before setContentView, which is why it comes right
        // after the dialog is built.
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final String str_title = getString(R.string.update_manager_update_title);
        final String str_yes = getString(R.string.update_manager_update_now);
        final String str_no = getString(R.string.update_manager_update_later);
        String str_not_used_message = getString(R.string.update_manager_update_not_used_message);
        String str_desc = getString(R.string.update_manager_update_note);
        String str_wifi = getString(R.string.update_manager_update_wifi);
        String message = str_not_used_message + str_desc + pmodel.desc + str_wifi;

        View view = this.layoutInflater.inflate(R.layout.dialog_common_ios_theme, null);
        TextView tv_info = (TextView) view.findViewById(R.id.tv_info);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        Button btn_no = (Button) view.findViewById(R.id.btn_close);
        Button btn_yes = (Button) view.findViewById(R.id.btn_ok);

        // The same downloaded-version match as in showUpdateDialog: stored downloaded version
        // equal to targetVersion parsed as a long, with 0 on a parse failure.
        boolean download = false;
        if (AppUpdatePrefs.isDownloaded(this.appContext)) {
            long version = 0;
            try {
                version = Long.valueOf(pmodel.targetVersion);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (AppUpdatePrefs.getDownloadedVersion(this.appContext) == version) {
                download = true;
            }
        }
        final boolean isDownloaded = download;

        // This "later" button does not dismiss the dialog. It starts the Wi-Fi download under the
        // same conditions as the other dialog, then moves to the background, and that move sits
        // inside the connectivityManager null check.
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectivityManager != null) {
                    NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeInfo != null && activeInfo.isConnected()) {
                        if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            // 如果已经下载好安装,或者正在下载 则不进行下载
                            if (isDownloaded == false && ApkUpdater.downloading == false) {
                                long version = 0;
                                String showVersion = "";
                                try {
                                    version = Long.valueOf(pmodel.targetVersion);
                                    showVersion = String.valueOf(pmodel.showVersion);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                ApkUpdater.getInstance(appContext).setCancelled(false);
                                ApkUpdater.getInstance(appContext).startDownload(true, version, showVersion, pmodel.filepath);
                            }
                        }
                    }

                    moveToBackground();
                }
            }
        });
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each missing-file case returns early after the toast and flag reset, so
                // moveToBackground runs only after the installer is launched or the download
                // branch has run.
                if (isDownloaded == true) {
                    File target = ApkStorage.getDownloadDir();
                    if (target == null) {
                        Toast.makeText(appContext, "无法找到安装包,请重新下载!", Toast.LENGTH_SHORT).show();
                        AppUpdatePrefs.setDownloaded(appContext, false);
                        return;
                    }

                    if (target.exists() == false) {
                        Toast.makeText(appContext, "无法找到安装包,请重新下载!", Toast.LENGTH_SHORT).show();
                        AppUpdatePrefs.setDownloaded(appContext, false);
                        return;
                    }
                    String fileName = "solronix_meng_" + AppUpdatePrefs.getApkVersion(appContext) + ".apk";
                    File apkfile = new File(target, fileName);
                    if (apkfile.exists() == false) {
                        Toast.makeText(appContext, "无法找到安装包,请重新下载!", Toast.LENGTH_SHORT).show();
                        AppUpdatePrefs.setDownloaded(appContext, false);
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + target + "/" + fileName),
                            "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else {
                    // 如果正在下载 则不进行下载
                    if (ApkUpdater.downloading == false) {
                        long version = 0;
                        String showVersion = "";
                        try {
                            version = Long.valueOf(pmodel.targetVersion);
                            showVersion = String.valueOf(pmodel.showVersion);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        ApkUpdater.getInstance(appContext).setCancelled(false);
                        ApkUpdater.getInstance(appContext).startDownload(false, version, showVersion, pmodel.filepath);
                        // Records the parsed version as text after starting the download:
                        // targetVersion "205" saves "205", while an unparsable value saves "0".
                        AppUpdatePrefs.saveNewVersion(appContext, "" + version);
                    } else if (ApkUpdater.silent == true) {
                        ApkUpdater.getInstance(appContext).setCancelled(true);
                    }
                }

                moveToBackground();
            }
        });

        // show the dialog
        tv_title.setText(str_title);
        tv_info.setText(message);
        tv_info.setGravity(Gravity.LEFT);
        btn_yes.setText(str_yes);
        btn_no.setText(str_no);
        updateDialog.setContentView(view);
        // Back-key cancel and outside touch are both disabled, so only the buttons close the
        // dialog.
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);

        try {
            updateDialog.show();
            WindowManager.LayoutParams dialogParams = updateDialog.getWindow().getAttributes();
            dialogParams.width = (DisplayUtils.screenWidth / 5) * 4;
            updateDialog.getWindow().setAttributes(dialogParams);

        } catch (Exception e) {
            e.printStackTrace();
            updateDialog = null;
        }
    }

    // 将程序转到后台运行
    private void moveToBackground() {
        // The argument true moves the whole task back even when this activity is not its root.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        // Click dispatch for the rows wired in bindViews.
        switch (v.getId()){
            case R.id.rl_yijian://意见反馈
                Intent intentToFeedback = new Intent(this, FeedbackActivity.class);
                this.startActivity(intentToFeedback);
                break;
            case R.id.rl_gengxin://检查更新
                // 事件统计
                ActionStatistics.getInstance(appContext).record("17040000");
                checkUpdate();
                break;
            case R.id.rl_history_version://历史版本
                startActivity(new Intent(appContext, HistoryVersionWebActivity.class));
                break;
        }
    }

    //handler消息
    private final int msgCheckFailed = 1;//检测更新失败
    /**
     * Message codes exchanged between updateCallback, checkUpdate and messageHandler; each value
     * must stay distinct for the switch to route correctly.
     */
    private final int msgUpdateAvailable = 2;//有可用更新
    private final int msgAlreadyLatest = 3;//已经是最新版本了
    private final int msgDismissProgress = 4;
    private final int msgNetworkError = 5;//网络异常
    private final int msgShowProgress = 6;//显示加载框
    /**
     * Built with the no-argument constructor during field setup on the main thread, so
     * handleMessage runs on the main thread and may touch dialogs.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgCheckFailed:
                    // Every case that ends a check clears checkingUpdate and dismisses the
                    // progress dialog, which lets a new check start.
                    checkingUpdate = false;
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(context, "检查更新失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break ;
                case msgUpdateAvailable:
                    checkingUpdate = false;
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // The model arrives in msg.obj from onUpdateAvailable.
                    PackageModel pmodel = (PackageModel) msg.obj;
                    // validTag 1 saves the update info with true and shows the normal update
                    // dialog. Any other value saves false, resets the stored version code to 0 and
                    // shows the blocking dialog.
                    if (pmodel.validTag == 1) {
                        AppUpdatePrefs.saveUpdateInfo(context, true, pmodel.showVersion, pmodel.filepath);
                        showUpdateDialog(pmodel);
                    } else {
                        AppUpdatePrefs.saveUpdateInfo(context, false, pmodel.showVersion, pmodel.filepath);
                        AppUpdatePrefs.saveVersionCode(context, 0l);
                        showCurrentVersionCannotUseDialog(pmodel);
                    }
                    break;
                case msgAlreadyLatest:
                    checkingUpdate = false;
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(context, "已经是最新版本了！", Toast.LENGTH_SHORT).show();
                    break;
                case msgDismissProgress:
                    checkingUpdate = false;
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    break ;
                case msgNetworkError:
                    // This case only closes the progress dialog and shows a toast; checkingUpdate
                    // was never set for this path.
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(appContext, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break ;
                case msgShowProgress:
                    // The dialog is created once and reused, so repeated checks do not stack
                    // progress dialogs.
                    if (progressDialog == null) {
                        progressDialog = DialogUtils.createProgressDialog(AboutActivity.this, null, "检查更新中...", false);
                    }
                    progressDialog.show();
                    break;
            }
        }
    };

    /**
     * check() is started from a worker thread, so these callbacks only post to messageHandler and
     * do not touch views.
     */
    private AppUpdatePrefs.CheckCallback updateCallback = new AppUpdatePrefs.CheckCallback() {
        @Override
        public void onCheckFailed() {
            // 检测更新失败
            messageHandler.sendEmptyMessage(msgCheckFailed);
        }

        @Override
        public void onUpdateAvailable(PackageModel pmodel) {
            // 有可用更新
            Message msg = messageHandler.obtainMessage(msgUpdateAvailable);
            msg.obj = pmodel;
            messageHandler.sendMessage(msg);
            // Runs on the calling thread right after the message is posted, so the save and the
            // dialog may happen in either order.
            AppUpdatePrefs.saveNewVersion(appContext, pmodel.showVersion);
        }

        @Override
        public void onAlreadyLatest() {
            // 已经是最新版本了
            messageHandler.sendEmptyMessage(msgAlreadyLatest);
        }

        // An ignored check only closes the progress dialog and clears the guard, without a toast.
        @Override
        public void onCheckIgnored() {
            // 只关闭加载框
            messageHandler.sendEmptyMessage(msgDismissProgress);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending spec-version request so its result is not saved after the screen is
        // gone.
        unsubscribeSpecVersion();
        if (specLogoBitmap != null && !specLogoBitmap.isRecycled()) {
            // The logo bitmap is recycled only if it is still live, so a second recycle is never
            // attempted.
            specLogoBitmap.recycle();
        }
    }

    private void unsubscribeSpecVersion() {
        // Does nothing when no request was made or the request has already finished or been
        // cancelled.
        if (specVersionSubscription != null && !specVersionSubscription.isUnsubscribed()) {
            specVersionSubscription.unsubscribe();
        }
    }
}
