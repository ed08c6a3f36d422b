/*
 * Runs a real-name supplementary registration form. Staff enter a phone number and 6-digit service
 * password, verify them, fill the document name, number and address (by typing, card reader,
 * camera recognition or NFC), attach front, back and hand-held photos, and submit; the server then
 * returns an order whose state is polled. onCreate sets up views, loading dialogs and the per-user
 * stores before requestOrderStatus, because that query shows orderDialog and reads the saved draft
 * from userConfig. All three background tasks send their results as Messages to ActivityHandler,
 * which calls handleAuditResult, onUploadSuccess or the error handlers only while the activity is
 * not finishing. Shared flags such as positiveUploaded, hasInput and the photo modes, together
 * with the permission sets in modeConfig, decide which entry points are shown and when
 * updateSubmitButton enables submission.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.CardDataStore;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.config.ModePermissionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpRealNameUserUploadDomain;
import com.solronix.business.domain.http.HttpUpdateAuditingOrderRspDomain;
import com.solronix.business.domain.http.HttpUploadUserInfoNewRespDomain;
import com.solronix.business.domain.model.RealNameDataModel;
import com.solronix.business.photopiker.ImagePickerActivity;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.NetworkUtils2;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.OpenCardHelperWeb;
import com.solronix.business.web.SolronixAgreementWeb;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;
import com.solronix.business.widget.timer.TimerView;
import com.solronix.business.dalbelia.passportreader.sdk.CameraActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import dalbelia.idcard.android.AuthService;

/**
 * 用户实名补录Activity
 *
 */

public class RealNameActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Reset button. stateListener and loadImage enable it as soon as a phone, password or ID field
     * has text or an image is loaded. Its click asks for confirmation before resetAll.
     */
    @Bind(R.id.btn_transfer_user_reset)
    Button btn_reset;

    /**
     * Plain service password entry. A length of exactly 6 sets pwdValid. The text is hashed only
     * inside checkPhoneAndPwd and the UploadTask constructor, and submitRealName also saves it
     * unhashed into dataModel.
     */
    private EditText etPwd;
    /**
     * Phone entry. Its watcher regroups the digits 3-4-4 with spaces, so a complete 11-digit
     * number has length 13. That length is what afterTextChanged and updateSubmitButton test.
     */
    private EditText etPhone;
    private ImageView ivPhoneClear;
    private ImageView ivNameClear;
    private ImageView ivIdNumClear;
    private ImageView ivAddrClear;
    private EditText etName;
    private EditText etIdNum;
    private EditText etAddr;
    /**
     * Free-text note. It is trimmed and sent with the upload, and resetAll clears it.
     */
    @Bind(R.id.et_transfer_user_note)
    EditText et_transfer_user_note;
    /**
     * The three scan entry points. Their visibility comes from updateTypeUi when no permission set
     * exists, or from applyModes when one does.
     */
    private LinearLayout llScanMachine;
    private LinearLayout llScanCamera;
    private LinearLayout llScanNfc;
    /**
     * Preview slots for the front, hand-held and back photos. When no bitmap is loaded, each shows
     * a placeholder that depends on currentType.
     */
    private ImageView ivPositive;
    @Bind(R.id.iv_transfer_user_identity_card_img_positive_hand)
    ImageView iv_identity_card_img_positive_hand;
    private ImageView ivBack;
    /**
     * Submit button. Only updateSubmitButton, disableSubmit and enableSubmit change its enabled
     * state.
     */
    private Button btnCommit;
    /**
     * Verify button. It is enabled only while both phoneValid and pwdValid are true, and the two
     * text watchers recompute this on every change.
     */
    @Bind(R.id.btn_check_phone_num_and_pwd)
    Button btn_check_phone_num_and_pwd;

    /**
     * 成员变量
     */
    // User Variables
    private CardDataStore userConfig;
    /**
     * Per-user permission store. When it is null, or a set it returns is null, the code treats
     * every entry point as allowed and every photo as required.
     */
    private ModePermissionStore modeConfig;
    // Identity Type CheckedTextView
    private CheckedTextView ctvIdCard;
    private CheckedTextView ctvPassport;
    private CheckedTextView ctvMilitaryId;
    // Checkbox
    private CheckBox cbAgree;
    // TextView
    private TextView tvAgree;
    private TextView tvNameLabel;
    private TextView tvNumberLabel;
    private TextView tvAddrLabel;
    // Values
    private String phone = "";
    /**
     * Holds the raw 6-digit password after fillFromModel or fillPhoneAndPwd, and the lowercase MD5
     * after checkPhoneAndPwd or the UploadTask constructor. The upload reads the value the
     * constructor set.
     */
    private String pwdHash = "";
    /**
     * True when the last ID-field change came from typing (STATE_FROM_INPUT). It becomes false
     * after a reader, NFC or camera result reports its source. submitRealName passes it to
     * adaptPerm.
     */
    private boolean hasInput = false;
    /**
     * Decimal string of the last non-typing source code reported through stateListener, for
     * example "1" for the reader or "9" for NFC. updateTypeUi and resetImages clear it.
     */
    private String idCardMode = "";
    /**
     * Per-slot photo origin: "0" for the camera, "1" for the gallery picker, and empty when the
     * slot was cleared. doUpload joins them as front,back,hand.
     */
    private String posPhotoMode = "";
    private String posHandPhotoMode = "";
    private String negPhotoMode = "";
    /**
     * Selected document type: "1" ID card, "3" passport, "2" military ID, as set by the three type
     * listeners. It is sent as the type field of the upload.
     */
    private String currentType = "1";
    // Boolean
    private boolean pwdValid = false;
    private boolean phoneValid = false;
    /**
     * These flags become true once loadImage has decoded a local bitmap for the slot. They do not
     * mean the server received the image.
     */
    private boolean positiveUploaded = false;
    private boolean positiveHandUploaded = false;
    private boolean backUploaded = false;
    /**
     * Holds the result of bindService so that onResume binds at most once; nothing shown resets it
     * to false.
     */
    private boolean serviceBound = false;
    /**
     * The scan entry points do nothing while this is true, and onActivityResult always clears it.
     */
    private boolean busy = false;
    /**
     * Device serial, MAC and card deadline from the reader result. NFC results clear the serial
     * and MAC, and submitRealName also clears them unless adaptPerm returns "1" or "5".
     */
    private String devSn = "";
    private String deadLine = "";
    private String devMac = "";
    /**
     * Prevents overlapping order-status requests. onOrderStatusResult clears it whatever the
     * result, and the state-3 branch also clears it while the timer dialog is up.
     */
    private boolean requesting = false;
    /**
     * Set when the timer dialog's retry button is pressed. The next state-3 result then restarts
     * the countdown at the full 300 seconds and clears the flag.
     */
    private boolean timerPending = false;
    /**
     * True until the first order result is handled. It makes only the first query show
     * orderDialog, and allows prefilling the form from the server or the local draft only once.
     */
    private boolean firstLoad = true;
    // Bitmap
    private Bitmap positiveBitmap;
    private Bitmap positiveHandBitmap;
    private Bitmap backBitmap;
    private Bitmap avatarBitmap;
    // Images
    private File positiveFile;
    private File positiveHandFile;
    private File backFile;
    private File avatarFile;
    // Dialog
    private Dialog timerDialog;
    private Dialog verifyDialog;
    private Dialog submitDialog;
    private TimerView timerView;
    private TextView tvOrder;
    private TextView tvTimerName;
    private Button btnTimerClose;
    /**
     * Progress dialog shown only for the first order query while firstLoad is true.
     */
    private Dialog orderDialog;
    // Input
    private InputMethodManager inputMethodManager;
    // Watcher
    private IdCardTextWatcher idCardWatcher;
    // Model
    private RealNameDataModel dataModel;

    /**
     * Nfc
     */
    private NfcAdapter nfcAdapter;

    /**
     * 常量
     */
    private static final int FLAG_UPDATE_ORDER = 4097;
    private static final int FLAG_VERIFY_SUCCESS = 4098;
    private static final int FLAG_UPLOAD_SUCCESS = 4100;
    private static final int FLAG_ORDER_FAILED = 8193;
    private static final int FLAG_VERIFY_FAILED = 8194;
    private static final int FLAG_UPLOAD_FAILED = 8196;
    /**
     * Request codes that onActivityResult routes on. The *_SYS codes mark gallery-picker results,
     * which carry a path list instead of writing to a prepared file.
     */
    private static final int REQUEST_FRONT = 65553;
    private static final int REQUEST_BACK = 65554;
    private static final int REQUEST_FRONT_SYS = 65555;
    private static final int REQUEST_BACK_SYS = 65556;
    private static final int REQUEST_DALBELIA = 65557;
    private static final int REQUEST_DEVICE = 65569;
    private static final int REQUEST_NFC = 65570;
    private static final int REQUEST_HAND_SYS = 65811;
    private static final int REQUEST_HAND = 65809;

    /**
     * Slot selectors shared by captureImage, showPhotoPicker and loadImage. TYPE_AVATAR is only
     * ever loaded, never captured.
     */
    public static final int TYPE_FRONT = 8193;
    public static final int TYPE_HAND = 8194;
    public static final int TYPE_BACK = 8195;
    public static final int TYPE_AVATAR = 8196;

    /**
     * Server code that both error handlers answer by starting ReLoginTask and finishing.
     */
    private static final int ERROR_EXPIRED = 401;
    // 超时时间为5分钟
    private static final int TIME_OUT_DURATION = 300000;

    /**
     * 业务对象
     */
    private final Handler delayHandler = new Handler();
    /**
     * Receives task results and also runs the scan runnables, possibly after a 400 ms delay that
     * lets the keyboard close.
     */
    private final Handler uiHandler = new ActivityHandler(this);
    // Authorization Helper
    private AuthService.a_2 authBinder;

    /**
     * 生命周期函数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initLoadingDialogs must come before requestOrderStatus, which may
        // show orderDialog, and initServices must too, because it loads userConfig. The final
        // updateTypeUi repeats the one run inside initViews, because at that earlier point
        // modeConfig and nfcAdapter were still null.
        super.onCreate(savedInstanceState);

        // 状态栏
        if (Build.VERSION.SDK_INT >= 19) {
            StatusBarUtils.init(this);
        }

        // Views & Injections
        setChildContentView(R.layout.activity_real_name);
        setDefaultHeadContentView();
        ButterKnife.bind(this);

        // Init
        initTitleBar();
        initViews();
        initLoadingDialogs();
        initServices();
        requestOrderStatus();
        updateTypeUi();
    }

    /**
     * 自定义方法
     */
    private void initServices() {
        // With no network this finishes the activity without loading the stores. onCreate still
        // continues, and requestOrderStatus then hits its own network check.
        if (!NetworkUtils2.isNetworkConnected(appContext)) {
            SuperToastFactory.create(appContext, getString(R.string.common_net_discnnect_show_notice),
                    SuperToast.a_2.f, 5500)
                    .show();
            finish();
            return;
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        nfcAdapter = NfcAdapter.getDefaultAdapter(appContext);
        // Both stores are keyed by the user id. They stay null when there is no info or the id is
        // empty, which the rest of the code treats as "no restrictions and no draft".
        RegistrationInfo info = RegistrationStore.getInfo(appContext);
        if (info != null && !TextUtils.isEmpty(info.getUserId())) {
            userConfig = CardDataStore.getInstance(appContext, info.getUserId());
            modeConfig = ModePermissionStore.getInstance(appContext, info.getUserId());
        }
    }

    /**
     * 查作实名补录的订单状态
     */
    private void requestOrderStatus() {
        // The guard drops calls while a query is in flight; polling, the timer retry button and
        // onCreate all come through here. A missing login sends the user to LoginActivity with the
        // stored info cleared.
        if (!requesting) {
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            if (info == null) {
                SuperToastFactory.create(appContext, "登录超时，请重新登录！", SuperToast.a_2.f, 4500)
                        .show();
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                RegistrationStore.clearInfo(appContext);
                finish();
                return;
            }

            if (!NetworkUtils2.isNetworkConnected(appContext)) {
                SuperToastFactory.create(appContext, getString(R.string.common_net_discnnect_show_notice),
                        SuperToast.a_2.f, 5500)
                        .show();
            } else {
                // Init Model
                if (userConfig != null && userConfig.getRealName() != null) {
                    // Replaces dataModel on every call. In-memory changes such as photo paths set
                    // in onActivityResult are therefore lost unless userConfig.saveRealName has
                    // stored them.
                    dataModel = userConfig.getRealName();
                } else {
                    dataModel = new RealNameDataModel();
                }

                // Only the first query shows the progress dialog; the later 10-second polls run
                // silently.
                if (firstLoad) {
                    try {
                        orderDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                long reqTime = System.currentTimeMillis();
                String token = info.generateToken(reqTime);
                // When no order number is stored, "0" is sent, so the server is asked about the
                // latest order rather than a specific one.
                String orderNo = TextUtils.isEmpty(dataModel.getOrderNo()) ? "0" : dataModel.getOrderNo();

                // Set before execute. OrderStatusTask clears it in onOrderStatusResult even when
                // the result is null.
                requesting = true;
                new OrderStatusTask(token, "4", orderNo, String.valueOf(reqTime)).execute(new Void[0]);
            }

        }
    }

    private void initTitleBar() {

        // 配置ActionBar
        TitleBarHelper titleBarHelper = new TitleBarHelper(this);
        // Back arrow in the title bar. It uses the same leave-or-confirm logic as the hardware
        // back key in onKeyDown.
        titleBarHelper.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without asking only when phone, password and all three ID fields are
                // empty and neither the front nor the back image is loaded; the hand-held photo is
                // not checked.
                if (etPhone.length() <= 0 && etPwd.length() <= 0 && !backUploaded
                        && !positiveUploaded && etIdNum.length() <= 0 && etAddr.length() <= 0
                        && etName.length() <= 0) {
                    finish();
                } else {
                    Dialog dialog = DialogUtils.createCommonDialog(RealNameActivity.this, "提示",
                            "您确定要放弃本次实名补录操作？", "我要放弃", "我再想想", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }, null);
                    dialog.setCanceledOnTouchOutside(false);
                    try {
                        dialog.show();
                        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                        // Integer division runs first: on a 1080-pixel screen, 1080 / 5 * 4 = 216
                        // * 4 = 864 pixels wide.
                        p.width = DisplayUtils.screenWidth / 5 * 4;
                        dialog.getWindow().setAttributes(p); // 设置生效
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        })
                .setContactNameClick(0, null)
                .setTitleInfoImage(0, R.drawable.title_btn_help, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Appending the current time gives every help load a distinct URL.
                        String url = ServerEndpoints.buildUrl("/eas/verified/shiminghelp/help02.html", 3, 1) + "?time=" + System.currentTimeMillis();
                        Intent intent = new Intent(appContext, OpenCardHelperWeb.class);
                        intent.putExtra("titleContent", getString(R.string.ymeng_real_name_inited_title_help));
                        intent.putExtra("url", url);
                        Log.d("---RealName help url:", url);
                        startActivity(intent);
                    }
                })
                .setTitleInfoEnabled(false)
                .setTitle(getString(R.string.ymeng_real_name_title));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true on both paths, so the default back handling never runs. Leaving happens
        // only through finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (etPhone.length() <= 0 && etPwd.length() <= 0 && !backUploaded
                    && !positiveUploaded && etIdNum.length() <= 0 && etAddr.length() <= 0
                    && etName.length() <= 0) {
                finish();
            } else {
                Dialog dialog = DialogUtils.createCommonDialog(RealNameActivity.this, "提示",
                        "您确定要放弃本次实名补录操作？", "我要放弃", "我再想想", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, null);
                dialog.setCanceledOnTouchOutside(false);
                try {
                    dialog.show();
                    WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                    p.width = DisplayUtils.screenWidth / 5 * 4;
                    dialog.getWindow().setAttributes(p); // 设置生效
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up the views and attaches listeners. It then calls initWatchers and initDefaultType in
     * that order, because resetAll uses idCardWatcher and would fail if it were still null.
     */
    private void initViews() {
        // CheckedTextView
        ctvIdCard = (CheckedTextView) findViewById(R.id.ctv_id_card);
        ctvPassport = (CheckedTextView) findViewById(R.id.ctv_passport);
        ctvMilitaryId = (CheckedTextView) findViewById(R.id.ctv_military_id);
        // Checkbox
        cbAgree = (CheckBox) findViewById(R.id.cb_real_name_agree);
        // TextView
        tvAgree = (TextView) findViewById(R.id.tv_real_name_agree);
        tvNameLabel = (TextView) findViewById(R.id.tv_lisense_name);
        tvNumberLabel = (TextView) findViewById(R.id.tv_lisense_number);
        tvAddrLabel = (TextView) findViewById(R.id.tv_lisense_address);
        // Service password
        etPwd = (EditText) findViewById(R.id.et_transfer_user_card_num);
        // Phone
        etPhone = (EditText) findViewById(R.id.et_transfer_user_phone_num);
        ivPhoneClear = (ImageView) findViewById(R.id.iv_transfer_user_phone_num_clear);
        // ID Card Name & Num & Address
        ivNameClear = (ImageView) findViewById(R.id.iv_transfer_user_identity_card_name_clear);
        ivIdNumClear = (ImageView) findViewById(R.id.iv_transfer_user_identity_card_num_clear);
        ivAddrClear = (ImageView) findViewById(R.id.iv_transfer_user_identity_card_addr_clear);
        etName = (EditText) findViewById(R.id.et_transfer_user_identity_card_name);
        etIdNum = (EditText) findViewById(R.id.et_transfer_user_identity_card_num);
        etAddr = (EditText) findViewById(R.id.et_transfer_user_identity_card_addr);
        // Images
        ivPositive = (ImageView) findViewById(R.id.iv_transfer_user_identity_card_img_positive);
        ivBack = (ImageView) findViewById(R.id.iv_transfer_user_identity_card_img_back);
        // Button
        btnCommit = (Button) findViewById(R.id.btn_transfer_user_commit);
        // Linearlayout
        llScanCamera = (LinearLayout) findViewById(R.id.ll_transfer_user_scan_id_card_by_camera);
        llScanMachine = (LinearLayout) findViewById(R.id.ll_transfer_user_scan_id_card_by_machine);
        llScanNfc = (LinearLayout) findViewById(R.id.ll_transfer_user_scan_id_card_by_nfc);

        // Clear
        ivPhoneClear.setOnClickListener(this);
        ivNameClear.setOnClickListener(this);
        ivIdNumClear.setOnClickListener(this);
        ivAddrClear.setOnClickListener(this);
        // Image
        ivPositive.setOnClickListener(this);
        iv_identity_card_img_positive_hand.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        // Focus
        etPwd.setOnFocusChangeListener(this);
        etPhone.setOnFocusChangeListener(this);
        etName.setOnFocusChangeListener(this);
        etIdNum.setOnFocusChangeListener(this);
        etAddr.setOnFocusChangeListener(this);
        // reset
        setIdFieldsFocusable(false);
        btn_reset.setOnClickListener(this);
        // btn
        btnCommit.setOnClickListener(this);
        btn_check_phone_num_and_pwd.setOnClickListener(this);

        llScanCamera.setOnClickListener(this);
        llScanMachine.setOnClickListener(this);
        llScanNfc.setOnClickListener(this);

        // 初始化Watcher
        initWatchers();
        // 初始化当前证件类型
        initDefaultType();

        // check listener
        cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitButton();
            }
        });

        // 开户协议
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(appContext, SolronixAgreementWeb.class));
            }
        });

        // type id card
        ctvIdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when this type is not already checked. Tapping the selected type
                // therefore does not rerun updateTypeUi, which would clear the ID fields.
                if (!ctvIdCard.isChecked()) {
                    ctvIdCard.setChecked(true);
                    ctvIdCard.setTextColor(getResources().getColor(R.color.orange_text_color));
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
                    if (drawable != null) {
                        /// 这一步必须要做,否则不会显示.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                    ctvIdCard.setCompoundDrawables(drawable, null, null, null);
                    ctvPassport.setChecked(false);
                    ctvPassport.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvPassport.setCompoundDrawables(null, null, null, null);
                    ctvMilitaryId.setChecked(false);
                    ctvMilitaryId.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvMilitaryId.setCompoundDrawables(null, null, null, null);
                    // updateTypeUi clears the typed ID fields and the source marker, and may
                    // switch back to type "1" if this type is hidden by permissions.
                    currentType = "1";
                    updateTypeUi();
                }
            }
        });
        // type passport
        ctvPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ctvPassport.isChecked()) {
                    ctvPassport.setChecked(true);
                    ctvPassport.setTextColor(getResources().getColor(R.color.orange_text_color));
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
                    if (drawable != null) {
                        /// 这一步必须要做,否则不会显示.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                    ctvPassport.setCompoundDrawables(drawable, null, null, null);
                    ctvIdCard.setChecked(false);
                    ctvIdCard.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvIdCard.setCompoundDrawables(null, null, null, null);
                    ctvMilitaryId.setChecked(false);
                    ctvMilitaryId.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvMilitaryId.setCompoundDrawables(null, null, null, null);
                    currentType = "3";
                    updateTypeUi();
                }
            }
        });
        // type military id
        ctvMilitaryId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ctvMilitaryId.isChecked()) {
                    ctvMilitaryId.setChecked(true);
                    ctvMilitaryId.setTextColor(getResources().getColor(R.color.orange_text_color));
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
                    if (drawable != null) {
                        /// 这一步必须要做,否则不会显示.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                    ctvMilitaryId.setCompoundDrawables(drawable, null, null, null);
                    ctvPassport.setChecked(false);
                    ctvPassport.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvPassport.setCompoundDrawables(null, null, null, null);
                    ctvIdCard.setChecked(false);
                    ctvIdCard.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvIdCard.setCompoundDrawables(null, null, null, null);
                    currentType = "2";
                    updateTypeUi();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the three file paths are saved; bitmaps, flags and the avatar are not. After
        // recreation, a camera result can then still find its target through the checkXFile
        // methods.
        if (positiveFile != null) {
            outState.putString("PositiveFile", positiveFile.getAbsolutePath());
        }
        if (positiveHandFile != null) {
            outState.putString("PositiveHandFile", positiveHandFile.getAbsolutePath());
        }
        if (backFile != null) {
            outState.putString("BackFile", backFile.getAbsolutePath());
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // An empty or missing path leaves the field untouched, so a slot that had no file stays
        // null.
        if (savedInstanceState != null) {
            String posFilePath = savedInstanceState.getString("PositiveFile");
            if (!TextUtils.isEmpty(posFilePath)) {
                positiveFile = new File(posFilePath);
            }
            String posHandFilePath = savedInstanceState.getString("PositiveHandFile");
            if (!TextUtils.isEmpty(posHandFilePath)) {
                positiveHandFile = new File(posHandFilePath);
            }
            String negFilePath = savedInstanceState.getString("BackFile");
            if (!TextUtils.isEmpty(negFilePath)) {
                backFile = new File(negFilePath);
            }
        }
    }

    // 初始化Watcher
    private void initWatchers() {
        // 输入密码监听
        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable edtr) {
                // Passing -1 only refreshes the reset and submit buttons and leaves hasInput
                // unchanged.
                stateListener.onStateChanged(-1);
                // Exactly 6 characters counts as valid. The verify button is enabled only if the
                // phone is also valid, and any other length disables it.
                if (etPwd.length() == 6) {
                    pwdValid = true;
                    if (phoneValid) {
                        btn_check_phone_num_and_pwd.setEnabled(true);
                        btn_check_phone_num_and_pwd.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        btn_check_phone_num_and_pwd.setEnabled(false);
                        btn_check_phone_num_and_pwd.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                    }
                } else {
                    pwdValid = false;
                    btn_check_phone_num_and_pwd.setEnabled(false);
                    btn_check_phone_num_and_pwd.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });
        // 输入手机号监听
        etPhone.addTextChangedListener(new TextWatcher() {
            // Guard against re-entry: the setText below fires onTextChanged again, and this flag
            // makes that nested call return early instead of formatting forever.
            private boolean formatting = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the field has text and focus; onFocusChange
                // also hides it when focus leaves.
                if (s.length() > 0 && etPhone.hasFocus()) {
                    ivPhoneClear.setVisibility(View.VISIBLE);
                } else {
                    ivPhoneClear.setVisibility(View.GONE);
                }
                if (formatting) {
                    formatting = false;
                    return;
                }

                formatting = true;
                String formatStr = "";
                int cursorBefore = etPhone.getSelectionStart();

                // Example: "13812345678" is stripped of spaces; since its length of 11 is greater
                // than 3, "138 " is written and offset becomes 3. 3+4 < 11 adds "1234 " and moves
                // offset to 7. 7+4 is not less than 11, so "5678" is appended, giving "138 1234
                // 5678" of length 13.
                String phoneNum = s.toString().replaceAll(" ", "");
                int offset = 0;
                if (3 < phoneNum.length()) {
                    formatStr = formatStr + phoneNum.substring(0, 3) + " ";
                    offset = 3;
                }
                for (; offset + 4 < phoneNum.length(); ) {
                    formatStr = formatStr + phoneNum.substring(offset, offset + 4) + " ";
                    offset = offset + 4;
                }
                formatStr = formatStr + phoneNum.substring(offset, phoneNum.length());
                etPhone.setText(formatStr);

                // This branch covers deletions, where the cursor equals start. A cursor at 4 or 9,
                // just after a group space, is moved one place left so it sits before the space.
                if (start == cursorBefore && cursorBefore <= formatStr.length()) {
                    if (cursorBefore == 4) {
                        etPhone.setSelection(3);
                    } else if (cursorBefore == 9) {
                        etPhone.setSelection(8);
                    } else {
                        etPhone.setSelection(cursorBefore);
                    }
                } else {
                    // For insertions, the cursor is moved past the added characters. Example:
                    // typing "1" after "138" gives start 3, count 1 and cursor 4, with formatted
                    // text "138 1" of length 5; 4+1 is not less than 5, so the cursor goes to the
                    // end.
                    if (cursorBefore < formatStr.length() && cursorBefore > start && count > 0) {// 有新增字符时调整光标
                        if(cursorBefore+count<formatStr.length()) {
                            if (cursorBefore == 3 || cursorBefore == 9) {// 光标刚好移动到空格的后面
                                etPhone.setSelection(cursorBefore+count);
                            } else {//删除 和 输入多位
                                etPhone.setSelection(cursorBefore - 1 + count);
                            }
                        }else {
                            etPhone.setSelection(formatStr.length());
                        }
                    } else {
                        etPhone.setSelection(formatStr.length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable edtr) {
                stateListener.onStateChanged(-1);
                // 13 characters is 11 digits plus the two group spaces added by the formatting
                // above.
                if (etPhone.length() == 13) {
                    phoneValid = true;
                    if (pwdValid) {
                        btn_check_phone_num_and_pwd.setEnabled(true);
                        btn_check_phone_num_and_pwd.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        btn_check_phone_num_and_pwd.setEnabled(false);
                        btn_check_phone_num_and_pwd.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                    }
                } else {
                    phoneValid = false;
                    btn_check_phone_num_and_pwd.setEnabled(false);
                    btn_check_phone_num_and_pwd.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });
        // 输入身份证号监听
        idCardWatcher = new IdCardTextWatcher(ivIdNumClear, etIdNum, stateListener);
        etName.addTextChangedListener(new AddressTextWatcher(ivNameClear, etName, stateListener));
        etIdNum.addTextChangedListener(idCardWatcher);
        etAddr.addTextChangedListener(new NameTextWatcher(ivAddrClear, etAddr, stateListener));
    }

    private void initLoadingDialogs() {
        // All three progress dialogs are built once here. The code later checks isShowing on them
        // to avoid starting a second verify or upload.
        orderDialog = DialogUtils.createProgressDialog(this, null, "正在获取订单数据，请稍等...", false);
        verifyDialog = DialogUtils.createProgressDialog(this, null, "正在进行用户验证，请稍等...", false);
        submitDialog = DialogUtils.createProgressDialog(this, null, "正在提交用户资料，请稍等...", false);
    }

    private void bindAuthService() {
        // Called from every onResume. The flag keeps the service from being bound a second time
        // while serviceBound is true.
        if (!serviceBound) {
            serviceBound = bindService(new Intent(this, AuthService.class), authConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Restores the local draft after a matching order result. The ID fields, device info, images
     * and source markers come back only when both the stored phone (11 characters) and password (6
     * characters) are valid; otherwise just the valid one is filled.
     */
    private void fillFromModel() {
        if (dataModel != null) {
            boolean canFill = false;
            boolean pwdFill = false;
            if (!TextUtils.isEmpty(dataModel.getPhoneNo()) && dataModel.getPhoneNo().length() == 11) {
                phone = dataModel.getPhoneNo();
                // setText runs the phone watcher, so the stored 11 digits appear grouped as 13
                // characters and phoneValid is recomputed.
                etPhone.setText(phone);
                canFill = true;
            }
            if (!TextUtils.isEmpty(dataModel.getPwd()) && dataModel.getPwd().length() == 6) {
                pwdHash = dataModel.getPwd();
                // The stored value here is the plain 6-digit password, which lands in pwdHash
                // unhashed until checkPhoneAndPwd or an upload rehashes it.
                etPwd.setText(pwdHash);
                pwdFill = true;
            }
            if (canFill && pwdFill) {
                if (!TextUtils.isEmpty(dataModel.getIdCardName())) {
                    etName.setText(dataModel.getIdCardName());
                }
                if (!TextUtils.isEmpty(dataModel.getIdCardNo())) {
                    etIdNum.setText(dataModel.getIdCardNo());
                }
                if (!TextUtils.isEmpty(dataModel.getIdCardAddr())) {
                    etAddr.setText(dataModel.getIdCardAddr());
                }
                if (!TextUtils.isEmpty(dataModel.getDevSN())) {
                    devSn = dataModel.getDevSN();
                }
                if (!TextUtils.isEmpty(dataModel.getDevMac())) {
                    devMac = dataModel.getDevMac();
                }
                if (!TextUtils.isEmpty(dataModel.getDeadLine())) {
                    deadLine = dataModel.getDeadLine();
                }
                if (!TextUtils.isEmpty(dataModel.getAvatarPath())) {
                    File avatar = new File(dataModel.getAvatarPath());
                    if (avatar.exists()) {
                        avatarFile = avatar;
                        // loadImage also sets the matching uploaded flag, enables reset and reruns
                        // updateSubmitButton. Only files that still exist are loaded.
                        loadImage(TYPE_AVATAR, avatarFile.getAbsolutePath());
                    }
                }
                if (!TextUtils.isEmpty(dataModel.getPosPhotoPath())) {
                    File posPhoto = new File(dataModel.getPosPhotoPath());
                    if (posPhoto.exists()) {
                        positiveFile = posPhoto;
                        loadImage(TYPE_FRONT, positiveFile.getAbsolutePath());
                    }
                }
                if (!TextUtils.isEmpty(dataModel.getPosHandPhotoPath())) {
                    File posHandPhoto = new File(dataModel.getPosHandPhotoPath());
                    if (posHandPhoto.exists()) {
                        positiveHandFile = posHandPhoto;
                        loadImage(TYPE_HAND, positiveHandFile.getAbsolutePath());
                    }
                }
                if (!TextUtils.isEmpty(dataModel.getNegPhotoPath())) {
                    File negPhoto = new File(dataModel.getNegPhotoPath());
                    if (negPhoto.exists()) {
                        backFile = negPhoto;
                        loadImage(TYPE_BACK, backFile.getAbsolutePath());
                    }
                }
                // Restored after the setText calls above on purpose: each setText reports
                // STATE_FROM_INPUT and sets hasInput to true, so assigning it earlier would be
                // overwritten.
                hasInput = dataModel.isHasInput();
                if (!TextUtils.isEmpty(dataModel.getCurrIdCardMode())) {
                    idCardMode = dataModel.getCurrIdCardMode();
                }
                if (!TextUtils.isEmpty(dataModel.getCurrPosPhotoMode())) {
                    posPhotoMode = dataModel.getCurrPosPhotoMode();
                }
                if (!TextUtils.isEmpty(dataModel.getCurrPosHandPhotoMode())) {
                    posHandPhotoMode = dataModel.getCurrPosHandPhotoMode();
                }
                if (!TextUtils.isEmpty(dataModel.getCurrNegPhotoMode())) {
                    negPhotoMode = dataModel.getCurrNegPhotoMode();
                }
                // The restored files and flags now decide whether the submit button can be
                // enabled.
                updateSubmitButton();
            }
        }
    }

    private void fillPhoneAndPwd(HttpUpdateAuditingOrderRspDomain syncResult) {
        // Only server values of exactly the expected length (11-digit phone, 6-character card
        // number) are copied; the ID fields stay as they are.
        if (!TextUtils.isEmpty(syncResult.getData().getPhoneNumber()) && syncResult.getData().getPhoneNumber().length() == 11) {
            phone = syncResult.getData().getPhoneNumber();
            etPhone.setText(phone);
        }
        if (!TextUtils.isEmpty(syncResult.getData().getCardNumber()) && syncResult.getData().getCardNumber().length() == 6) {
            pwdHash = syncResult.getData().getCardNumber();
            etPwd.setText(pwdHash);
        }
    }

    /**
     * Sets focusable and focusable-in-touch-mode together. Without the second flag a touch would
     * still not put the cursor in the field.
     */
    private void setIdFieldsFocusable(boolean focusable) {
        if (focusable) {
            etAddr.setFocusable(true);
            etAddr.setFocusableInTouchMode(true);
            etName.setFocusable(true);
            etName.setFocusableInTouchMode(true);
            etIdNum.setFocusable(true);
            etIdNum.setFocusableInTouchMode(true);
        } else {
            etAddr.setFocusable(false);
            etAddr.setFocusableInTouchMode(false);
            etName.setFocusable(false);
            etName.setFocusableInTouchMode(false);
            etIdNum.setFocusable(false);
            etIdNum.setFocusableInTouchMode(false);
        }
    }

    private void saveModes(ArrayList<String> idCardModes, ArrayList<String> passportModes, ArrayList<String> militaryIdModes) {
        // Stores the three server-sent permission lists, then rebuilds the type UI. Because
        // updateTypeUi clears the name, number and address, every upload result wipes those
        // fields.
        if (modeConfig != null) {
            modeConfig.saveIdCardPerms(idCardModes);
            modeConfig.savePassportPerms(passportModes);
            modeConfig.saveMilitaryIdPerms(militaryIdModes);
        }
        updateTypeUi();
    }

    private void updateTypeUi() {
        Set<String> curPerms = null;
        // An empty, non-null set hides the passport option. If passport is selected, the type
        // falls back to "1" and the method runs again once; the ID-card branch never recurses.
        if (modeConfig != null && modeConfig.getPassportPerms() != null && modeConfig.getPassportPerms().isEmpty()) {
            ctvPassport.setVisibility(View.GONE);
            if (TextUtils.equals(currentType, "3")) {
                currentType = "1";
                updateTypeUi();
                return;
            }
        } else {
            ctvPassport.setVisibility(View.VISIBLE);
        }

        // The same rule applies to the military-ID option, which falls back to type "1".
        if (modeConfig != null && modeConfig.getMilitaryIdPerms() != null && modeConfig.getMilitaryIdPerms().isEmpty()) {
            ctvMilitaryId.setVisibility(View.GONE);
            if (TextUtils.equals(currentType, "2")) {
                currentType = "1";
                updateTypeUi();
                return;
            }
        } else {
            ctvMilitaryId.setVisibility(View.VISIBLE);
        }

        // Every call clears the typed ID fields and the source marker, so changing type never
        // carries values entered for another document.
        hasInput = false;
        idCardMode = "";
        etName.setText("");
        etIdNum.setText("");
        etAddr.setText("");
        if (TextUtils.equals(currentType, "1")) {
            if (modeConfig != null) {
                curPerms = modeConfig.getIdCardPerms();
            }
            // Without a permission set all three entry points are shown, and typing is allowed.
            // NFC stays visible but is disabled when the device has no adapter.
            if (curPerms == null) {
                setIdFieldsFocusable(true);
                llScanMachine.setVisibility(View.VISIBLE);
                llScanCamera.setVisibility(View.VISIBLE);
                llScanNfc.setVisibility(View.VISIBLE);
                if (nfcAdapter != null) {
                    llScanNfc.setEnabled(true);
                } else {
                    llScanNfc.setEnabled(false);
                }
            } else {
                applyModes(curPerms);
            }
            tvNameLabel.setText("姓名");
            tvNumberLabel.setText("身份证号");
            tvAddrLabel.setText("证件地址");
            etName.setHint("请保持与证件姓名一致");
            etIdNum.setHint("请输入18位证件号码");
            etAddr.setHint("请输入证件上的住址");
            // Grouping 6-4-4-4 applies only to ID-card numbers; passports and military IDs are
            // kept exactly as entered.
            idCardWatcher.setFormatEnabled(true);
            // Placeholders are set only for empty slots, so a photo already loaded survives a
            // change of type.
            if (positiveBitmap == null) {
                ivPositive.setImageResource(R.drawable.pic_card_f);
            }
            if (positiveHandBitmap == null) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_card_new_t);
            }
            if (backBitmap == null) {
                ivBack.setImageResource(R.drawable.pic_card_s);
            }
        } else if (TextUtils.equals(currentType, "3")) {
            if (modeConfig != null) {
                curPerms = modeConfig.getPassportPerms();
            }
            // With no permission set, a passport can be typed or camera-scanned but not read by
            // the reader or by NFC.
            if (curPerms == null) {
                setIdFieldsFocusable(true);
                llScanMachine.setVisibility(View.GONE);
                llScanCamera.setVisibility(View.VISIBLE);
                llScanNfc.setVisibility(View.GONE);
            } else {
                applyModes(curPerms);
            }
            tvNameLabel.setText("姓名");
            tvNumberLabel.setText("护照号码");
            tvAddrLabel.setText("签发地点");
            etName.setHint("请保持与证件姓名一致");
            etIdNum.setHint("请输入护照号码");
            etAddr.setHint("请输入证件上的签发地点");
            idCardWatcher.setFormatEnabled(false);
            if (positiveBitmap == null) {
                ivPositive.setImageResource(R.drawable.pic_passport_cover);
            }
            if (positiveHandBitmap == null) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_passport);
            }
            if (backBitmap == null) {
                ivBack.setImageResource(R.drawable.pic_passport_inside);
            }
        } else if (TextUtils.equals(currentType, "2")) {
            if (modeConfig != null) {
                curPerms = modeConfig.getMilitaryIdPerms();
            }
            // With no permission set, a military ID can only be typed; all scan entry points are
            // hidden.
            if (curPerms == null) {
                setIdFieldsFocusable(true);
                llScanMachine.setVisibility(View.GONE);
                llScanCamera.setVisibility(View.GONE);
                llScanNfc.setVisibility(View.GONE);
            } else {
                applyModes(curPerms);
            }
            tvNameLabel.setText("姓名");
            tvNumberLabel.setText("军官证号");
            tvAddrLabel.setText("发证机关");
            etName.setHint("请保持与证件姓名一致");
            etIdNum.setHint("请输入军官证编号");
            etAddr.setHint("请输入证件上的发证机关");
            idCardWatcher.setFormatEnabled(false);
            if (positiveBitmap == null) {
                ivPositive.setImageResource(R.drawable.pic_officers_cover);
            }
            if (positiveHandBitmap == null) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_officers);
            }
            if (backBitmap == null) {
                ivBack.setImageResource(R.drawable.pic_officers_inside);
            }
        }
    }

    // 按权限集合控制手输、扫描设备、拍照识别与NFC入口
    private void applyModes(Set<String> perms) {
        // Maps permission codes to entry points: "0" typing, "1" reader, "2", "3" or "4" camera,
        // "9" NFC; any other code is ignored. Example: {"0","9"} makes the fields editable, hides
        // the camera and reader, and shows NFC, enabled only if an adapter exists.
        if (perms != null) {
            boolean canInput = false;
            boolean canCamera = false;
            boolean canMachine = false;
            boolean canNfc = false;
            for (String perm : perms) {
                if (!TextUtils.isEmpty(perm)) {
                    if (TextUtils.equals("0", perm)) {
                        canInput = true;
                    } else if (TextUtils.equals("1", perm)) {
                        canMachine = true;
                    } else if (TextUtils.equals("3", perm) || TextUtils.equals("2", perm) || TextUtils.equals("4", perm)) {
                        canCamera = true;
                    } else if (TextUtils.equals("9", perm)) {
                        canNfc = true;
                    }
                }
            }
            // Entry points absent from the set are hidden or made read-only, so an empty set
            // leaves only the photos.
            if (canInput) {
                setIdFieldsFocusable(true);
            } else {
                setIdFieldsFocusable(false);
            }
            if (canCamera) {
                llScanCamera.setVisibility(View.VISIBLE);
            } else {
                llScanCamera.setVisibility(View.GONE);
            }
            if (canMachine) {
                llScanMachine.setVisibility(View.VISIBLE);
            } else {
                llScanMachine.setVisibility(View.GONE);
            }
            if (canNfc) {
                llScanNfc.setVisibility(View.VISIBLE);
                if (nfcAdapter != null) {
                    llScanNfc.setEnabled(true);
                } else {
                    llScanNfc.setEnabled(false);
                }
            } else {
                llScanNfc.setVisibility(View.GONE);
            }
        }
    }

    private void saveIdCardMode(String mode) {
        // Empty values are not stored. The value is saved as the photo permission that onClick
        // reads: null or "1" opens the chooser, and anything else opens the camera directly.
        if (!TextUtils.isEmpty(mode)) {
            if (modeConfig != null) {
                modeConfig.savePhotoPerm(mode);
            }
        }
    }

    private void savePhotoMode(String mode) {
        // Saves the per-photo requirement flags that updateSubmitButton reads by index: 0 front, 1
        // back, 2 hand-held.
        if (!TextUtils.isEmpty(mode)) {
            if (modeConfig != null) {
                modeConfig.savePicsNeededPerms(mode);
            }
        }
    }

    private void updateSubmitButton() {
        // Enables the button, then walks the requirements in order and disables it at the first
        // one missing: 13-character phone, 6-character password, each required photo, address,
        // number, name, agreement. A photo is required when no flag array exists or its entry is
        // "2". Example: with flags {"2","0","0"} and only the front loaded, the photo checks pass.
        if (etPhone.length() < 13) {
            disableSubmit();
        } else if (etPwd.getText().length() < 6) {
            disableSubmit();
        } else {
            enableSubmit();
            if ((modeConfig == null || modeConfig.getPicsNeededPerms() == null
                    || TextUtils.equals(modeConfig.getPicsNeededPerms()[0], "2"))
                    && !positiveUploaded) {
                if (btnCommit.isEnabled()) {
                    btnCommit.setTextColor(-6118750);
                    btnCommit.setEnabled(false);
                }
            } else if ((modeConfig == null || modeConfig.getPicsNeededPerms() == null
                    || TextUtils.equals(modeConfig.getPicsNeededPerms()[1], "2"))
                    && !backUploaded) {
                if (btnCommit.isEnabled()) {
                    btnCommit.setTextColor(-6118750);
                    btnCommit.setEnabled(false);
                }
            } else if ((modeConfig == null || modeConfig.getPicsNeededPerms() == null
                    || TextUtils.equals(modeConfig.getPicsNeededPerms()[2], "2"))
                    && !positiveHandUploaded) {
                if (btnCommit.isEnabled()) {
                    btnCommit.setTextColor(-6118750);
                    btnCommit.setEnabled(false);
                }
            } else if (etAddr.length() < 1) {
                if (btnCommit.isEnabled()) {
                    btnCommit.setTextColor(-6118750);
                    btnCommit.setEnabled(false);
                }
            } else if (etIdNum.length() < 1) {
                if (btnCommit.isEnabled()) {
                    btnCommit.setTextColor(-6118750);
                    btnCommit.setEnabled(false);
                }
            } else if (etName.length() < 1) {
                if (btnCommit.isEnabled()) {
                    btnCommit.setTextColor(-6118750);
                    btnCommit.setEnabled(false);
                }
            } else if (!cbAgree.isChecked()) {
                if (btnCommit.isEnabled()) {
                    btnCommit.setTextColor(-6118750);
                    btnCommit.setEnabled(false);
                }
            } else {
                if (!btnCommit.isEnabled()) {
                    btnCommit.setEnabled(true);
                    btnCommit.setTextColor(Color.WHITE);
                }
            }
        }
    }

    private void disableSubmit() {
        // Changes the button only when its state actually differs, and enableSubmit does the same
        // the other way round.
        if (btnCommit.isEnabled()) {
            btnCommit.setTextColor(-6118750);
            btnCommit.setEnabled(false);
        }
    }

    private void enableSubmit() {
        if (!btnCommit.isEnabled()) {
            btnCommit.setTextColor(Color.WHITE);
            btnCommit.setEnabled(true);
        }
    }

    private void resetAll() {
        // Forces the ID-card type before updateTypeUi, so its placeholders and labels match the
        // ID-card images that resetImages sets afterwards. The stored draft in userConfig is not
        // touched.
        currentType = "1";
        ctvIdCard.setChecked(true);
        ctvIdCard.setTextColor(getResources().getColor(R.color.orange_text_color));
        Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
        if (drawable != null) {
            /// 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        ctvIdCard.setCompoundDrawables(drawable, null, null, null);
        ctvPassport.setChecked(false);
        ctvPassport.setTextColor(getResources().getColor(R.color.textColorBlack));
        ctvPassport.setCompoundDrawables(null, null, null, null);
        ctvMilitaryId.setChecked(false);
        ctvMilitaryId.setTextColor(getResources().getColor(R.color.textColorBlack));
        ctvMilitaryId.setCompoundDrawables(null, null, null, null);
        updateTypeUi();
        resetPhoneAndCard();
        resetIdFields();
        et_transfer_user_note.setText("");
        et_transfer_user_note.setFocusable(true);
        et_transfer_user_note.setFocusableInTouchMode(true);
    }

    private void resetPhoneAndCard() {
        // Clearing the fields fires the watchers, which set phoneValid and pwdValid to false and
        // disable the verify button; focus then returns to the phone field.
        etPhone.setText("");
        etPhone.setFocusable(true);
        etPhone.setFocusableInTouchMode(true);
        etPwd.setText("");
        etPwd.setFocusable(true);
        etPwd.setFocusableInTouchMode(true);
        etPhone.requestFocusFromTouch();
    }

    private void resetIdFields() {
        etAddr.setText("");
        etName.setText("");
        etIdNum.setText("");
        // Set after the setText calls, because each of them reports typing and would leave
        // hasInput true.
        hasInput = false;
        resetImages();
    }

    private void resetImages() {
        // Always restores the ID-card placeholders, whatever the current type, then drops all
        // files, flags and bitmaps.
        ivPositive.setImageResource(R.drawable.pic_card_f);
        iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_card_new_t);
        ivBack.setImageResource(R.drawable.pic_card_s);
        positiveUploaded = false;
        positiveHandUploaded = false;
        backUploaded = false;
        idCardMode = "";
        posPhotoMode = "";
        posHandPhotoMode = "";
        negPhotoMode = "";
        positiveFile = null;
        positiveHandFile = null;
        backFile = null;
        avatarFile = null;
        if (backBitmap != null && !backBitmap.isRecycled()) {
            backBitmap.recycle();
            backBitmap = null;
        }
        if (positiveBitmap != null && !positiveBitmap.isRecycled()) {
            positiveBitmap.recycle();
            positiveBitmap = null;
        }
        if (positiveHandBitmap != null && !positiveHandBitmap.isRecycled()) {
            positiveHandBitmap.recycle();
            positiveHandBitmap = null;
        }
        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
        disableSubmit();
        // Clears the ID watcher's re-entry guard so the next number set on the field is formatted
        // rather than skipped.
        idCardWatcher.resetGuard();
    }

    private void showTimerDialog(String title, String order, int timeout) {
        // Does nothing while the dialog is already showing. The view is inflated on every call,
        // but only the first inflation is attached; later calls just update the texts and restart
        // the countdown.
        if (timerDialog == null || !timerDialog.isShowing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_timer, null);
            if (timerDialog == null) {
                timerDialog = new Dialog(this, R.style.DisableDialogBorder);
                timerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                timerDialog.setCancelable(false);
                timerDialog.setCanceledOnTouchOutside(false);
                // 名字
                tvTimerName = (TextView) view.findViewById(R.id.tv_name);
                // 订单
                tvOrder = (TextView) view.findViewById(R.id.tv_order);
                // 返回
                btnTimerClose = (Button) view.findViewById(R.id.btn_close);
                btnTimerClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // The close button acts as a retry. It arms a fresh 5-minute timeout
                            // and disables itself until timeoutRunnable re-enables it. It also
                            // marks timerPending so the next state-3 result restarts the
                            // countdown, saves a new reqTime and queries immediately.
                            delayHandler.postDelayed(timeoutRunnable, TIME_OUT_DURATION);
                            tvTimerName.setText("资料已上传，等待审核中");
                            tvTimerName.setTextColor(getResources().getColor(R.color.black));
                            btnTimerClose.setTextColor(getResources().getColor(R.color.default_text_color));
                            btnTimerClose.setEnabled(false);
                            timerPending = true;
                            if (dataModel != null) {
                                dataModel.setReqTime(System.currentTimeMillis());
                                userConfig.saveRealName(dataModel);
                            }
                            requestOrderStatus();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // OK按钮
                view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // Confirming stops the countdown and leaves. Any pending poll or
                            // timeout is removed later in onDestroy.
                            timerView.stop();
                            timerDialog.dismiss();
                            finish();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // 计时器
                timerView = (TimerView) view.findViewById(R.id.t_timer);
                timerDialog.setContentView(view);
                timerDialog.setCanceledOnTouchOutside(false);
            }
            tvTimerName.setText(title);
            tvOrder.setText(order);
            timerView.setLess(timeout / 1000);
            timerView.stop();
            timerView.start();
            timerDialog.show();
        }
    }

    // 验证手机号与服务密码
    private void checkPhoneAndPwd() {
        RegistrationInfo info = RegistrationStore.getInfo(appContext);
        if (info == null) {
            SuperToastFactory.create(appContext, "登录超时，请重新登录！", SuperToast.a_2.f, 4500)
                    .show();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            RegistrationStore.clearInfo(appContext);
            finish();
            return;
        }

        if (!NetworkUtils2.isNetworkConnected(appContext)) {
            SuperToastFactory.create(appContext, getString(R.string.common_net_discnnect_show_notice),
                    SuperToast.a_2.f, 5500)
                    .show();
        } else {
            if (!verifyDialog.isShowing()) {
                // Hides the keyboard of whichever field has focus before the progress dialog
                // covers the form. The flag value 2 is the same HIDE_NOT_ALWAYS used in the scan
                // methods.
                boolean isOpened = inputMethodManager.isActive();
                if (etPwd.isFocused() && isOpened) {
                    inputMethodManager.hideSoftInputFromWindow(etPwd.getWindowToken(), 2);
                }
                if (etPhone.isFocused() && isOpened) {
                    inputMethodManager.hideSoftInputFromWindow(etPhone.getWindowToken(), 2);
                }
                verifyDialog.show();
                phone = etPhone.getText().toString().replaceAll(" ", "");
                // The password gets a fixed suffix before MD5 and is sent lowercase. When md5
                // returns an empty value no task starts, and the dialog shown just above stays up.
                String pwdHash = RegistrationStore.md5(etPwd.getText().toString() + "ytcrm");
                if (!TextUtils.isEmpty(pwdHash)) {
                    this.pwdHash = pwdHash.toLowerCase();
                    long reqTime = System.currentTimeMillis();
                    String token = info.generateToken(reqTime);
                    new VerifyTask(token, this.pwdHash, phone, reqTime + "").execute(new Void[0]);
                }
            }
        }
    }

    private void submitRealName() {
        RegistrationInfo info = RegistrationStore.getInfo(appContext);
        if (info == null) {
            SuperToastFactory.create(appContext, "登录超时，请重新登录！", SuperToast.a_2.f, 4500)
                    .show();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            RegistrationStore.clearInfo(appContext);
            finish();
            return;
        }
        if (!NetworkUtils2.isNetworkConnected(appContext)) {
            SuperToastFactory.create(appContext, getString(R.string.common_net_discnnect_show_notice),
                    SuperToast.a_2.f, 5500)
                    .show();
        } else {
            // Skipped while an upload is already in progress, so a double confirmation cannot
            // start two uploads.
            if (!submitDialog.isShowing()) {
                submitDialog.show();
                // IDCard info
                String name = etName.getText().toString();
                // The grouping spaces added by IdCardTextWatcher are removed before sending.
                String num = etIdNum.getText().toString().replaceAll(" ", "");
                String addr = etAddr.getText().toString();
                String note=et_transfer_user_note.getText().toString().trim();

                long reqTime = System.currentTimeMillis();
                String token = info.generateToken(reqTime);
                String adaptedMode = null;
                // adaptedMode stays null without modeConfig. Null matches neither "1" nor "5", so
                // in that case the device serial and MAC are always cleared below.
                if (modeConfig != null) {
                    adaptedMode = modeConfig.adaptPerm(hasInput, idCardMode);
                }
                // 非读卡设备方式时不上传设备信息
                if (!TextUtils.equals(adaptedMode, "1")
                        && !TextUtils.equals(adaptedMode, "5")) {
                    devSn = "";
                    devMac = "";
                }

                // Snapshots the form into dataModel without saving it. The draft is saved only in
                // onUploadSuccess, or when the timer retry button is pressed.
                dataModel.setPhoneNo(phone);
                dataModel.setPwd(etPwd.getText().toString());
                dataModel.setIdCardName(name);
                dataModel.setIdCardNo(num);
                dataModel.setIdCardAddr(addr);
                dataModel.setDevSN(devSn);
                dataModel.setDevMac(devMac);
                dataModel.setHasInput(hasInput);
                dataModel.setCurrIdCardMode(idCardMode);
                dataModel.setCurrPosPhotoMode(posPhotoMode);
                dataModel.setCurrPosHandPhotoMode(posHandPhotoMode);
                dataModel.setCurrNegPhotoMode(negPhotoMode);
                dataModel.setDeadLine(deadLine);
                // The null check runs after the model is updated, so the model may hold null while
                // the task receives an empty string.
                if (deadLine == null) {
                    deadLine = "";
                }

                // The bitmaps are passed by reference and encoded on the background thread.
                // Recycling them before the task runs would make doUpload skip them as recycled.
                new UploadTask(token, name, currentType, num, addr, positiveBitmap, backBitmap, avatarBitmap, adaptedMode,
                        devSn, devMac, String.valueOf(reqTime), positiveHandBitmap, note, deadLine).execute();
            }
        }
    }

    private void scanByCamera() {
        // 判断是否正在启动验证
        if (!busy) {
            // If the keyboard is up over a focused view, it is hidden and the launch is delayed
            // 400 ms; otherwise the runnable is posted at once. The busy flag drops clicks while
            // it is true.
            if (inputMethodManager.isActive()) {
                View v = getWindow().getCurrentFocus();
                if (v == null) {
                    uiHandler.post(verifyRunnable);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 2);
                    uiHandler.postDelayed(verifyRunnable, 400L);
                }
            } else {
                uiHandler.post(verifyRunnable);
            }
        }
    }

    // 通过阅读器扫描
    private void scanByMachine() {
        // 判断是否正在启动验证
        if (!busy) {
            // Same keyboard handling as scanByCamera, but it starts the reader activity through
            // deviceScanRunnable.
            if (inputMethodManager.isActive()) {
                View v = getWindow().getCurrentFocus();
                if (v == null) {
                    uiHandler.post(deviceScanRunnable);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    uiHandler.postDelayed(deviceScanRunnable, 400L);
                }
            } else {
                uiHandler.post(deviceScanRunnable);
            }
        }
    }

    // 通过NFC扫描
    private void scanByNfc() {
        // 判断是否正在启动验证
        if (!busy) {
            // Same keyboard handling, starting the NFC reader through nfcScanRunnable. onClick has
            // already checked that NFC is enabled.
            if (inputMethodManager.isActive()) {
                View v = getWindow().getCurrentFocus();
                if (v == null) {
                    uiHandler.post(nfcScanRunnable);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    uiHandler.postDelayed(nfcScanRunnable, 400L);
                }
            } else {
                uiHandler.post(nfcScanRunnable);
            }
        }
    }

    private void startCameraScan() {
        // The recognition type defaults to 2 and becomes 13 for passports. A military ID falls
        // through with no permission set, so all three recognition options are turned on.
        Set<String> perms = null;
        int type = 2;
        if (TextUtils.equals(currentType, "1")) {
            if (modeConfig != null) {
                perms = modeConfig.getIdCardPerms();
            }
        } else if (TextUtils.equals(currentType, "3")) {
            if (modeConfig != null) {
                perms = modeConfig.getPassportPerms();
            }
            type = 13;
        }
        if (perms == null) {
            startActivityForResult(
                    CameraActivity.newIntent(
                            this,
                            type,
                            "YOUR_DALBELIA_SN",
                            true,
                            true,
                            true),
                    REQUEST_DALBELIA);
        } else {
            // Maps permission codes to the three CameraActivity switches: "4" the first, "3" the
            // second, "2" the third. Codes missing from the set turn the matching option off.
            boolean canCheckLisense = false;
            boolean canCheckPic = false;
            boolean canScan = false;
            for (String perm : perms) {
                if (TextUtils.equals("4", perm)) {
                    canCheckLisense = true;
                } else if (TextUtils.equals("3", perm)) {
                    canCheckPic = true;
                } else if (TextUtils.equals("2", perm)) {
                    canScan = true;
                }
            }
            startActivityForResult(
                    CameraActivity.newIntent(
                            this,
                            type,
                            "YOUR_DALBELIA_SN",
                            canCheckLisense,
                            canCheckPic,
                            canScan),
                    REQUEST_DALBELIA);
        }
    }

    private void captureImage(int type) {
        // The target is a file under DCIM/Camera, named 'img' followed by a date and time pattern
        // down to seconds, so two captures in the same second get the same name.
        File dir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
        dir.mkdirs();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("'img'_yyyyMMdd_HHmmss", Locale.getDefault());
        String fileName = simpleDateFormat.format(date) + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        int requestCode;
        // The slot is emptied before the camera opens. If the capture is cancelled, the file never
        // appears and checkFrontFile clears the slot with a toast.
        if (type == TYPE_FRONT) {
            positiveUploaded = false;
            if (TextUtils.equals(currentType, "1")) {
                ivPositive.setImageResource(R.drawable.pic_card_f);
            } else if (TextUtils.equals(currentType, "3")) {
                ivPositive.setImageResource(R.drawable.pic_passport_cover);
            } else if (TextUtils.equals(currentType, "2")) {
                ivPositive.setImageResource(R.drawable.pic_officers_cover);
            }
            if (positiveBitmap != null && !positiveBitmap.isRecycled()) {
                positiveBitmap.recycle();
                positiveBitmap = null;
            }

            positiveFile = new File(dir, fileName);
            // The camera writes straight to positiveFile through EXTRA_OUTPUT, so the result
            // intent does not need to carry the image.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(positiveFile));
            requestCode = REQUEST_FRONT;
        } else if (type == TYPE_HAND) {
            positiveHandUploaded = false;
            if (TextUtils.equals(currentType, "1")) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_card_new_t);
            } else if (TextUtils.equals(currentType, "3")) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_passport);
            } else if (TextUtils.equals(currentType, "2")) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_officers);
            }
            if (positiveHandBitmap != null && !positiveHandBitmap.isRecycled()) {
                positiveHandBitmap.recycle();
                positiveHandBitmap = null;
            }

            positiveHandFile = new File(dir, fileName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(positiveHandFile));
            requestCode = REQUEST_HAND;
        } else {
            backUploaded = false;
            if (TextUtils.equals(currentType, "1")) {
                ivBack.setImageResource(R.drawable.pic_card_s);
            } else if (TextUtils.equals(currentType, "3")) {
                ivBack.setImageResource(R.drawable.pic_passport_s);
            } else if (TextUtils.equals(currentType, "2")) {
                ivBack.setImageResource(R.drawable.pic_officers_s);
            }
            if (backBitmap != null && !backBitmap.isRecycled()) {
                backBitmap.recycle();
                backBitmap = null;
            }
            backFile = new File(dir, fileName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(backFile));
            requestCode = REQUEST_BACK;
        }
        // If no camera app can handle the intent, a toast is shown and the slot stays empty, with
        // its flag already false.
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            SuperToastFactory.create(appContext, "手机上没有可使用的图片，请重新选择！", SuperToast.a_2.h, 5000)
                    .show();
        }
    }

    private void showPhotoPicker(final int type) {
        // Asks whether to pick from the gallery or take a photo. Gallery picks set the mode to "1"
        // and use the *_SYS request codes; photos set "0" and repeat the captureImage steps.
        final Dialog dialog = new Dialog(this, R.style.DisableDialogBorder);
        LayoutInflater layoutInflater = LayoutInflater.from(appContext);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = layoutInflater.inflate(R.layout.pocketoffice_camera_dailog, null);
        TextView tv_info_image = (TextView) view.findViewById(R.id.tv_info_image);
        tv_info_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == TYPE_FRONT) {
                    posPhotoMode = "1";
                    // Unlike the camera path, the gallery path keeps the old bitmap and flag until
                    // a path actually comes back.
                    startActivityForResult(ImagePickerActivity.createIntent(RealNameActivity.this, 1, false), REQUEST_FRONT_SYS);
                } else if (type == TYPE_HAND) {
                    posHandPhotoMode = "1";
                    startActivityForResult(ImagePickerActivity.createIntent(RealNameActivity.this, 1, false), REQUEST_HAND_SYS);
                } else {
                    negPhotoMode = "1";
                    startActivityForResult(ImagePickerActivity.createIntent(RealNameActivity.this, 1, false), REQUEST_BACK_SYS);
                }
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

        TextView tv_info_camera = (TextView) view.findViewById(R.id.tv_info_camera);
        tv_info_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File dir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                dir.mkdirs();
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("'img'_yyyyMMdd_HHmmss", Locale.getDefault());
                String fileName = simpleDateFormat.format(date) + ".jpg";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                int requestCode;
                if (type == TYPE_FRONT) {
                    posPhotoMode = "0";
                    positiveUploaded = false;
                    if (TextUtils.equals(currentType, "1")) {
                        ivPositive.setImageResource(R.drawable.pic_card_f);
                    } else if (TextUtils.equals(currentType, "3")) {
                        ivPositive.setImageResource(R.drawable.pic_passport_cover);
                    } else if (TextUtils.equals(currentType, "2")) {
                        ivPositive.setImageResource(R.drawable.pic_officers_cover);
                    }
                    if (positiveBitmap != null && !positiveBitmap.isRecycled()) {
                        positiveBitmap.recycle();
                        positiveBitmap = null;
                    }
                    positiveFile = new File(dir, fileName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(positiveFile));
                    requestCode = REQUEST_FRONT;
                } else if (type == TYPE_HAND) {
                    posHandPhotoMode = "0";
                    positiveHandUploaded = false;
                    if (TextUtils.equals(currentType, "1")) {
                        iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_card_new_t);
                    } else if (TextUtils.equals(currentType, "3")) {
                        iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_passport);
                    } else if (TextUtils.equals(currentType, "2")) {
                        iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_officers);
                    }
                    if (positiveHandBitmap != null && !positiveHandBitmap.isRecycled()) {
                        positiveHandBitmap.recycle();
                        positiveHandBitmap = null;
                    }
                    positiveHandFile = new File(dir, fileName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(positiveHandFile));
                    requestCode = REQUEST_HAND;
                } else {
                    negPhotoMode = "0";
                    backUploaded = false;
                    if (TextUtils.equals(currentType, "1")) {
                        ivBack.setImageResource(R.drawable.pic_card_s);
                    } else if (TextUtils.equals(currentType, "3")) {
                        ivBack.setImageResource(R.drawable.pic_passport_s);
                    } else if (TextUtils.equals(currentType, "2")) {
                        ivBack.setImageResource(R.drawable.pic_officers_s);
                    }
                    if (backBitmap != null && !backBitmap.isRecycled()) {
                        backBitmap.recycle();
                        backBitmap = null;
                    }
                    backFile = new File(dir, fileName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(backFile));
                    requestCode = REQUEST_BACK;
                }
                try {
                    startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    SuperToastFactory.create(appContext, "手机上没有可使用的图片，请重新选择！", SuperToast.a_2.h, 5000)
                            .show();
                }
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.setContentView(view);
        try {
            dialog.show();
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
            // 3/5 of the screen width with integer division: 1080 / 5 * 3 = 648 pixels.
            p.width = DisplayUtils.screenWidth / 5 * 3;
            dialog.getWindow().setAttributes(p); // 设置生效
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because all four images of an upload are encoded on the task's background
     * thread. Any exception is caught and yields an empty string, so a failed image is sent as
     * empty rather than aborting the upload.
     */
    public synchronized String encodeBitmapBase64(final Bitmap bitmapPic) {
        String strEncode = "";
        try {
            Bitmap bitmap = bitmapPic;
            // 超过200KB时按比例缩小
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
            byte[] data = bao.toByteArray();
            // Integer division truncates to whole kilobytes, so 204799 bytes counts as 199 and is
            // not scaled. Example: 1000 KB gives t = 5 and sqrt(t) ≈ 2.236, scaling 3000x4000 to
            // about 1342x1789. The pixel count drops by about 5 times, aiming near 200 KB at
            // quality 100.
            double value = (data.length / 1024);
            if (value >= 200f) {
                double t = value / 200f;
                bitmap = scaleBitmap(bitmap, bitmap.getWidth() / Math.sqrt(t), bitmap.getHeight() / Math.sqrt(t));
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 输出流
            // The final encoding uses quality 80, which shrinks the result further than the size
            // estimate above.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos); // 写入压缩数据
            byte[] b = baos.toByteArray(); // 转换为字节
            strEncode = Base64.encodeToString(b, Base64.DEFAULT);

            if (strEncode == null) {
                strEncode = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strEncode;
    }

    private Bitmap scaleBitmap(Bitmap origin, double newWidth, double newHeight) {
        float width = origin.getWidth();
        float height = origin.getHeight();
        Matrix matrix = new Matrix();
        // Width and height are scaled by separate factors, so non-uniform targets would stretch
        // the image. encodeBitmapBase64 always passes a uniform factor.
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        return Bitmap.createBitmap(origin, 0, 0, (int) width, (int) height, matrix, true);
    }

    private void loadImage(int type, String path) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions, without allocating pixels, so the sample size can
        // be picked before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // 计算缩放比
        options.inJustDecodeBounds = false;
        // Sample size is the height divided by 450, rounded down, with a minimum of 1. Example:
        // 4000 gives 8, and 449 gives 0, which becomes 1. BitmapFactory rounds values that are not
        // powers of two down, so 3000 gives 6, applied as 4.
        int s = (int) (options.outHeight / (float) 450);
        options.inSampleSize = s <= 0 ? 1 : s;
        bitmap = BitmapFactory.decodeFile(path, options);
        // Each slot recycles its old bitmap before taking the new one and sets its uploaded flag.
        // The avatar has no view or flag and is only kept for upload.
        if (type == TYPE_FRONT) {
            if (positiveBitmap != null && !positiveBitmap.isRecycled()) {
                positiveBitmap.recycle();
                positiveBitmap = null;
            }
            positiveBitmap = bitmap;
            ivPositive.setImageBitmap(bitmap);
            positiveUploaded = true;
        } else if (type == TYPE_HAND) {
            if (positiveHandBitmap != null && !positiveHandBitmap.isRecycled()) {
                positiveHandBitmap.recycle();
                positiveHandBitmap = null;
            }
            positiveHandBitmap = bitmap;
            iv_identity_card_img_positive_hand.setImageBitmap(bitmap);
            positiveHandUploaded = true;

        } else if (type == TYPE_BACK) {
            if (backBitmap != null && !backBitmap.isRecycled()) {
                backBitmap.recycle();
                backBitmap = null;
            }
            backBitmap = bitmap;
            ivBack.setImageBitmap(bitmap);
            backUploaded = true;

        } else if (type == TYPE_AVATAR) {
            if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
                avatarBitmap.recycle();
                avatarBitmap = null;
            }
            avatarBitmap = bitmap;
        }
        // Any newly loaded image re-evaluates submission and enables reset, even when no text has
        // been entered.
        updateSubmitButton();
        btn_reset.setEnabled(true);
        btn_reset.setTextColor(Color.WHITE);
    }

    private boolean checkFrontFile(Intent data) {
        // Returns true when the prepared file exists, or when the result carries a URI that
        // resolves to an existing path, which then replaces positiveFile. Every other case calls
        // clearFrontImage, which also shows a toast.
        boolean result = false;
        if (positiveFile == null) {
            clearFrontImage();
        } else {
            if (!positiveFile.exists()) {
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String temp = getPathFromUri(appContext, uri);
                        if (!TextUtils.isEmpty(temp)) {
                            positiveFile = new File(temp);
                            if (!positiveFile.exists()) {
                                clearFrontImage();
                            } else {
                                result = true;
                            }
                        } else {
                            clearFrontImage();
                        }
                    } else {
                        clearFrontImage();
                    }

                } else {
                    clearFrontImage();
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    private void clearFrontImage() {
        // Restores the ID-card placeholder whatever the type, clears the origin mode, and
        // re-evaluates the submit button.
        positiveFile = null;
        positiveUploaded = false;
        ivPositive.setImageResource(R.drawable.pic_card_f);
        posPhotoMode = "";
        if (positiveBitmap != null && !positiveBitmap.isRecycled()) {
            positiveBitmap.recycle();
            positiveBitmap = null;
        }
        updateSubmitButton();
        SuperToastFactory.create(appContext, "无法找到指定的照片，请重新拍！", SuperToast.a_2.h, 5000)
                .show();
    }

    private boolean checkHandFile(Intent data) {
        // Same resolution rules as checkFrontFile for the hand-held photo slot.
        boolean result = false;
        if (positiveHandFile == null) {
            clearHandImage();
        } else {
            if (!positiveHandFile.exists()) {
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String temp = getPathFromUri(appContext, uri);
                        if (!TextUtils.isEmpty(temp)) {
                            positiveHandFile = new File(temp);
                            if (!positiveHandFile.exists()) {
                                clearHandImage();
                            } else {
                                result = true;
                            }
                        } else {
                            clearHandImage();
                        }
                    } else {
                        clearHandImage();
                    }

                } else {
                    clearHandImage();
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    private void clearHandImage() {
        positiveHandFile = null;
        positiveHandUploaded = false;
        iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_card_new_t);
        posHandPhotoMode = "";
        if (positiveHandBitmap != null && !positiveHandBitmap.isRecycled()) {
            positiveHandBitmap.recycle();
            positiveHandBitmap = null;
        }
        updateSubmitButton();
        SuperToastFactory.create(appContext, "无法找到指定的照片，请重新拍！", SuperToast.a_2.h, 5000)
                .show();
    }

    private boolean checkBackFile(Intent data) {
        // Same resolution rules as checkFrontFile for the back photo slot.
        boolean result = false;
        if (backFile == null) {
            clearBackImage();
        } else {
            if (!backFile.exists()) {
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String temp = getPathFromUri(appContext, uri);
                        if (!TextUtils.isEmpty(temp)) {
                            backFile = new File(temp);
                            if (!backFile.exists()) {
                                clearBackImage();
                            } else {
                                result = true;
                            }
                        } else {
                            clearBackImage();
                        }
                    } else {
                        clearBackImage();
                    }

                } else {
                    clearBackImage();
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    private void clearBackImage() {
        backFile = null;
        backUploaded = false;
        ivBack.setImageResource(R.drawable.pic_card_s);
        negPhotoMode = "";
        if (backBitmap != null && !backBitmap.isRecycled()) {
            backBitmap.recycle();
            backBitmap = null;
        }
        updateSubmitButton();
        SuperToastFactory.create(appContext, "无法找到指定的照片，请重新拍照！", SuperToast.a_2.h, 5000)
                .show();
    }

    // 根据uri获取路径
    public static String getPathFromUri(Context context, Uri uri) {
        // No scheme or a file scheme gives the URI path. A content URI is looked up through the
        // MediaStore DATA column. Any other scheme, a missing row or a missing column returns
        // null, which the callers treat as "not found".
        String value = null;
        if (uri != null) {
            String scheme = uri.getScheme();

            if (scheme == null) {
                value = uri.getPath();
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                value = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = context.getContentResolver()
                        .query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (columnIndex > -1) {
                            value = cursor.getString(columnIndex);
                        }
                    }
                    cursor.close();
                }
            }
        }

        return value;
    }

    private void initDefaultType() {
        // The default type is established through resetAll, so start-up and manual reset leave the
        // form in the same state.
        resetAll();
    }

    /**
     * 监听器
     */
    private OnStateChangeListener stateListener = new OnStateChangeListener() {
        @Override
        public void onStateChanged(int from) {
            // Reset is enabled while any of these fields has content or the front or back image is
            // loaded. Submission is re-evaluated only in that case; otherwise the submit button
            // keeps its last state.
            if (etPhone.length() > 0 || etPwd.length() > 0 || backUploaded || positiveUploaded || etIdNum.length() > 0 || etAddr.length() > 0 || etName.length() > 0) {
                btn_reset.setEnabled(true);
                btn_reset.setTextColor(Color.WHITE);
                updateSubmitButton();
            } else {
                btn_reset.setTextColor(-6118750);
                btn_reset.setEnabled(false);
            }

            // -1 means refresh only. 0 (typing) sets hasInput. Any other value marks a scan
            // source: hasInput becomes false and idCardMode stores the code, for example "9" after
            // NFC.
            if (from != -1) {
                if (from == IdCardTextWatcher.STATE_FROM_INPUT) {
                    hasInput = true;
                } else {
                    hasInput = false;
                    idCardMode = String.valueOf(from);
                }
            }
        }
    };

    /**
     * 生命周期
     */
    // 在绑定完服务后 激活身份证识别服务
    public ServiceConnection authConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            authBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Activates the recognition service once per bind. A non-zero result code or an
            // exception hides the camera scan entry and shows the code.
            authBinder = (AuthService.a_2) service;
            try {
                dalbelia.idcard.android.a_2 authParams = new dalbelia.idcard.android.a_2();
                authParams.b = "YOUR_DALBELIA_SN";
                authParams.f = "";
                int resultCode = authBinder.a(authParams);
                if (0 != resultCode) {
                    String result = "身份证识别服务激活失败,异常代码:" + resultCode + ",请联系星辰客服";
                    llScanCamera.setVisibility(View.GONE);
                    SuperToastFactory.create(getApplicationContext(), result, SuperToast.a_2.h, 5500).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                llScanCamera.setVisibility(View.GONE);
                SuperToastFactory.create(getApplicationContext(), "身份证识别服务激活失败,请联系星辰客服", SuperToast.a_2.h, 5500).show();
            } finally {
                // The service is unbound right after activation, but serviceBound stays true, so
                // later onResume calls do not bind again.
                if (authBinder != null) {
                    unbindService(authConnection);
                }
            }
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Binding is attempted on each resume; bindAuthService itself ignores calls after the
        // first successful bind.
        bindAuthService();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_transfer_user_phone_num_clear:
                etPhone.setText("");
                break;
            case R.id.btn_check_phone_num_and_pwd:
                // Backup length checks: the button is enabled only at 13 characters, and at that
                // length these 11- and 6-character minimums always pass.
                if (etPhone.length() < 11) {
                    SuperToastFactory.create(appContext, "请输入11位手机号码！", SuperToast.a_2.f, 4000)
                            .show();
                    etPhone.requestFocusFromTouch();
                } else if (etPwd.getText().length() < 6) {
                    SuperToastFactory.create(appContext, "请输入6位数字密码", SuperToast.a_2.f, 4000)
                            .show();
                    etPwd.requestFocusFromTouch();
                } else {
                    checkPhoneAndPwd();
                }
                break;
            case R.id.ll_transfer_user_scan_id_card_by_machine:
                scanByMachine();
                break;
            case R.id.ll_transfer_user_scan_id_card_by_camera:
                scanByCamera();
                break;
            case R.id.ll_transfer_user_scan_id_card_by_nfc:
                // Checks whether the adapter is enabled, and asks the user to enable NFC in
                // settings when it is off.
                if (nfcAdapter.isEnabled()) {
                    scanByNfc();
                } else {
                    Toast.makeText(appContext, "NFC功能未启用，请在系统设置中先启用NFC功能！", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_transfer_user_identity_card_name_clear:
                etName.setText("");
                break;
            case R.id.iv_transfer_user_identity_card_num_clear:
                etIdNum.setText("");
                break;
            case R.id.iv_transfer_user_identity_card_addr_clear:
                etAddr.setText("");
                break;
            case R.id.iv_transfer_user_identity_card_img_positive:
                // Without a stored photo permission, or when it is "1", the user chooses between
                // gallery and camera. Any other value opens the camera directly with the mode set
                // to "0".
                if (modeConfig == null || modeConfig.getPhotoPerm() == null
                        || TextUtils.equals(modeConfig.getPhotoPerm(), "1")) {
                    showPhotoPicker(TYPE_FRONT);
                } else {
                    posPhotoMode = "0";
                    captureImage(TYPE_FRONT);
                }
                break;
            case R.id.iv_transfer_user_identity_card_img_back:
                if (modeConfig == null || modeConfig.getPhotoPerm() == null
                        || TextUtils.equals(modeConfig.getPhotoPerm(), "1")) {
                    showPhotoPicker(TYPE_BACK);
                } else {
                    negPhotoMode = "0";
                    captureImage(TYPE_BACK);
                }
                break;
            case R.id.iv_transfer_user_identity_card_img_positive_hand:
                if (modeConfig == null || modeConfig.getPhotoPerm() == null
                        || TextUtils.equals(modeConfig.getPhotoPerm(), "1")) {
                    showPhotoPicker(TYPE_HAND);
                } else {
                    posHandPhotoMode = "0";
                    captureImage(TYPE_HAND);
                }
                break;
            case R.id.btn_transfer_user_reset:
                final Dialog resetDialog = DialogUtils.createCommonDialog(this, "提示", "您确定要清除所有填写信息？", "我要清除", "我再想想", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetAll();
                    }
                }, null);
                resetDialog.setCanceledOnTouchOutside(false);
                try {
                    resetDialog.show();
                    WindowManager.LayoutParams p = resetDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                    p.width = DisplayUtils.screenWidth / 5 * 4;
                    resetDialog.getWindow().setAttributes(p); // 设置生效
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_transfer_user_commit:
                // This local confirmation dialog shadows the progress-dialog field of the same
                // name. submitRealName still uses the field, so the two never collide.
                final Dialog submitDialog = DialogUtils.createCommonDialog(this, "提示", "是否提交实名补录申请？", "我要提交", "我再想想", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitRealName();
                    }
                }, null);
                submitDialog.setCanceledOnTouchOutside(false);
                try {
                    submitDialog.show();
                    WindowManager.LayoutParams p = submitDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                    p.width = DisplayUtils.screenWidth / 5 * 4;
                    submitDialog.getWindow().setAttributes(p); // 设置生效
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is never checked. Cancellations are detected instead by the file checks
        // or by the missing data extras.
        busy = false;

        switch (requestCode) {
            case REQUEST_FRONT:
                // The camera wrote to positiveFile, or the result gives a URI that checkFrontFile
                // resolves. The path is recorded in the in-memory draft only.
                if (checkFrontFile(data)) {
                    loadImage(TYPE_FRONT, positiveFile.getAbsolutePath());
                    dataModel.setPosPhotoPath(positiveFile.getAbsolutePath());
                }
                break;
            case REQUEST_BACK:
                if (checkBackFile(data)) {
                    loadImage(TYPE_BACK, backFile.getAbsolutePath());
                    dataModel.setNegPhotoPath(backFile.getAbsolutePath());
                }
                break;
            case REQUEST_FRONT_SYS: {
                if (data != null) {
                    Serializable extra = data.getSerializableExtra("data");
                    if (extra != null && extra instanceof ArrayList) {
                        // The picker returns a list under "data", and only its first path is used
                        // because the picker is opened for a single image.
                        String path = ((ArrayList<String>) extra).get(0);
                        positiveFile = new File(path);
                        loadImage(TYPE_FRONT, positiveFile.getAbsolutePath());
                        dataModel.setPosPhotoPath(positiveFile.getAbsolutePath());
                    }
                }
            }
            break;
            case REQUEST_BACK_SYS: {
                if (data != null) {
                    Serializable extra = data.getSerializableExtra("data");
                    if (extra != null && extra instanceof ArrayList) {
                        String path = ((ArrayList<String>) extra).get(0);
                        backFile = new File(path);
                        loadImage(TYPE_BACK, backFile.getAbsolutePath());
                        dataModel.setNegPhotoPath(backFile.getAbsolutePath());
                    }
                }
            }
            break;
            case REQUEST_DALBELIA: {
                if (data != null) {
                    boolean success = data.getBooleanExtra("Success", false);
                    if (success) {
                        // Recognition returns parallel arrays of field labels and values. Each
                        // label is matched by substring, and the matching value goes into the
                        // name, address or number field.
                        String[] fieldNames = (String[]) data.getSerializableExtra("GetFieldName");
                        String[] recResults = (String[]) data.getSerializableExtra("GetRecogResult");
                        if (fieldNames != null) {
                            int count = fieldNames.length;
                            if (TextUtils.equals(currentType, "1")) {
                                for (int i = 0; i < count; i++) {
                                    if (fieldNames[i] != null) {
                                        if (recResults[i] != null) {
                                            if (fieldNames[i].contains("姓名")) {
                                                String name = recResults[i].replace("'|\"", "");
                                                etName.setText(name);
                                            } else if (fieldNames[i].contains("住址")) {
                                                String addr = recResults[i].replace("'|\"", "");
                                                etAddr.setText(addr);
                                            } else if (fieldNames[i].contains("公民身份号码")) {
                                                // The guard is cleared and formatting enabled before
                                                // the number is set, so the recognized ID number is
                                                // grouped 6-4-4-4. For passports formatting is
                                                // turned off instead.
                                                idCardWatcher.resetGuard();
                                                idCardWatcher.setFormatEnabled(true);
                                                etIdNum.setText(recResults[i]);
                                            }
                                        }
                                    }
                                }
                            } else if (TextUtils.equals(currentType, "3")) {
                                for (int i = 0; i < count; i++) {
                                    if (fieldNames[i] != null) {
                                        if (recResults[i] != null) {
                                            if (fieldNames[i].contains("本国姓名")) {
                                                String name = recResults[i].replace("'|\"", "");
                                                etName.setText(name);
                                            } else if (fieldNames[i].contains("签发地点")) {
                                                String addr = recResults[i].replace("'|\"", "");
                                                etAddr.setText(addr);
                                            } else if (fieldNames[i].contains("护照号码")) {
                                                idCardWatcher.resetGuard();
                                                idCardWatcher.setFormatEnabled(false);
                                                etIdNum.setText(recResults[i]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        String exception = data.getStringExtra("Exception");
                        if (exception != null) {
                            SuperToastFactory.create(appContext, exception, SuperToast.a_2.h, 5000)
                                    .show();
                        }
                    }
                    // All three fields filled counts as success: the user is asked to check them,
                    // and stateListener gets the "From" extra. A missing extra gives -1, which
                    // leaves hasInput true from the setText calls above.
                    if (etName.length() > 0 && etAddr.length() > 0 && etIdNum.length() > 0) {
                        // 显示校验提示
                        final Dialog dialog = DialogUtils.createStatusDialog(this, 3, "请核实您的身份证相关信息是否正确，如果有误，请修改，然后再提交！",
                                "确定", null, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        etName.requestFocusFromTouch();
                                        etName.requestFocus();
                                    }
                                }, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                            params.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int from = data.getIntExtra("From", -1);
                        stateListener.onStateChanged(from);
                        updateSubmitButton();
                    } else {
                        final Dialog dialog = DialogUtils.createStatusDialog(this, 1, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定", null, null, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                            params.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateSubmitButton();
                    }
                    btn_reset.setEnabled(true);
                    btn_reset.setTextColor(Color.WHITE);
                }
            }
            break;
            case REQUEST_DEVICE: {
                if (data != null) {
                    // Reader extras: id, name, addrs, avatar, devName, devAddr and deadLine. The
                    // device info is kept even when the read failed.
                    String id = data.getStringExtra("id");
                    String name = data.getStringExtra("name").replace("'|\"", "");
                    String addr = data.getStringExtra("addrs").replace("'|\"", "");
                    String avatar = data.getStringExtra("avatar");
                    devSn = data.getStringExtra("devName");
                    devMac = data.getStringExtra("devAddr");
                    deadLine = data.getStringExtra("deadLine");
                    // Fields are filled only when id, name and address are all non-empty;
                    // otherwise all three are cleared, so partial data never stays.
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(addr)) {
                        etName.setText(name);
                        etAddr.setText(addr);
                        idCardWatcher.resetGuard();
                        etIdNum.setText(id);
                        avatarFile = new File(avatar);
                        if (avatarFile.exists()) {
                            loadImage(TYPE_AVATAR, avatarFile.getAbsolutePath());
                            dataModel.setAvatarPath(avatarFile.getAbsolutePath());
                        }
                    } else {
                        etName.setText("");
                        etAddr.setText("");
                        idCardWatcher.resetGuard();
                        etIdNum.setText("");
                        SuperToastFactory.create(appContext, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", SuperToast.a_2.h, 5000)
                                .show();
                    }
                    if (etName.length() > 0 && etAddr.length() > 0 && etIdNum.length() > 0) {
                        // Called after the setText calls, which had reported typing. This sets
                        // hasInput back to false and records the reader as source "1".
                        stateListener.onStateChanged(IdCardTextWatcher.STATE_FROM_MACHINE);
                        updateSubmitButton();
                    } else {
                        final Dialog dialog = DialogUtils.createStatusDialog(this, 1, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定", null, null, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                            params.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateSubmitButton();
                    }
                    btn_reset.setEnabled(true);
                    btn_reset.setTextColor(Color.WHITE);
                }
            }
            break;
            case REQUEST_NFC: {
                if (data != null) {
                    String id = data.getStringExtra("id");
                    String name = data.getStringExtra("name").replace("'|\"", "");
                    String addr = data.getStringExtra("addrs").replace("'|\"", "");
                    String avatar = data.getStringExtra("avatar");
                    // NFC reads clear the device serial and MAC, and store the deadline in the
                    // draft straight away.
                    devSn = "";
                    devMac = "";
                    deadLine = data.getStringExtra("deadLine");
                    if (dataModel != null) {
                        dataModel.setDeadLine(data.getStringExtra("deadLine"));
                    }
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(addr)) {
                        etName.setText(name);
                        etAddr.setText(addr);
                        idCardWatcher.resetGuard();
                        etIdNum.setText(id);
                        avatarFile = new File(avatar);
                        if (avatarFile.exists()) {
                            loadImage(TYPE_AVATAR, avatarFile.getAbsolutePath());
                            dataModel.setAvatarPath(avatarFile.getAbsolutePath());
                        }
                    } else {
                        etName.setText("");
                        etAddr.setText("");
                        idCardWatcher.resetGuard();
                        etIdNum.setText("");
                        SuperToastFactory.create(appContext, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", SuperToast.a_2.h, 5000)
                                .show();
                    }
                    if (etName.length() > 0 && etAddr.length() > 0 && etIdNum.length() > 0) {
                        // As with the reader, reporting the source after the fills sets hasInput
                        // to false and records "9".
                        stateListener.onStateChanged(IdCardTextWatcher.STATE_FROM_NFC);
                        updateSubmitButton();
                    } else {
                        final Dialog dialog = DialogUtils.createStatusDialog(this, 1, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定", null, null, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                            params.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateSubmitButton();
                    }
                    btn_reset.setEnabled(true);
                    btn_reset.setTextColor(Color.WHITE);
                }
            }
            break;
            case REQUEST_HAND:
                // Same handling as the front photo for the hand-held slot.
                if (checkHandFile(data)) {
                    loadImage(TYPE_HAND, positiveHandFile.getAbsolutePath());
                    dataModel.setPosHandPhotoPath(positiveHandFile.getAbsolutePath());
                }
                break;
            case REQUEST_HAND_SYS: {
                if (data != null) {
                    Serializable extra = data.getSerializableExtra("data");
                    if (extra != null && extra instanceof ArrayList) {
                        String path = ((ArrayList<String>) extra).get(0);
                        positiveHandFile = new File(path);
                        loadImage(TYPE_HAND, positiveHandFile.getAbsolutePath());
                        dataModel.setPosHandPhotoPath(positiveHandFile.getAbsolutePath());
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    // Focus listener实现
    @Override
    public void onFocusChange(View view, boolean b) {
        // The password field also sends focus events here, but it has no clear icon and falls
        // through to default.
        switch (view.getId()) {
            case R.id.et_transfer_user_phone_num:
                if (b) {
                    if (etPhone.length() > 0) {
                        ivPhoneClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivPhoneClear.setVisibility(View.GONE);
                }
                break;
            case R.id.et_transfer_user_identity_card_name:
                if (b) {
                    if (etName.length() > 0) {
                        ivNameClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivNameClear.setVisibility(View.GONE);
                }
                break;
            case R.id.et_transfer_user_identity_card_num:
                if (b) {
                    if (etIdNum.length() > 0) {
                        ivIdNumClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivIdNumClear.setVisibility(View.GONE);
                }
                break;
            case R.id.et_transfer_user_identity_card_addr:
                if (b) {
                    if (etAddr.length() > 0) {
                        ivAddrClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivAddrClear.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are recycled, and both handlers drop pending polls, timeouts and messages, so no
        // countdown or order query runs after the activity is gone.
        super.onDestroy();
        //  Clear data
        backFile = null;
        positiveFile = null;
        positiveHandFile = null;
        if (backBitmap != null && !backBitmap.isRecycled()) {
            backBitmap.recycle();
            backBitmap = null;
        }
        if (positiveBitmap != null && !positiveBitmap.isRecycled()) {
            positiveBitmap.recycle();
            positiveBitmap = null;
        }
        if (positiveHandBitmap != null && !positiveHandBitmap.isRecycled()) {
            positiveHandBitmap.recycle();
            positiveHandBitmap = null;
        }
        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
        delayHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        ButterKnife.unbind(this);
    }

    /**
     * 异步任务类
     */
    // 上传信息异步任务
    private class UploadTask extends BaseAsyncTask {
        private String sign;
        private String name;
        private String type;
        private String idNum;
        private String addr;
        private Bitmap frontBitmap;
        private Bitmap backBitmap;
        private Bitmap avatarBitmap;
        private Bitmap handBitmap;

        private String idCardMode;
        private String devSn;
        private String devMac;
        private String timestamp;
        private String note;
        private String deadLine;

        @Override
        protected Object doInBackground(Object[] params) {
            return doUpload(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onUploadResult((HttpUploadUserInfoNewRespDomain) result);
        }

        private UploadTask(String sign, String name, String type, String idNum, String addr, Bitmap frontBitmap, Bitmap backBitmap, Bitmap avatarBitmap,
                           String idCardMode, String devSn, String devMac, String timestamp, Bitmap handBitmap, String note, String deadLine) {
            this.type = type;
            this.idNum = idNum;
            this.name = name;
            this.addr = addr;
            this.frontBitmap = frontBitmap;
            this.backBitmap = backBitmap;
            this.sign = sign;
            this.idCardMode = idCardMode;
            this.avatarBitmap = avatarBitmap;
            this.devSn = devSn;
            this.devMac = devMac;
            this.timestamp = timestamp;
            this.handBitmap = handBitmap;
            this.note = note;
            this.deadLine = deadLine;

            // The constructor also refreshes the activity's phone and password hash from the
            // fields, so the upload sends the current values rather than those from verification.
            phone = etPhone.getText().toString().replaceAll(" ", "");
            String pwdMd5=RegistrationStore.md5(etPwd.getText().toString()+"ytcrm");
            if(!TextUtils.isEmpty(pwdMd5)) {
                pwdHash = pwdMd5.toLowerCase();
            }
        }

        protected HttpUploadUserInfoNewRespDomain doUpload(Object... params) {
            String positiveBitmapStr = "";// 图像转换为base64位字符
            String negativeBitmapStr = "";// 图像转换为base64位字符
            String avatarBitmapStr = "";
            String handBitmapStr = "";

            // Each image is encoded only if present and not recycled; a missing image is sent as
            // an empty string.
            if (frontBitmap != null && !frontBitmap.isRecycled()) {
                positiveBitmapStr = encodeBitmapBase64(frontBitmap);
            }
            if (backBitmap != null && !backBitmap.isRecycled()) {
                negativeBitmapStr = encodeBitmapBase64(backBitmap);
            }
            if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
                avatarBitmapStr = encodeBitmapBase64(avatarBitmap);
            }
            if (handBitmap != null && !handBitmap.isRecycled()) {
                handBitmapStr = encodeBitmapBase64(handBitmap);
            }

            // Example: front from the camera, back from the gallery and a cleared hand-held photo
            // give "0,1,".
            String modes = posPhotoMode + "," + negPhotoMode + "," + posHandPhotoMode;
            HttpRealNameUserUploadDomain uploadDomain = new HttpRealNameUserUploadDomain(sign, name, type, idNum, addr,
                    positiveBitmapStr, negativeBitmapStr, avatarBitmapStr, idCardMode, devSn, devMac, modes, handBitmapStr,
                    phone, pwdHash, note, deadLine);
            uploadDomain.reqTimestamp = timestamp;

            return HttpApi.uploadRealNameUser(uploadDomain);
        }

        protected void onUploadResult(HttpUploadUserInfoNewRespDomain result) {
            // Dismisses the progress dialog first. A null result ends here, so the form stays as
            // it is with no message.
            super.onPostExecute(result);
            if (submitDialog != null && submitDialog.isShowing()) {
                try {
                    submitDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
            HttpUploadUserInfoNewRespDomain responseUploadResult = result;
            if (responseUploadResult != null) {
                // Only code 200 is treated as success; every other code goes to handleUploadError
                // through the handler.
                if (200 == responseUploadResult.code) {
                    // Save
                    Message msg = uiHandler.obtainMessage();
                    msg.what = FLAG_UPLOAD_SUCCESS;
                    msg.obj = responseUploadResult;
                    uiHandler.sendMessage(msg);
                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = FLAG_UPLOAD_FAILED;
                    msg.obj = responseUploadResult;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    // 账户密码验证异步任务
    private class VerifyTask extends BaseAsyncTask {
        private String sign;
        private String pwdHash;
        private String phone;
        private String timestamp;

        @Override
        protected Object doInBackground(Object[] params) {
            return doVerify((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onVerifyResult((HttpBase) result);
        }

        public VerifyTask(String sign, String pwdHash, String phone, String timestamp) {
            this.sign = sign;
            this.pwdHash = pwdHash;
            this.phone = phone;
            this.timestamp = timestamp;
        }

        protected HttpBase doVerify(Void... params) {
            return HttpApi.checkPhoneNumberAndPasswordRealName(sign, phone, pwdHash, timestamp);
        }

        protected void onVerifyResult(HttpBase result) {
            super.onPostExecute(result);
            // The progress dialog is closed whatever the result; a null result sends no message.
            if (verifyDialog != null && verifyDialog.isShowing()) {
                try {
                    verifyDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
            HttpBase responseVerifyResult = result;
            if (responseVerifyResult != null) {
                if (200 == responseVerifyResult.getCode()) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = FLAG_VERIFY_SUCCESS;
                    msg.obj = responseVerifyResult;
                    uiHandler.sendMessage(msg);
                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = FLAG_VERIFY_FAILED;
                    msg.obj = responseVerifyResult;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    // 订单状态异步任务
    private class OrderStatusTask extends BaseAsyncTask {
        private String sign;
        private String type;
        private String orderNo;
        private String timestamp;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchOrderStatus((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onOrderStatusResult((HttpUpdateAuditingOrderRspDomain) result);
        }

        public OrderStatusTask(String sign, String type, String orderNo, String timestamp) {
            this.sign = sign;
            this.type = type;
            this.orderNo = orderNo;
            this.timestamp = timestamp;
        }

        protected HttpUpdateAuditingOrderRspDomain fetchOrderStatus(Void... params) {
            return HttpApi.searchOrder(sign, type, orderNo, timestamp);
        }

        protected void onOrderStatusResult(HttpUpdateAuditingOrderRspDomain result) {
            super.onPostExecute(result);
            // Cleared before the null check, so a failed query does not block the next poll or
            // retry.
            requesting = false;
            HttpUpdateAuditingOrderRspDomain responseOrderStatus = result;
            if (responseOrderStatus != null) {
                if (200 == responseOrderStatus.getCode()) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = FLAG_UPDATE_ORDER;
                    msg.obj = responseOrderStatus;
                    uiHandler.sendMessage(msg);
                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = FLAG_ORDER_FAILED;
                    msg.obj = responseOrderStatus;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Posted 10 seconds after an upload succeeds and again after each state-3 result, so polling
     * continues every 10 seconds while the order stays in state 3.
     */
    private Runnable loadOrderRunnable = new Runnable() {
        @Override
        public void run() {
            requestOrderStatus();
        }
    };
    private Runnable timeoutRunnable = new Runnable() {
        // Runs once 5 minutes have passed. It stops polling, shows the timeout text, and
        // re-enables the close button so the user can start another waiting period.
        @Override
        public void run() {
            delayHandler.removeCallbacks(loadOrderRunnable);
            tvTimerName.setText("等待时间超时，请重新获取审核结果");
            tvTimerName.setTextColor(getResources().getColor(R.color.red_btn));
            btnTimerClose.setTextColor(-16745284);
            btnTimerClose.setEnabled(true);
        }
    };

    // 内部Handler实现
    private static class ActivityHandler extends Handler {
        private WeakReference<RealNameActivity> activityRef;

        public ActivityHandler(RealNameActivity activity) {
            activityRef = new WeakReference<RealNameActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                switch (msg.what) {
                    case FLAG_UPDATE_ORDER:
                        HttpUpdateAuditingOrderRspDomain syncSuccResult =
                                (HttpUpdateAuditingOrderRspDomain) msg.obj;
                        if (syncSuccResult != null) {
                            activityRef.get().handleAuditResult(syncSuccResult);
                        }
                        break;
                    case FLAG_VERIFY_SUCCESS:
                        activityRef.get().onVerifySuccess();
                        break;
                    case FLAG_UPLOAD_SUCCESS:
                        HttpUploadUserInfoNewRespDomain succUploadResult =
                                (HttpUploadUserInfoNewRespDomain) msg.obj;
                        if (succUploadResult != null) {
                            activityRef.get().onUploadSuccess(succUploadResult);
                        }
                        break;
                    case FLAG_ORDER_FAILED:
                        activityRef.get().onSyncFailed();
                        break;
                    case FLAG_VERIFY_FAILED:
                        HttpBase errorVerifyResult = (HttpBase) msg.obj;
                        if (errorVerifyResult != null) {
                            activityRef.get().handleBaseError(errorVerifyResult);
                        }
                        break;
                    case FLAG_UPLOAD_FAILED:
                        HttpUploadUserInfoNewRespDomain errorUploadResult =
                                (HttpUploadUserInfoNewRespDomain) msg.obj;
                        if (errorUploadResult != null) {
                            activityRef.get().handleUploadError(errorUploadResult);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 处理更新订单结果
    private void handleAuditResult(HttpUpdateAuditingOrderRspDomain syncSuccResult) {
        // An order is handled only when the data has an order number and the state is not "0". In
        // every other case the dialogs are closed and polling ends.
        if ((syncSuccResult.getData() != null && !TextUtils.isEmpty(syncSuccResult.getData().getOrderNo()) && !TextUtils.equals(syncSuccResult.getData().getOrderState(), "0"))) {
            // 获取本地用户资料对象
            if (userConfig != null) {
                // From local
                dataModel = userConfig.getRealName();
            }
            if (dataModel == null) {
                dataModel = new RealNameDataModel();
            }
            // The locally stored order number is kept before the server's is applied. It later
            // decides whether the local draft belongs to this order.
            String localOrderNo = dataModel.getOrderNo();
            dataModel.setOrderNo(syncSuccResult.getData().getOrderNo());
            // State "1" ends the wait: polling and the timer stop, and a dialog with the reason
            // offers a single button that clears the form.
            if (TextUtils.equals(syncSuccResult.getData().getOrderState(), "1")) {
                if (orderDialog != null && orderDialog.isShowing()) {
                    try {
                        orderDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 删除订单检测线程
                delayHandler.removeCallbacks(loadOrderRunnable);
                delayHandler.removeCallbacks(timeoutRunnable);
                if (timerDialog != null && timerDialog.isShowing()) {
                    timerView.stop();
                    try {
                        timerDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final Dialog dialog = DialogUtils.createAuditDialog(this, 2, dataModel.getOrderNo(), syncSuccResult.getData().getReason(), "", "知道了",
                        null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                resetAll();
                            }
                        }, null, 4
                );
                dialog.setCanceledOnTouchOutside(false);
                try {
                    dialog.show();
                    WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                    p.width = DisplayUtils.screenWidth / 5 * 4;
                    dialog.getWindow().setAttributes(p); // 设置生效
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(syncSuccResult.getData().getOrderState(), "2")) {
                if (orderDialog != null && orderDialog.isShowing()) {
                    try {
                        orderDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 删除订单检测线程
                delayHandler.removeCallbacks(loadOrderRunnable);
                delayHandler.removeCallbacks(timeoutRunnable);
                if (timerDialog != null && timerDialog.isShowing()) {
                    timerView.stop();
                    try {
                        timerDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only on the first load is the form prefilled: from the local draft when its
                // order number matches the server's, otherwise just phone and password from the
                // server.
                if (firstLoad) {
                    // 获取本地用户资料对象
                    if (userConfig == null || userConfig.getRealName() == null) {
                        fillPhoneAndPwd(syncSuccResult);
                    } else {
                        if (!TextUtils.equals(localOrderNo, syncSuccResult.getData().getOrderNo())) {
                            fillPhoneAndPwd(syncSuccResult);
                        } else {
                            // From local
                            fillFromModel();
                        }
                    }
                }

                // State "2" shows the reason and remark with two choices: the first clears the
                // form, while the second only closes the dialog and keeps the prefilled values for
                // editing.
                final Dialog dialog = DialogUtils.createAuditDialog(this, 1, dataModel.getOrderNo(), syncSuccResult.getData().getReason(),
                        syncSuccResult.getData().getRemark(), "重新补录", "修改资料", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                resetAll();
                            }
                        }, null, 4
                );
                dialog.setCanceledOnTouchOutside(false);
                try {
                    dialog.show();
                    WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                    p.width = DisplayUtils.screenWidth / 5 * 4;
                    dialog.getWindow().setAttributes(p); // 设置生效
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(syncSuccResult.getData().getOrderState(), "3")) {
                // State "3" prefills on the first load like state "2", then schedules the next
                // poll in 10 seconds.
                if (firstLoad) {
                    // 获取本地用户资料对象
                    if (userConfig == null || userConfig.getRealName() == null) {
                        fillPhoneAndPwd(syncSuccResult);
                    } else {
                        if (!TextUtils.equals(localOrderNo, syncSuccResult.getData().getOrderNo())) {
                            fillPhoneAndPwd(syncSuccResult);
                        } else {
                            // From local
                            fillFromModel();
                        }
                    }
                }
                if (orderDialog != null && orderDialog.isShowing()) {
                    try {
                        orderDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                delayHandler.postDelayed(loadOrderRunnable, 10000);
                String orderStr = "订单号：" + dataModel.getOrderNo();
                // If the timer dialog is already up, only a pending retry restarts the 300-second
                // count. Returning here also skips the firstLoad update below.
                if (timerDialog != null && timerDialog.isShowing()) {
                    requesting = false;
                    if (timerPending) {
                        timerView.setLess(TIME_OUT_DURATION / 1000);
                        timerView.start();
                    }
                    timerPending = false;
                    return;
                }
                // A reqTime of 0 gets the full window. Otherwise the rest is 300000 minus the
                // elapsed time: for example, 120000 ms elapsed leaves 180000 ms, shown as 180
                // seconds. Once elapsed, a new full window starts.
                if (dataModel.getReqTime() == 0) {
                    delayHandler.postDelayed(timeoutRunnable, TIME_OUT_DURATION);
                    showTimerDialog("资料已上传，等待审核中", orderStr, TIME_OUT_DURATION);
                } else {
                    long curr = System.currentTimeMillis();
                    int remain = TIME_OUT_DURATION - (int) (curr - dataModel.getReqTime());
                    Log.e("curr", dataModel.getReqTime() + "    " + curr);
                    if (remain > 0) {
                        delayHandler.postDelayed(timeoutRunnable, remain);
                        showTimerDialog("资料已上传，等待审核中", orderStr, remain);
                    } else {
                        delayHandler.postDelayed(timeoutRunnable, TIME_OUT_DURATION);
                        showTimerDialog("资料已上传，等待审核中", orderStr, TIME_OUT_DURATION);
                    }
                }
                // The title colour is reset and the close button disabled, because timeoutRunnable
                // may have changed them in an earlier window.
                tvTimerName.setTextColor(getResources().getColor(R.color.black));
                btnTimerClose.setTextColor(getResources().getColor(R.color.default_text_color));
                btnTimerClose.setEnabled(false);
            }
            firstLoad = false;
        } else {
            // For "0" or a missing order, any waiting dialog is closed, its timeout and poll
            // removed, and the form left open for a new entry.
            if (orderDialog != null && orderDialog.isShowing()) {
                try {
                    orderDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (timerDialog != null && timerDialog.isShowing()) {
                delayHandler.removeCallbacks(timeoutRunnable);
                delayHandler.removeCallbacks(loadOrderRunnable);
                try {
                    timerDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            firstLoad = false;
            timerPending = false;
        }
    }

    // 同步数据失败
    private void onSyncFailed() {
        // A non-200 order response closes the activity, so the form is never used without a known
        // order state.
        if (orderDialog != null && orderDialog.isShowing()) {
            try {
                orderDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SuperToastFactory.create(appContext, "同步订单数据失败，无法进行实名补录操作，请检查您的网络是否正常！", SuperToast.a_2.f, 3500)
                .show();
        finish();
    }

    // 验证电话号码密码成功
    private void onVerifySuccess() {
        SuperToastFactory.create(appContext, "用户验证成功，可以进行下一步操作！", SuperToast.a_2.e, 6500)
                .show();
    }

    // 验证电话号码密码结果错误
    private void handleBaseError(HttpBase errorAvatarResult) {
        // 614 clears only the password. 401 logs in again and leaves. 444 shows a dialog and
        // clears phone and password. Any other positive code shows a toast and clears them. Codes
        // of zero or below are ignored.
        if (errorAvatarResult.getCode() == 614) {
            SuperToastFactory.create(this, ErrorMessages.getInstance().getMessage(errorAvatarResult.code, errorAvatarResult.msg), SuperToast.a_2.f, 3500)
                    .show();
            etPwd.setText("");
        } else if (errorAvatarResult.getCode() == ERROR_EXPIRED) {
            SuperToastFactory.create(this, ErrorMessages.getInstance().getMessage(errorAvatarResult.code, errorAvatarResult.msg), SuperToast.a_2.f, 3500)
                    .show();
            new ReLoginTask(this, false).execute();
            finish();
        } else if (errorAvatarResult.getCode() == 444) {
            final Dialog dialog = DialogUtils.createStatusDialog(this, 1, ErrorMessages.getInstance().getMessage(errorAvatarResult.code, errorAvatarResult.msg), "确定", null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
                WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                p.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(p); // 设置生效
            } catch (Exception e) {
                e.printStackTrace();
            }
            resetPhoneAndCard();
        } else if (errorAvatarResult.code > 0) {
            SuperToastFactory.create(this, ErrorMessages.getInstance().getMessage(errorAvatarResult.code, errorAvatarResult.msg), SuperToast.a_2.f, 3500)
                    .show();
            resetPhoneAndCard();
        }
    }

    // 处理上传成功
    private void onUploadSuccess(HttpUploadUserInfoNewRespDomain succUploadResult) {
        // The permission lists are saved before checking the order number. saveModes calls
        // updateTypeUi, which clears the typed ID fields.
        if (succUploadResult.getData() != null) {
            saveModes(succUploadResult.getData().getModes(), succUploadResult.getData().getPassportModes(), succUploadResult.getData().getMilitaryIdModes());
            saveIdCardMode(succUploadResult.getData().getPhotoMode());
            savePhotoMode(succUploadResult.getData().getPicsIsNeededMode());
        }

        updateSubmitButton();
        if (succUploadResult.getData() != null && !TextUtils.isEmpty(succUploadResult.getData().getOrderNo())) {
            // Stamps the request time, starts polling and the timeout, and saves the draft, so a
            // restart can compute the remaining wait from reqTime.
            dataModel.setOrderNo(succUploadResult.getData().getOrderNo());
            dataModel.setReqTime(System.currentTimeMillis());
            delayHandler.postDelayed(loadOrderRunnable, 10000);
            delayHandler.postDelayed(timeoutRunnable, TIME_OUT_DURATION);
            Log.e("NOW", dataModel.getReqTime() + "");
            if (userConfig != null) {
                userConfig.saveRealName(dataModel);
            }
            showTimerDialog("资料已上传，等待审核中", "订单号：" + dataModel.getOrderNo(), TIME_OUT_DURATION);
            tvTimerName.setTextColor(getResources().getColor(R.color.black));
            btnTimerClose.setTextColor(getResources().getColor(R.color.default_text_color));
            btnTimerClose.setEnabled(false);
        }
    }

    // 处理上传错误
    private void handleUploadError(HttpUploadUserInfoNewRespDomain errorUploadResult) {

        // Error responses can also carry permission lists; they are saved the same way, which also
        // clears the ID fields.
        if (errorUploadResult.getData() != null) {
            saveModes(errorUploadResult.getData().getModes(), errorUploadResult.getData().getPassportModes(), errorUploadResult.getData().getMilitaryIdModes());
            saveIdCardMode(errorUploadResult.getData().getPhotoMode());
            savePhotoMode(errorUploadResult.getData().getPicsIsNeededMode());
        }

        updateSubmitButton();
        // 502501 only informs. 811 and 200100 also drop all photos. 401 logs in again and leaves.
        // 444 clears phone and password. Any other code only shows a toast.
        if (errorUploadResult.code == 502501) {
            final Dialog dialog = DialogUtils.createStatusDialog(this, 1, ErrorMessages.getInstance().getMessage(errorUploadResult.code, errorUploadResult.msg), "知道了", null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
                WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                p.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(p); // 设置生效
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (errorUploadResult.code == 811) {
            final Dialog dialog = DialogUtils.createStatusDialog(this, 1, ErrorMessages.getInstance().getMessage(errorUploadResult.code, errorUploadResult.msg), "知道了", null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
                WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                p.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(p); // 设置生效
            } catch (Exception e) {
                e.printStackTrace();
            }
            resetImages();
        } else if (errorUploadResult.code == 200100) {
            SuperToastFactory.create(appContext, ErrorMessages.getInstance().getMessage(errorUploadResult.code, errorUploadResult.msg), SuperToast.a_2.f, 3500)
                    .show();
            resetImages();
        } else if (errorUploadResult.code == ERROR_EXPIRED) {
            SuperToastFactory.create(appContext, ErrorMessages.getInstance().getMessage(errorUploadResult.code, errorUploadResult.msg), SuperToast.a_2.f, 3500)
                    .show();
            new ReLoginTask(this, false).execute();
            finish();
        } else if (errorUploadResult.code == 444) {
            final Dialog dialog = DialogUtils.createStatusDialog(this, 1, ErrorMessages.getInstance().getMessage(errorUploadResult.code, errorUploadResult.msg), "确定", null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
                WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                p.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(p); // 设置生效
            } catch (Exception e) {
                e.printStackTrace();
            }
            resetPhoneAndCard();

        } else {
            SuperToastFactory.create(appContext, ErrorMessages.getInstance().getMessage(errorUploadResult.code, errorUploadResult.msg), SuperToast.a_2.f, 3500)
                    .show();
        }
    }

    // 身份证监听器
    private static class IdCardTextWatcher implements TextWatcher {
        private EditText editText;
        private ImageView clearIcon;
        private OnStateChangeListener listener;
        private boolean formatting = false;
        private boolean touched = false;
        /**
         * Toggled by updateTypeUi and the recognition results: true only for ID-card numbers.
         */
        private boolean formatEnabled = true;

        /**
         * Source codes passed to OnStateChangeListener. Other sources pass their own codes from
         * the result "From" extra.
         */
        public static final int STATE_FROM_INPUT = 0;
        public static final int STATE_FROM_MACHINE = 1;
        public static final int STATE_FROM_NFC = 9;

        public IdCardTextWatcher(ImageView clearIcon, EditText editText, OnStateChangeListener listener) {
            this.editText = editText;
            this.clearIcon = clearIcon;
            this.listener = listener;

        }

        public void setFormatEnabled(boolean value) {
            formatEnabled = value;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (editText != null && clearIcon != null) {
                // 清除按钮显示
                if (s.length() > 0 && editText.hasFocus()) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                }
                // 用户输入后修改标志
                if (!touched) {
                    touched = true;
                }
                // 循环标志
                if (formatEnabled) {
                    if (formatting) {                               // 格式化时的setText会再次触发回调，跳过这一次以免死循环
                        formatting = false;
                        return;
                    }
                    formatting = true;
                    int cursor = editText.getSelectionStart();
                    String phoneNum = s.toString().replaceAll(" ", "");
                    // Example: "123456789012345678" becomes "123456 " with offset 6, then "7890 "
                    // (offset 10), then "1234 " (offset 14); 14+4 is not less than 18, so "5678"
                    // ends it. The result is "123456 7890 1234 5678", 21 characters.
                    if (6 < phoneNum.length()) {                  // 长度大于6时，在第六七位之间加空格，之后每4位加空格
                        // For six or fewer characters there is no setText, so the flag stays set
                        // and the next change is taken by the early return. resetGuard clears it
                        // before programmatic fills.
                        String formatStr = phoneNum.substring(0, 6) + " ";
                        int offset = 6;
                        for (; offset + 4 < phoneNum.length(); ) {
                            formatStr = formatStr + phoneNum.substring(offset, offset + 4) + " ";
                            offset = offset + 4;
                        }
                        formatStr = formatStr + phoneNum.substring(offset, phoneNum.length());
                        editText.setText(formatStr);

                        if (start == cursor && cursor <= formatStr.length()) {
                            // Positions 7, 12 and 17 are just after the spaces at 6, 11 and 16. On
                            // deletion the cursor is moved one left, onto the space position,
                            // matching the phone field's rule.
                            if (cursor == 7) {
                                editText.setSelection(6);
                            } else if (cursor == 12) {
                                editText.setSelection(11);
                            } else if (cursor == 17) {
                                editText.setSelection(16);
                            } else {
                                editText.setSelection(cursor);
                            }
                        } else {
                            if (cursor < formatStr.length() && cursor > start && count > 0) {// 有新增字符时调整光标
                                if(cursor+count<formatStr.length()) {
                                    if (cursor == 7 || cursor == 12 || cursor == 17) {// 光标刚好移动到空格的后面
                                        editText.setSelection(cursor + count);
                                    } else {//删除 和 输入多位
                                        editText.setSelection(cursor - 1 + count);
                                    }
                                }else { // 后面没有字符，光标移到最后
                                    editText.setSelection(formatStr.length());
                                }
                            } else {
                                editText.setSelection(formatStr.length());
                            }
                        }
                    }
                }
            } else {
                // Without both views there is no formatting, and the guard is cleared so a later
                // call is not skipped.
                formatting = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fires for programmatic text too, including this watcher's own reformat. Callers that
            // know the real source report it afterwards to override hasInput.
            if (listener != null) {
                listener.onStateChanged(STATE_FROM_INPUT);
            }
        }

        /**
         * Must be called before setting text from code, so the new value is formatted rather than
         * taken by the re-entry skip.
         */
        public void resetGuard() {
            formatting = false;
        }
    }

    private class NameTextWatcher implements TextWatcher {
        /**
         * Attached to the address field. It toggles that field's clear icon and reports each
         * change as typing.
         */
        private EditText editText;
        private ImageView clearIcon;
        private OnStateChangeListener listener;

        public NameTextWatcher(ImageView clearIcon, EditText editText, OnStateChangeListener listener) {
            this.editText = editText;
            this.clearIcon = clearIcon;
            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (editText != null && clearIcon != null) {
                // 清除按钮显示
                if (s.length() > 0 && editText.hasFocus()) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (listener != null) {
                listener.onStateChanged(IdCardTextWatcher.STATE_FROM_INPUT);
            }
        }
    }

    public static class AddressTextWatcher implements TextWatcher {
        /**
         * Attached to the name field, with the same clear-icon and typing report as
         * NameTextWatcher.
         */
        private EditText editText;
        private ImageView clearIcon;
        private OnStateChangeListener listener;

        public AddressTextWatcher(ImageView clearIcon, EditText editText, OnStateChangeListener listener) {
            this.editText = editText;
            this.clearIcon = clearIcon;
            this.listener = listener;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (editText != null && clearIcon != null) {
                // 清除按钮显示
                if (s.length() > 0 && editText.hasFocus()) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (listener != null) {
                listener.onStateChanged(IdCardTextWatcher.STATE_FROM_INPUT);
            }
        }
    }
    /**
     * Receives -1 for a plain refresh, 0 for typing, or a scan source code. stateListener updates
     * hasInput and idCardMode from it.
     */
    public interface OnStateChangeListener {
        void onStateChanged(int type);
    }

    // Dalbelia 启动Activity
    private Runnable verifyRunnable = new Runnable() {
        @Override
        public void run() {
            startCameraScan();
        }
    };

    /**
     * Opens the reader screen; its extras are read in the REQUEST_DEVICE branch of
     * onActivityResult.
     */
    private Runnable deviceScanRunnable = new Runnable() {
        @Override
        public void run() {
            startActivityForResult(new Intent(RealNameActivity.this, DeviceIdentificationActivity.class), REQUEST_DEVICE);
        }
    };

    /**
     * Opens the NFC reader screen; its result is handled in the REQUEST_NFC branch, which clears
     * the device info.
     */
    private Runnable nfcScanRunnable = new Runnable() {
        @Override
        public void run() {
            startActivityForResult(new Intent(RealNameActivity.this, NfcCardReaderActivity.class), REQUEST_NFC);
        }
    };


}
