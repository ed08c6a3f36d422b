/*
 * Runs a form for transferring a phone line to a new holder. The operator verifies the number and
 * its six-digit code with the server, fills the holder's document fields by typing, camera
 * recognition, a reader device or NFC, attaches front, back and in-hand photos, and uploads them.
 * On start the server is asked for the current order: a pending order shows a countdown and is
 * polled, and other states show a result dialog. Network work runs in BaseAsyncTask subclasses
 * whose results reach the handle methods as Messages through UiHandler, while shared fields such
 * as docType, hasInput, idCardMode, the photo modes and the done flags feed refreshSubmitButton
 * and the upload.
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
import com.solronix.business.domain.http.HttpNewTransUserUploadDomain;
import com.solronix.business.domain.http.HttpUpdateAuditingOrderRspDomain;
import com.solronix.business.domain.http.HttpUploadUserInfoNewRespDomain;
import com.solronix.business.domain.model.TransUserDataModel;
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
 * One listener serves the clear icons, scan rows, photo views, reset, commit and verify buttons,
 * and one serves focus on the text fields. Both callbacks switch on the view id, so a new view
 * must be added to the matching switch as well as registered in initViews.
 */
public class TransferUserActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Starts server verification of phone and code. It is enabled only while phoneValid and
     * pwdValid are both true, which the two watchers set for a 13-character formatted phone and a
     * 6-character code.
     */
    @Bind(R.id.btn_check_phone_num_and_pwd)
    Button btn_check_phone_num_and_pwd;

    /**
     * Clears the whole form after a confirmation. statusListener greys it out while both phone
     * fields and the three document fields are empty and neither the front nor the back photo is
     * done.
     */
    @Bind(R.id.btn_transfer_user_reset)
    Button btn_reset;

    /**
     * Optional note. It is sent trimmed with the upload, and resetForm empties it and makes it
     * editable again.
     */
    @Bind(R.id.et_transfer_user_note)
    EditText et_transfer_user_note;

    /**
     * Shows the in-hand photo. Tapping it opens the camera or a source chooser in the same way as
     * the front and back views, with its own request codes.
     */
    @Bind(R.id.iv_transfer_user_identity_card_img_positive_hand)
    ImageView iv_identity_card_img_positive_hand;

    /**
     * The three document choices act as one exclusive group. Clicking an unchecked one highlights
     * it, unchecks the other two and sets docType: "1" here, "3" for the passport view and "2" for
     * the military view.
     */
    private CheckedTextView ctvIdCard;

    private CheckedTextView ctvPassport;

    private CheckedTextView ctvMilitary;

    private CheckBox cbAgree;

    private TextView tvAgreement;

    /**
     * Labels above the document fields that refreshDocTypeUi rewrites for each document type, for
     * example number label and address label for a passport.
     */
    private TextView tvNameLabel;

    private TextView tvNumLabel;

    private TextView tvAddressLabel;

    /**
     * Six-digit code field (kept in pwd). Its watcher sets pwdValid only when the length is
     * exactly 6, and submitAuth sends it hashed rather than as typed.
     */
    private EditText etPwd;

    /**
     * Phone field. Its watcher rewrites the text in place into groups of 3, 4 and 4 digits, so a
     * complete 11-digit number takes 13 characters, which is the length the buttons check for.
     */
    private EditText etPhone;

    private ImageView ivPhoneClear;

    private ImageView ivNameClear;

    private ImageView ivNumClear;

    private ImageView ivAddrClear;

    /**
     * Document fields. They are focusable only when manual input is allowed (see
     * setFieldsFocusable and applyDocModes); otherwise they receive only scanned or restored text.
     */
    private EditText etIdName;

    private EditText etIdNum;

    private EditText etIdAddr;

    /**
     * Front and back photo views. Each shows either the decoded bitmap or a placeholder picture
     * chosen by docType.
     */
    private ImageView ivFrontImg;

    private ImageView ivBackImg;

    private Button btnCommit;

    /**
     * Capture-method rows for camera recognition, reader device and NFC. Their visibility is set
     * for each document type by refreshDocTypeUi or, when a permission set exists, by
     * applyDocModes.
     */
    private LinearLayout llScanCamera;

    private LinearLayout llScanMachine;

    private LinearLayout llScanNfc;

    /**
     * Phone digits without spaces. submitAuth and the UploadTask constructor set it on the UI
     * thread, and uploadRequest reads it later on the worker thread.
     */
    private String phone = "";

    /**
     * Holds the raw code when restored from a draft or order, and the lowercase hash once
     * submitAuth or the UploadTask constructor has computed it. The upload sends this field.
     */
    private String pwd = "";

    /**
     * Decoded, down-sampled photos that are uploaded. Each is recycled whenever it is replaced or
     * cleared, so every reader checks isRecycled before use.
     */
    private Bitmap frontBitmap;

    private Bitmap backBitmap;

    /**
     * Files the camera writes to or the picker returned. Their paths survive recreation through
     * onSaveInstanceState and are stored in userData after a successful capture.
     */
    private File frontFile;

    private File backFile;

    private File handFile;

    private Bitmap handBitmap;

    /**
     * True when the last change to the document fields came from typing (status 0), false after a
     * scan reported its source. It is passed to adaptPerm at upload and stored in the draft.
     */
    private boolean hasInput = false;

    /**
     * Source code from the last positive onStatusChange: "1" after a reader device, "9" after NFC,
     * or the camera's From extra. It is empty after a reset or a rebuild of the document section.
     */
    private String idCardMode = "";

    /**
     * How each photo was obtained: "0" for the camera, "1" for the picker, and empty when the slot
     * is cleared. uploadRequest joins the three modes as front, back, in-hand.
     */
    private String posPhotoMode = "";

    private String posHandMode = "";

    private String negPhotoMode = "";

    /**
     * Progress dialogs built once in initDialogs. Their isShowing state also stops a second
     * verification or upload from starting while one is running.
     */
    private Dialog orderDialog;

    private Dialog authDialog;

    private Dialog submitDialog;

    private InputMethodManager inputMethodManager;

    /**
     * Draft of this transfer, loaded from formConfig or created empty. Photo paths, order number
     * and request time collect here, and formConfig.saveTransUser persists them.
     */
    private TransUserDataModel userData;

    /**
     * Kept as a field so callers can turn grouping on or off and clear its skip flag before
     * setting the number text from code.
     */
    private CardNumberWatcher idNumWatcher;

    /**
     * Per-user draft store. It stays null when initServices finds no user id, and every use is
     * guarded, so in that case nothing is persisted.
     */
    private CardDataStore formConfig;

    /**
     * Selected document: "1" identity card, "3" passport, "2" military ID, as shown by the labels
     * and placeholders refreshDocTypeUi assigns.
     */
    private String docType = "1";

    /**
     * Set only by the code and phone watchers. Each watcher enables the verify button when its own
     * check passes and the other flag is already true.
     */
    private boolean pwdValid = false;

    private boolean phoneValid = false;

    /**
     * Set by loadPhotoFile and cleared whenever the photo is retaken, lost or reset.
     * refreshSubmitButton checks these flags for the photos that are mandatory.
     */
    private boolean frontDone = false;

    private boolean handDone = false;

    private boolean backDone = false;

    /**
     * Assigned only from bindService's return value, so once a bind succeeds, later onResume calls
     * do not bind again for this instance.
     */
    private boolean serviceBound = false;

    /**
     * Binder from the recognition service. It is set in onServiceConnected and cleared in
     * onServiceDisconnected.
     */
    private AuthService.a_2 authService;

    /**
     * Per-user permissions: offered document types, capture methods, photo source and mandatory
     * pictures. It is null without a user id, and every guarded lookup then falls back to the open
     * defaults.
     */
    private ModePermissionStore docConfig;

    /**
     * Checked before any scan starts. onActivityResult resets it to false whenever a result
     * returns.
     */
    private boolean scanBusy = false;

    /**
     * NFC adapter, null on devices without NFC. In that case the NFC row is shown disabled, so its
     * click is not delivered.
     */
    private NfcAdapter nfcAdapter;

    /**
     * Device name and address reported by a reader-device scan. NFC scans clear them, and
     * submitTransfer clears them unless adaptPerm returns "1" or "5".
     */
    private String devSn = "";

    /**
     * Validity text from a reader-device or NFC scan or from the draft. It is sent with the upload
     * as an empty string when null.
     */
    private String deadLine = "";

    private String devMac = "";

    /**
     * Resolves a URI to a file path. A URI without a scheme or with the file scheme returns its
     * own path. A content URI is queried for the MediaStore DATA column and only the first row is
     * read. Any other scheme, a null URI, an empty cursor or a missing column gives null, which
     * the check*File callers treat as a lost photo.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String filePath = null;
        if (uri == null)
            return filePath;
        String scheme = uri.getScheme();
        if (scheme == null) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        filePath = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a row or the column was found.
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Set just before AuditQueryTask starts and cleared in its result callback. While it is true,
     * further calls to queryAuditOrder, whether from the poll runnable or the timer button, do
     * nothing.
     */
    private boolean querying = false;

    /**
     * Set when the user restarts waiting from the timer dialog. The next pending reply then
     * restarts the countdown at 300 seconds and clears the flag.
     */
    private boolean timerRequested = false;

    /**
     * Countdown widget inside timerDialog. It exists only after the first showTimerDialog call,
     * like tvTimerName, tvTimerOrder and btnTimerClose.
     */
    private TimerView timerView;

    private File avatarFile;

    private Bitmap avatarBitmap;

    /**
     * Built once on the first showTimerDialog call and reused afterwards. Its views are looked up
     * only at creation, so later calls just update text and restart the timer.
     */
    private Dialog timerDialog;

    private TextView tvTimerName;

    private TextView tvTimerOrder;

    private Button btnTimerClose;

    /**
     * True until the first order reply is handled. Only then is the loading dialog shown and the
     * form refilled from the draft or the order.
     */
    private boolean firstLoad = true;

    /**
     * Receives task results as messages on the main thread. It holds the activity weakly and drops
     * messages once the activity is finishing.
     */
    private final Handler uiHandler = new UiHandler(this);

    /**
     * Schedules polling and the five-minute timeout on the main thread. onDestroy removes
     * everything queued on it.
     */
    private final Handler delayHandler = new Handler();

    /**
     * Poll step posted 10 seconds after a successful upload or after each pending reply. Every
     * pending reply posts the next one, so polling continues until another state arrives or the
     * timeout removes it.
     */
    private Runnable queryRunnable = new Runnable() {
        @Override
        public void run() {
            queryAuditOrder();
        }
    };

    /**
     * Runs when the 300000 ms (five-minute) wait ends. It stops the poll loop, shows a red timeout
     * message and enables the close button, whose click restarts the wait.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing the queued poll here means no further query runs until the user presses the
            // re-enabled button.
            delayHandler.removeCallbacks(queryRunnable);
            tvTimerName.setText("等待时间超时，请重新获取审核结果");
            tvTimerName.setTextColor(getResources().getColor(R.color.red_btn));
            btnTimerClose.setTextColor(Color.parseColor("#007CBC"));
            btnTimerClose.setEnabled(true);
        }
    };

    /**
     * Shared by every field watcher and scan result. Every status refreshes the reset button, and
     * the submit button when something is entered. Status 0 marks manual typing, -1 changes
     * nothing else, and any other value records the scan source in idCardMode. setText fires the
     * watchers with 0, so scan handlers report their source after setting the text and the source
     * wins.
     */
    private OnStatusChangeListener statusListener = new OnStatusChangeListener() {
        @Override
        public void onStatusChange(int status) {
            // 开启清除功能
            if (etPwd.length() <= 0 && etPhone.length() <= 0 && !backDone && !frontDone
                    && etIdNum.length() <= 0 && etIdAddr.length() <= 0 && etIdName.length() <= 0) {
                btn_reset.setTextColor(Color.parseColor("#A2A2A2"));
                btn_reset.setEnabled(false);
            } else {
                btn_reset.setEnabled(true);
                btn_reset.setTextColor(Color.WHITE);
                refreshSubmitButton();
            }

            // 手动输入
            if (status == 0) {
                // Typing sets hasInput but leaves idCardMode as it was, so a scanned value that is
                // edited afterwards keeps its source code.
                hasInput = true;
            } else if (status != -1){
                // 非手动输入
                hasInput = false;
                idCardMode = String.valueOf(status);
            }
        }
    };

    /**
     * Order matters here. initViews runs resetForm and refreshDocTypeUi while docConfig and
     * nfcAdapter are still null, so every capture row shows. initServices then loads the stores,
     * initDialogs must come before queryAuditOrder because that call shows orderDialog, and the
     * closing refreshDocTypeUi applies the stored permissions and NFC availability.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar helper is applied only on KitKat and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.init(this);
        }

        setChildContentView(R.layout.activity_transfer_user);

        setDefaultHeadContentView();

        ButterKnife.bind(this);

        initTitleBar();

        initViews();

        initDialogs();

        initServices();

        queryAuditOrder();

        refreshDocTypeUi();

    }

    /**
     * Without a network it shows a toast and finishes; onCreate still runs its remaining steps,
     * which have to tolerate the null fields. Otherwise it fetches the input-method manager and
     * NFC adapter and opens both per-user stores when the login info carries a non-empty user id.
     */
    private void initServices () {
        if (!NetworkUtils2.isNetworkConnected(appContext)) {
            com.solronix.business.widget.supertoast.c.a(appContext, getString(R.string.common_net_discnnect_show_notice), SuperToast.a_2.f, 5500).a();
            finish();
        } else {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            nfcAdapter = NfcAdapter.getDefaultAdapter(appContext);
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            if (info != null && !TextUtils.isEmpty(info.getUserId())) {
                formConfig = CardDataStore.getInstance(appContext, info.getUserId());
                docConfig = ModePermissionStore.getInstance(appContext, info.getUserId());
            }
        }
    }

    /**
     * Asks the server for the state of this user's transfer order. Missing login info sends the
     * user to LoginActivity, clears the info and finishes, and a missing network only shows a
     * toast. The draft is reloaded from formConfig first so its order number is current, and "0"
     * is sent when none is saved. The reply reaches handleAuditResult or showQueryError through
     * uiHandler.
     */
    private void queryAuditOrder() {
        if (!querying) {
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            if (info == null) {
                com.solronix.business.widget.supertoast.c.a(appContext, "登录超时，请重新登录！", SuperToast.a_2.f, 4500)
                        .a();
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                RegistrationStore.clearInfo(appContext);
                finish();
            } else if (!NetworkUtils2.isNetworkConnected(appContext)) {
                com.solronix.business.widget.supertoast.c.a(appContext, getString(R.string.common_net_discnnect_show_notice), SuperToast.a_2.f, 5500).a();
            } else {
                if (formConfig != null && formConfig.getTransUser() != null) {
                    userData = formConfig.getTransUser();
                } else {
                    userData = new TransUserDataModel();
                }
                if (firstLoad) {
                    // The loading dialog appears only on the first query; later polls run
                    // silently. Failures to show are caught and logged.
                    try {
                        orderDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                long timestamp = System.currentTimeMillis();
                // The token is derived from the same timestamp that is sent with the request, so
                // both must come from this one value.
                String sign = info.generateToken(timestamp);
                String orderNo = TextUtils.isEmpty(userData.getOrderNo()) ? "0" : userData.getOrderNo();
                // Set before execute so that a poll arriving during the request is ignored until
                // onAuditResult clears it.
                querying = true;
                new AuditQueryTask(sign, "3", orderNo, String.valueOf(timestamp)).execute();
            }
        }
    }

    /**
     * The back button leaves at once when nothing was entered and otherwise asks for confirmation.
     * The help icon opens a web page whose URL ends with the current time in milliseconds, so
     * every open requests a distinct URL.
     */
    private void initTitleBar() {
        new TitleBarHelper(this).setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same emptiness test as statusListener and onKeyDown: phone, code, the three
                // document fields and the front and back done flags. The in-hand photo and the
                // note are not part of it.
                if (etPwd.length() <= 0 && etPhone.length() <= 0 && !backDone && !frontDone
                        && etIdNum.length() <= 0 && etIdAddr.length() <= 0 && etIdName.length() <= 0) {
                    finish();
                } else {
                    Dialog dialog = DialogUtils.createCommonDialog(TransferUserActivity.this,
                            "提示",
                            "您确定要放弃本次过户操作？",
                            "我要放弃",
                            "我再想想",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }, null);
                    dialog.setCanceledOnTouchOutside(false);
                    try {
                        dialog.show();
                        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                        // The integer arithmetic divides first: on a 1080-pixel-wide screen, 1080
                        // / 5 * 4 = 864 pixels.
                        params.width = DisplayUtils.screenWidth / 5 * 4;
                        dialog.getWindow().setAttributes(params);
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
                String strUrl = ServerEndpoints.buildUrl(
                        "/eas/verified/guohuhelp/help02.html", 3, 1) + "?time="
                        + System.currentTimeMillis();

                Intent intent = new Intent(appContext, OpenCardHelperWeb.class);
                intent.putExtra("titleContent",
                        getString(R.string.ymeng_trans_user_inited_title_help));
                intent.putExtra("url", strUrl);
                Log.d("transferUser help url:", strUrl);
                startActivity(intent);
            }
        })
        .setTitleInfoEnabled(false)
        .setTitle(getString(R.string.ymeng_transfer_user_title));
    }

    /**
     * The back key follows the same rule as the title back button and always consumes the event.
     * Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (etPwd.length() <= 0 && etPhone.length() <= 0 && !backDone && !frontDone
                    && etIdNum.length() <= 0 && etIdAddr.length() <= 0 && etIdName.length() <= 0) {
                finish();
            } else {
                Dialog dialog = DialogUtils.createCommonDialog(TransferUserActivity.this,
                        "提示",
                        "您确定要放弃本次过户操作？",
                        "我要放弃",
                        "我再想想",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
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
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up the views, registers this activity for clicks and focus, starts with the document
     * fields read-only, installs the watchers, selects the identity card through
     * initDefaultDocType, and wires the agreement controls and the three document toggles.
     */
    private void initViews() {
        ctvIdCard = (CheckedTextView) findViewById(R.id.ctv_id_card);
        ctvPassport = (CheckedTextView) findViewById(R.id.ctv_passport);
        ctvMilitary = (CheckedTextView) findViewById(R.id.ctv_military_id);
        cbAgree = (CheckBox) findViewById(R.id.cb_transfer_user_agree);
        tvAgreement = (TextView) findViewById(R.id.tv_transfer_user_agree);
        tvNameLabel = (TextView) findViewById(R.id.tv_lisense_name);
        tvNumLabel = (TextView) findViewById(R.id.tv_lisense_number);
        tvAddressLabel = (TextView) findViewById(R.id.tv_lisense_address);
        etPwd = (EditText) findViewById(R.id.et_transfer_user_card_num);
        etPhone = (EditText) findViewById(R.id.et_transfer_user_phone_num);
        ivPhoneClear = (ImageView) findViewById(R.id.iv_transfer_user_phone_num_clear);
        ivNameClear = (ImageView) findViewById(R.id.iv_transfer_user_identity_card_name_clear);
        ivNumClear = (ImageView) findViewById(R.id.iv_transfer_user_identity_card_num_clear);
        ivAddrClear = (ImageView) findViewById(R.id.iv_transfer_user_identity_card_addr_clear);
        etIdName = (EditText) findViewById(R.id.et_transfer_user_identity_card_name);
        etIdNum = (EditText) findViewById(R.id.et_transfer_user_identity_card_num);
        etIdAddr = (EditText) findViewById(R.id.et_transfer_user_identity_card_addr);
        ivFrontImg = (ImageView) findViewById(R.id.iv_transfer_user_identity_card_img_positive);
        ivBackImg = (ImageView) findViewById(R.id.iv_transfer_user_identity_card_img_back);
        btnCommit = (Button) findViewById(R.id.btn_transfer_user_commit);
        llScanCamera = (LinearLayout) findViewById(R.id.ll_transfer_user_scan_id_card_by_camera);
        llScanMachine = (LinearLayout) findViewById(R.id.ll_transfer_user_scan_id_card_by_machine);
        llScanNfc = (LinearLayout) findViewById(R.id.ll_transfer_user_scan_id_card_by_nfc);

        ivPhoneClear.setOnClickListener(this);
        ivNameClear.setOnClickListener(this);
        ivNumClear.setOnClickListener(this);
        ivAddrClear.setOnClickListener(this);
        ivFrontImg.setOnClickListener(this);
        iv_identity_card_img_positive_hand.setOnClickListener(this);
        ivBackImg.setOnClickListener(this);
        etPwd.setOnFocusChangeListener(this);
        etPhone.setOnFocusChangeListener(this);
        etIdName.setOnFocusChangeListener(this);
        etIdNum.setOnFocusChangeListener(this);
        etIdAddr.setOnFocusChangeListener(this);

        // The document fields stay read-only until refreshDocTypeUi or applyDocModes allows manual
        // input.
        setFieldsFocusable(false);

        btn_reset.setOnClickListener(this);
        btnCommit.setOnClickListener(this);
        btn_check_phone_num_and_pwd.setOnClickListener(this);
        llScanCamera.setOnClickListener(this);
        llScanMachine.setOnClickListener(this);
        llScanNfc.setOnClickListener(this);

        // The watchers must exist before initDefaultDocType, because resetForm clears text and
        // calls methods on idNumWatcher.
        initTextWatchers();

        initDefaultDocType();

        // Ticking or unticking the agreement changes only the last condition of
        // refreshSubmitButton, so it re-runs the whole check.
        cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshSubmitButton();
            }
        });

        tvAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, SolronixAgreementWeb.class);
                startActivity(intent);
            }
        });

        // A tap on the already checked choice is ignored, so it does not clear the fields.
        // Otherwise this choice is highlighted with the tick drawable, the others are reset, and
        // refreshDocTypeUi rebuilds the section for "1", which empties the document fields.
        ctvIdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ctvIdCard.isChecked()) {
                    ctvIdCard.setChecked(true);
                    ctvIdCard.setTextColor(getResources().getColor(R.color.orange_text_color));
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
                    if (drawable != null) {
                        // Bounds must be set by hand because setCompoundDrawables, unlike the
                        // intrinsic-bounds variant, draws the drawable with its current bounds.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                    ctvIdCard.setCompoundDrawables(drawable, null, null, null);
                    ctvPassport.setChecked(false);
                    ctvPassport.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvPassport.setCompoundDrawables(null, null, null, null);
                    ctvMilitary.setChecked(false);
                    ctvMilitary.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvMilitary.setCompoundDrawables(null, null, null, null);
                    docType = "1";
                    refreshDocTypeUi();
                }
            }
        });

        // Same switch for the passport, which sets docType "3" and turns off the number grouping
        // in refreshDocTypeUi.
        ctvPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ctvPassport.isChecked()) {
                    ctvPassport.setChecked(true);
                    ctvPassport.setTextColor(getResources().getColor(R.color.orange_text_color));
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                    ctvPassport.setCompoundDrawables(drawable, null, null, null);
                    ctvIdCard.setChecked(false);
                    ctvIdCard.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvIdCard.setCompoundDrawables(null, null, null, null);
                    ctvMilitary.setChecked(false);
                    ctvMilitary.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvMilitary.setCompoundDrawables(null, null, null, null);
                    docType = "3";
                    refreshDocTypeUi();
                }
            }
        });

        // Same switch for the military ID, which sets docType "2"; without a permission set this
        // type offers no capture rows and only manual input.
        ctvMilitary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ctvMilitary.isChecked()) {
                    ctvMilitary.setChecked(true);
                    ctvMilitary.setTextColor(getResources().getColor(R.color.orange_text_color));
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                    ctvMilitary.setCompoundDrawables(drawable, null, null, null);
                    ctvPassport.setChecked(false);
                    ctvPassport.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvPassport.setCompoundDrawables(null, null, null, null);
                    ctvIdCard.setChecked(false);
                    ctvIdCard.setTextColor(getResources().getColor(R.color.textColorBlack));
                    ctvIdCard.setCompoundDrawables(null, null, null, null);
                    docType = "2";
                    refreshDocTypeUi();
                }
            }
        });
    }

    /**
     * Saves the three photo file paths so that, if the activity is recreated while the camera app
     * is in front, onActivityResult can still find the file the camera wrote. Bitmaps, text and
     * flags are not saved here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (frontFile != null) {
            outState.putString("PositiveFile", frontFile.getAbsolutePath());
        }
        if (handFile != null) {
            outState.putString("PositiveHandFile", handFile.getAbsolutePath());
        }
        if (backFile != null) {
            outState.putString("BackFile", backFile.getAbsolutePath());
        }
    }

    /**
     * Only non-empty saved paths are turned back into File objects. Bitmaps are rebuilt only when
     * a later result calls loadPhotoFile.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String frontInstance = savedInstanceState.getString("PositiveFile");
            if (!TextUtils.isEmpty(frontInstance)) {
                frontFile = new File(frontInstance);
            }
            String handInstance = savedInstanceState.getString("PositiveHandFile");
            if (!TextUtils.isEmpty(handInstance)) {
                handFile = new File(handInstance);
            }
            String backInstance = savedInstanceState.getString("BackFile");
            if (!TextUtils.isEmpty(backInstance)) {
                backFile = new File(backInstance);
            }
        }
    }

    /**
     * Installs the code watcher (length check), the phone watcher (grouping and length check) and
     * the document watchers (clear icons and status 0). All of them notify statusListener so the
     * reset and submit buttons follow the content.
     */
    private void initTextWatchers() {

        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Status -1 refreshes the reset and submit buttons without touching hasInput or
                // idCardMode, because the code is not a document field.
                statusListener.onStatusChange(-1);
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

        // Reformats the phone number into space-separated groups of 3, 4 and 4 digits and puts the
        // cursor back near where the user was editing.
        etPhone.addTextChangedListener(new TextWatcher() {

            /** 是否完成<br />**/
            private boolean complete = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows only while the field has focus and text; onFocusChange
                // hides it when focus leaves.
                if (s.length() > 0 && etPhone.hasFocus()) {
                    ivPhoneClear.setVisibility(View.VISIBLE);
                } else {
                    ivPhoneClear.setVisibility(View.GONE);
                }

                String complete_text;
                if(complete){
                    complete = false;
                }else{
                    complete = true;

                    int position = etPhone.getSelectionStart();
                    String data = s.toString().replaceAll(" ", "");

                    char[] data_cs = data.toCharArray();

                    int index = 0;
                    complete_text ="";
                    // Example: "13812345678" gives the first three digits plus a space, then "1234
                    // " while index + 4 is below 11, then the remainder "5678", giving "138 1234
                    // 5678" (13 characters). Input of three digits or fewer is copied unchanged.
                    if(3 < data_cs.length ){
                        complete_text = data.substring(0, 3)+" ";
                        index = 3;
                    }

                    for(; index + 4 < data_cs.length; index += 4){
                        complete_text += data.substring(index, index+4)+" ";
                    }

                    complete_text += data.substring(index, data_cs.length);

                    etPhone.setText(complete_text);

                    // When the captured cursor equals the edit start, as after a deletion,
                    // positions 4 and 9, just after a space, move back to 3 and 8. A mid-text
                    // insertion moves the cursor by the inserted count, shifted back by one unless
                    // it is at 3 or 9. Every other case puts the cursor at the end.
                    if(start == position && position <= complete_text.length()){
                        if(position == 4){
                            etPhone.setSelection(3);
                        }else if(position == 9){
                            etPhone.setSelection(8);
                        }else{
                            etPhone.setSelection(position);
                        }

                    }else if(position < complete_text.length() && position > start && count > 0 && position + count < complete_text.length()){
                        if(position != 3 && position != 9){
                            etPhone.setSelection(position-1+count);
                        }else {
                            etPhone.setSelection(position+count);
                        }
                    }else{
                        etPhone.setSelection(complete_text.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                statusListener.onStatusChange(-1);
                // 13 characters means 11 digits plus the two separating spaces.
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
        
        // The number field gets the grouping watcher. Name and address get the simpler watchers,
        // which only manage their clear icon and report status 0.
        idNumWatcher = new CardNumberWatcher(ivNumClear, etIdNum, statusListener);

        etIdName.addTextChangedListener(new ClearIconWatcher(ivNameClear, etIdName, statusListener));

        etIdNum.addTextChangedListener(idNumWatcher);

        etIdAddr.addTextChangedListener(new ClearButtonWatcher(ivAddrClear, etIdAddr, statusListener));
    }

    /**
     * Creates the three progress dialogs that are reused for order loading, user verification and
     * upload.
     */
    private void initDialogs () {
        orderDialog = DialogUtils.createProgressDialog(this, null, "正在获取订单数据，请稍等...", false);
        authDialog = DialogUtils.createProgressDialog(this, null, "正在进行用户验证，请稍等...", false);
        submitDialog = DialogUtils.createProgressDialog(this, null, "正在提交用户资料，请稍等...", false);
    }

    /**
     * Binds the recognition service with BIND_AUTO_CREATE. authConnection activates the service
     * and unbinds once it connects.
     */
    private void bindAuthService () {
        if (!serviceBound) {
            Intent intent = new Intent(this, AuthService.class);
            serviceBound = bindService(intent, authConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // 用保存的过户数据恢复表单
    private void fillFromUserData () {
        // Phone and code are restored only with exact lengths of 11 and 6. The document fields,
        // device info, photos and modes follow only when both were restored. Each photo is
        // reloaded only if its file still exists. setText fires the watchers, so the stored
        // hasInput and idCardMode are assigned after the text to override the status 0 those calls
        // report.
        boolean phoneFilled = false;
        boolean pwdFilled = false;
        if (userData != null) {
            if (!TextUtils.isEmpty(userData.getPhoneNo()) && userData.getPhoneNo().length() == 11) {
                phone = userData.getPhoneNo();
                etPhone.setText(phone);
                phoneFilled = true;
            }

            if (!TextUtils.isEmpty(userData.getPwd()) && userData.getPwd().length() == 6) {
                pwd = userData.getPwd();
                etPwd.setText(pwd);
                pwdFilled = true;
            }

            if (phoneFilled && pwdFilled) {
                if (!TextUtils.isEmpty(userData.getIdCardName())) {
                    etIdName.setText(userData.getIdCardName());
                }

                if (!TextUtils.isEmpty(userData.getIdCardNo())) {
                    etIdNum.setText(userData.getIdCardNo());
                }

                if (!TextUtils.isEmpty(userData.getIdCardAddr())) {
                    etIdAddr.setText(userData.getIdCardAddr());
                }

                if (!TextUtils.isEmpty(userData.getDevSN())) {
                    devSn = userData.getDevSN();
                }

                if (!TextUtils.isEmpty(userData.getDevMac())) {
                    devMac = userData.getDevMac();
                }

                if (!TextUtils.isEmpty(userData.getDeadLine())) {
                    deadLine = userData.getDeadLine();
                }

                if (!TextUtils.isEmpty(userData.getAvatarPath())) {
                    File avatar = new File(userData.getAvatarPath());
                    if (avatar.exists()) {
                        avatarFile = avatar;
                        loadPhotoFile(PHOTO_TYPE_AVATAR, avatarFile.getAbsolutePath());
                    }
                }

                if (!TextUtils.isEmpty(userData.getPosPhotoPath())) {
                    File posPhoto = new File(userData.getPosPhotoPath());
                    if (posPhoto.exists()) {
                        frontFile = posPhoto;
                        loadPhotoFile(PHOTO_TYPE_FRONT, frontFile.getAbsolutePath());
                    }
                }

                if (!TextUtils.isEmpty(userData.getPosHandPhotoPath())) {
                    File posPhoto = new File(userData.getPosHandPhotoPath());
                    if (posPhoto.exists()) {
                        handFile = posPhoto;
                        loadPhotoFile(PHOTO_TYPE_HAND, handFile.getAbsolutePath());
                    }
                }

                if (!TextUtils.isEmpty(userData.getNegPhotoPath())) {
                    File negPhoto = new File(userData.getNegPhotoPath());
                    if (negPhoto.exists()) {
                        backFile = negPhoto;
                        loadPhotoFile(PHOTO_TYPE_BACK, backFile.getAbsolutePath());
                    }
                }

                hasInput = userData.isHasInput();

                if (!TextUtils.isEmpty(userData.getCurrIdCardMode())) {
                    idCardMode = userData.getCurrIdCardMode();
                }

                if (!TextUtils.isEmpty(userData.getCurrPosPhotoMode())) {
                    posPhotoMode = userData.getCurrPosPhotoMode();
                }

                if (!TextUtils.isEmpty(userData.getCurrPosHandPhotoMode())) {
                    posHandMode = userData.getCurrPosHandPhotoMode();
                }

                if (!TextUtils.isEmpty(userData.getCurrNegPhotoMode())) {
                    negPhotoMode = userData.getCurrNegPhotoMode();
                }

                // Called once at the end because the restored photos and text together decide
                // whether submit may be enabled.
                refreshSubmitButton();
            }
        }
    }

    /**
     * Copies only the order's phone number (when it has 11 characters) and card number (when it
     * has 6) into the fields. The document fields and photos are left as they are.
     */
    private void fillFromAuditOrder (HttpUpdateAuditingOrderRspDomain result) {
        if (!TextUtils.isEmpty(result.getData().getPhoneNumber()) && result.getData().getPhoneNumber().length() == 11) {
            phone = result.getData().getPhoneNumber();
            etPhone.setText(phone);
        }

        if (!TextUtils.isEmpty(result.getData().getCardNumber()) && result.getData().getCardNumber().length() == 6) {
            pwd = result.getData().getCardNumber();
            etPwd.setText(pwd);
        }
    }

    /**
     * Sets both focusable flags on the three document fields together. With false they cannot
     * receive typing and get only scanned or restored text.
     */
    private void setFieldsFocusable (boolean focusable) {
        if (focusable) {
            etIdAddr.setFocusable(true);
            etIdAddr.setFocusableInTouchMode(true);
            etIdName.setFocusable(true);
            etIdName.setFocusableInTouchMode(true);
            etIdNum.setFocusable(true);
            etIdNum.setFocusableInTouchMode(true);
        } else {
            etIdAddr.setFocusable(false);
            etIdAddr.setFocusableInTouchMode(false);
            etIdName.setFocusable(false);
            etIdName.setFocusableInTouchMode(false);
            etIdNum.setFocusable(false);
            etIdNum.setFocusableInTouchMode(false);
        }
    }

    /**
     * Stores the capture-method sets from an upload reply and rebuilds the section with them.
     * refreshDocTypeUi empties the fields and may switch docType when a type is no longer offered.
     * If the type stayed the same, the earlier text, hasInput and idCardMode are put back after
     * the setText calls, so the watchers' status 0 does not stay.
     */
    private void saveDocModes (ArrayList<String> idCardModes, ArrayList<String> passportModes, ArrayList<String> militaryModes) {
        if (docConfig != null) {
            docConfig.saveIdCardPerms(idCardModes);
            docConfig.savePassportPerms(passportModes);
            docConfig.saveMilitaryIdPerms(militaryModes);
        }
        String oldType = docType;
        String oldName = etIdName.getText().toString();
        String oldNum = etIdNum.getText().toString();
        String oldAddr = etIdAddr.getText().toString();
        boolean oldInput = hasInput;
        String oldMode = idCardMode;
        refreshDocTypeUi();
        if (TextUtils.equals(oldType, docType)) {
            etIdName.setText(oldName);
            // Clearing the skip flag first makes the restored number go through grouping instead
            // of being passed over.
            idNumWatcher.resetSkipFlag();
            etIdNum.setText(oldNum);
            etIdAddr.setText(oldAddr);
            hasInput = oldInput;
            idCardMode = oldMode;
        }
    }

    /**
     * Rebuilds the document section for docType. An empty passport or military set hides that
     * choice and, if it was selected, falls back to "1" and recurses once; a null set counts as
     * unrestricted. It then clears hasInput, idCardMode and the three fields, picks capture rows
     * from the permission set or defaults (card: all; passport: camera only; military: none), and
     * sets labels, hints and placeholders.
     */
    private void refreshDocTypeUi () {

        if (docConfig != null && docConfig.getPassportPerms() != null && docConfig.getPassportPerms().isEmpty()) {
            ctvPassport.setVisibility(View.GONE);
            if (TextUtils.equals(docType, "3")) {
                docType = "1";
                refreshDocTypeUi();
                return;
            }
        } else {
            ctvPassport.setVisibility(View.VISIBLE);
        }

        if (docConfig != null && docConfig.getMilitaryIdPerms() != null && docConfig.getMilitaryIdPerms().isEmpty()) {
            ctvMilitary.setVisibility(View.GONE);
            if (TextUtils.equals(docType, "2")) {
                docType = "1";
                refreshDocTypeUi();
                return;
            }
        } else {
            ctvMilitary.setVisibility(View.VISIBLE);
        }

        // hasInput and idCardMode are cleared before the setText calls; those calls then fire the
        // field watchers with status 0.
        hasInput = false;
        idCardMode = "";

        Set<String> perms = null;

        etIdName.setText("");
        etIdNum.setText("");
        etIdAddr.setText("");

        if (TextUtils.equals(docType, "1")) {
            if (docConfig != null) {
                perms = docConfig.getIdCardPerms();
            }

            // 没有识别方式权限时，开放全部识别方式
            if (perms == null) {
                setFieldsFocusable(true);
                llScanMachine.setVisibility(View.VISIBLE);
                llScanCamera.setVisibility(View.VISIBLE);
                llScanNfc.setVisibility(View.VISIBLE);
                if (nfcAdapter != null) {
                    llScanNfc.setEnabled(true);
                } else {
                    llScanNfc.setEnabled(false);
                }
            } else {
                applyDocModes(perms);
            }

            tvNameLabel.setText("姓名");
            tvNumLabel.setText("身份证号");
            tvAddressLabel.setText("证件地址");
            etIdName.setHint("请保持与证件姓名一致");
            etIdNum.setHint("请输入18位证件号码");
            etIdAddr.setHint("请输入证件上的住址");

            // Only identity-card numbers are grouped; the other two types turn grouping off so
            // passport and military numbers stay as typed.
            idNumWatcher.setAutoFormat(true);

            // Placeholders replace only slots without a bitmap, so a photo already taken stays
            // visible when the type changes.
            if (frontBitmap == null) {
                ivFrontImg.setImageResource(R.drawable.pic_card_f);
            }

            if (handBitmap == null) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_card_new_t);
            }

            if (backBitmap == null) {
                ivBackImg.setImageResource(R.drawable.pic_card_s);
            }
        } else if (TextUtils.equals(docType, "3")) {
            if (docConfig != null) {
                perms = docConfig.getPassportPerms();
            }

            if (perms == null) {
                setFieldsFocusable(true);
                llScanMachine.setVisibility(View.GONE);
                llScanCamera.setVisibility(View.VISIBLE);
                llScanNfc.setVisibility(View.GONE);
            } else {
                applyDocModes(perms);
            }

            tvNameLabel.setText("姓名");
            tvNumLabel.setText("护照号码");
            tvAddressLabel.setText("签发地点");
            etIdName.setHint("请保持与证件姓名一致");
            etIdNum.setHint("请输入护照号码");
            etIdAddr.setHint("请输入证件上的签发地点");
            idNumWatcher.setAutoFormat(false);

            if (frontBitmap == null) {
                ivFrontImg.setImageResource(R.drawable.pic_passport_cover);
            }

            if (handBitmap == null) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_passport);
            }

            if (backBitmap == null) {
                ivBackImg.setImageResource(R.drawable.pic_passport_inside);
            }
        } else if (TextUtils.equals(docType, "2")) {
            if (docConfig != null) {
                perms = docConfig.getMilitaryIdPerms();
            }

            if (perms == null) {
                setFieldsFocusable(true);
                llScanMachine.setVisibility(View.GONE);
                llScanCamera.setVisibility(View.GONE);
                llScanNfc.setVisibility(View.GONE);
            } else {
                applyDocModes(perms);
            }

            tvNameLabel.setText("姓名");
            tvNumLabel.setText("军官证号");
            tvAddressLabel.setText("发证机关");
            etIdName.setHint("请保持与证件姓名一致");
            etIdNum.setHint("请输入军官证编号");
            etIdAddr.setHint("请输入证件上的发证机关");
            idNumWatcher.setAutoFormat(false);

            if (frontBitmap == null) {
                ivFrontImg.setImageResource(R.drawable.pic_officers_cover);
            }

            if (handBitmap == null) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_officers);
            }

            if (backBitmap == null) {
                ivBackImg.setImageResource(R.drawable.pic_officers_inside);
            }
        }
    }

    /**
     * Maps permission codes to the UI: "0" allows manual typing, "1" shows the reader-device row,
     * "2", "3" or "4" show the camera row, and "9" shows the NFC row. Other or empty entries are
     * ignored, and methods not listed are hidden. Example: {"1","9"} shows the device and NFC rows
     * and leaves the fields read-only.
     */
    private void applyDocModes (Set<String> perms) {
        if (perms != null) {
            boolean needHands = false;
            boolean needScanner = false;
            boolean needCamera = false;
            boolean needNfc = false;
            for (String each : perms) {
                if (!TextUtils.isEmpty(each)) {
                    if (TextUtils.equals("0", each)) {
                        needHands = true;
                    } else if (TextUtils.equals("1", each)) {
                        needScanner = true;
                    } else if (TextUtils.equals("3", each) || TextUtils.equals("2", each) || TextUtils.equals("4", each)) {
                        needCamera = true;
                    } else if (TextUtils.equals("9", each)) {
                        needNfc = true;
                    }
                }
            }
            if (needHands) {
                setFieldsFocusable(true);
            } else {
                setFieldsFocusable(false);
            }
            if (needCamera) {
                llScanCamera.setVisibility(View.VISIBLE);
            } else {
                llScanCamera.setVisibility(View.GONE);
            }
            if (needScanner) {
                llScanMachine.setVisibility(View.VISIBLE);
            } else {
                llScanMachine.setVisibility(View.GONE);
            }
            if (needNfc) {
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

    /**
     * Persists the photo-source permission from a reply. An empty value leaves the stored one
     * unchanged, as does a null docConfig.
     */
    private void saveMode (String mode) {
        if (!TextUtils.isEmpty(mode) && docConfig != null) {
            docConfig.savePhotoPerm(mode);
        }
    }

    /**
     * Persists the mandatory-picture setting from a reply under the same empty and null rules as
     * saveMode.
     */
    private void savePicsMode (String mode) {
        if (!TextUtils.isEmpty(mode) && docConfig != null) {
            docConfig.savePicsNeededPerms(mode);
        }
    }

    /**
     * Enables submit only for a 13-character phone, a 6-character code, every mandatory photo
     * done, non-empty name, address and number, and a ticked agreement. Entries 0, 1 and 2 of
     * getPicsNeededPerms govern front, back and in-hand. A photo is mandatory when no entry is
     * available or the entry equals "2". Example: {"2","1","1"} requires only the front photo.
     */
    private void refreshSubmitButton () {
        if (etPhone.length() < 13) {
            disableSubmit();
        } else {
            if (etPwd.getText().length() < 6) {
                disableSubmit();
            } else {
                // Submit is enabled first, and the first failing check below disables it again, so
                // only a form passing every check keeps it enabled.
                enableSubmit();
                if (!(docConfig != null && docConfig.getPicsNeededPerms() != null && !TextUtils.equals(docConfig.getPicsNeededPerms()[0],"2")) && !frontDone) {
                    if (btnCommit.isEnabled()) {
                        btnCommit.setTextColor(Color.parseColor("#A2A2A2"));
                        btnCommit.setEnabled(false);
                    }
                } else if(!(docConfig != null && docConfig.getPicsNeededPerms() != null && !TextUtils.equals(docConfig.getPicsNeededPerms()[1],"2")) && !backDone) {
                    if (btnCommit.isEnabled()) {
                        btnCommit.setTextColor(Color.parseColor("#A2A2A2"));
                        btnCommit.setEnabled(false);
                    }
                } else if(!(docConfig != null && docConfig.getPicsNeededPerms() != null && !TextUtils.equals(docConfig.getPicsNeededPerms()[2],"2")) && !handDone) {
                    if (btnCommit.isEnabled()) {
                        btnCommit.setTextColor(Color.parseColor("#A2A2A2"));
                        btnCommit.setEnabled(false);
                    }
                } else if (etIdName.length() < 1) {
                    if (btnCommit.isEnabled()) {
                        btnCommit.setTextColor(Color.parseColor("#A2A2A2"));
                        btnCommit.setEnabled(false);
                    }
                } else if (etIdAddr.length() < 1) {
                    if (btnCommit.isEnabled()) {
                        btnCommit.setTextColor(Color.parseColor("#A2A2A2"));
                        btnCommit.setEnabled(false);
                    }
                } else if (etIdNum.length() < 1) {
                    if (btnCommit.isEnabled()) {
                        btnCommit.setTextColor(Color.parseColor("#A2A2A2"));
                        btnCommit.setEnabled(false);
                    }
                } else if (!cbAgree.isChecked()) {
                    if (btnCommit.isEnabled()) {
                        btnCommit.setTextColor(Color.parseColor("#A2A2A2"));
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
    }

    /**
     * The isEnabled guards make both helpers change colour and state only on a real transition.
     */
    private void disableSubmit () {
        if (btnCommit.isEnabled()) {
            btnCommit.setTextColor(Color.parseColor("#A2A2A2"));
            btnCommit.setEnabled(false);
        }
    }

    private void enableSubmit () {
        if (!btnCommit.isEnabled()) {
            btnCommit.setTextColor(Color.WHITE);
            btnCommit.setEnabled(true);
        }
    }

    /**
     * Returns to the identity card, rebuilds the section, clears phone and code with focus on the
     * phone, empties the document fields and every photo, and re-enables the note. It is called by
     * the reset confirmation, the audit dialogs and initViews.
     */
    private void resetForm () {
        docType = "1";
        ctvIdCard.setChecked(true);
        ctvIdCard.setTextColor(getResources().getColor(R.color.orange_text_color));
        Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        ctvIdCard.setCompoundDrawables(drawable, null, null, null);
        ctvPassport.setChecked(false);
        ctvPassport.setTextColor(getResources().getColor(R.color.textColorBlack));
        ctvPassport.setCompoundDrawables(null, null, null, null);
        ctvMilitary.setChecked(false);
        ctvMilitary.setTextColor(getResources().getColor(R.color.textColorBlack));
        ctvMilitary.setCompoundDrawables(null, null, null, null);

        refreshDocTypeUi();

        clearPhoneAndPwd();

        clearIdFields();

        et_transfer_user_note.setText("");
        et_transfer_user_note.setFocusable(true);
        et_transfer_user_note.setFocusableInTouchMode(true);
    }

    /**
     * Empties and unlocks the phone and code fields and focuses the phone. The emptied text makes
     * both watchers clear phoneValid and pwdValid, which disables verification.
     */
    private void clearPhoneAndPwd () {
        etPhone.setText("");
        etPhone.setFocusable(true);
        etPhone.setFocusableInTouchMode(true);
        etPwd.setText("");
        etPwd.setFocusable(true);
        etPwd.setFocusableInTouchMode(true);
        etPhone.requestFocusFromTouch();
    }

    /**
     * Empties the three document fields, marks the input as not typed and then clears all photos.
     */
    private void clearIdFields() {

        etIdAddr.setText("");
        etIdName.setText("");
        etIdNum.setText("");

        hasInput = false;

        clearPhotos();
    }

    /**
     * Restores the identity-card placeholders whatever docType is, clears the done flags, all four
     * mode fields, the file references and the bitmaps, disables submit and clears the number
     * watcher's skip flag so the next typed number is grouped.
     */
    private void clearPhotos() {
        //清空照片
        ivFrontImg.setImageResource(R.drawable.pic_card_f);
        iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_card_new_t);
        ivBackImg.setImageResource(R.drawable.pic_card_s);

        frontDone = false;
        handDone = false;
        backDone = false;

        idCardMode = "";
        posPhotoMode = "";
        posHandMode = "";
        negPhotoMode = "";

        frontFile = null;
        handFile = null;
        backFile = null;
        avatarFile = null;

        if (backBitmap != null && !backBitmap.isRecycled()) {
            backBitmap.recycle();
            backBitmap = null;
        }
        if (frontBitmap != null && !frontBitmap.isRecycled()) {
            frontBitmap.recycle();
            frontBitmap = null;
        }
        if (handBitmap != null && !handBitmap.isRecycled()) {
            handBitmap.recycle();
            handBitmap = null;
        }
        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }

        disableSubmit();

        idNumWatcher.resetSkipFlag();
    }

    /**
     * Does nothing while the dialog is visible. On first use it builds the dialog and its buttons:
     * close restarts a five-minute wait, stamps and saves reqTime and queries at once, and OK
     * stops the timer and leaves the screen. timeLess is in milliseconds and TimerView receives
     * seconds, so 180000 becomes 180.
     */
    private void showTimerDialog (String name, String order, int timeLess) {
        if (timerDialog == null || !timerDialog.isShowing()) {
            LayoutInflater inflater = LayoutInflater.from(TransferUserActivity.this);
            View v = inflater.inflate(R.layout.dialog_timer, null);

            if (timerDialog == null) {
                timerDialog = new Dialog(TransferUserActivity.this, R.style.DisableDialogBorder);
                timerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                timerDialog.setCancelable(false);
                timerDialog.setCanceledOnTouchOutside(false);
                tvTimerName = (TextView) v.findViewById(R.id.tv_name);
                tvTimerOrder = (TextView) v.findViewById(R.id.tv_order);
                btnTimerClose = (Button) v.findViewById(R.id.btn_close);
                btnTimerClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Posting timeoutRunnable again restarts the five-minute window, and
                            // timerRequested tells the next pending reply to restart the countdown
                            // display too.
                            delayHandler.postDelayed(timeoutRunnable, 300000);
                            // 重新开始计时
                            tvTimerName.setText("资料已上传，等待审核中");
                            tvTimerName.setTextColor(getResources().getColor(R.color.black));
                            btnTimerClose.setTextColor(getResources().getColor(R.color.default_text_color));
                            btnTimerClose.setEnabled(false);
                            timerRequested = true;
                            if (userData != null) {
                                // The new request time is saved so a later screen open computes
                                // the remaining wait from this moment.
                                userData.setReqTime(System.currentTimeMillis());
                                if (formConfig != null) {
                                    formConfig.saveTransUser(userData);
                                }
                            }
                            queryAuditOrder();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });
                v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            timerView.stop();

                            try {
                                timerDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            finish();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });
                timerView = (TimerView) v.findViewById(R.id.t_timer);
                timerDialog.setContentView(v);
                timerDialog.setCanceledOnTouchOutside(false);
            }

            tvTimerName.setText(name);
            tvTimerOrder.setText(order);
            timerView.setLess(timeLess / 1000);
            // Stopping first lets a reused dialog restart from the new value instead of continuing
            // the old count.
            timerView.stop();
            timerView.start();
            timerDialog.show();
        }
    }

    /**
     * Verifies phone and code with the server. Guards are login info, network, and a visible
     * authDialog that blocks a second request. The keyboard is hidden first. The phone is sent
     * without spaces and the code as the lowercase output of RegistrationStore.md5 over the code
     * plus a fixed suffix, which also replaces pwd. The reply goes to showAuthSuccess or
     * handleAuthError.
     */
    private void submitAuth () {
        RegistrationInfo info = RegistrationStore.getInfo(appContext);
        if (info == null) {
            com.solronix.business.widget.supertoast.c.a(appContext, "登录超时，请重新登录！", SuperToast.a_2.f, 4500)
                    .a();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            RegistrationStore.clearInfo(appContext);
            finish();
        } else if (!NetworkUtils2.isNetworkConnected(appContext)) {
            com.solronix.business.widget.supertoast.c.a(appContext, getString(R.string.common_net_discnnect_show_notice), SuperToast.a_2.f, 5500).a();
        } else if (!authDialog.isShowing()) {
            // Only a keyboard attached to the phone or code field is hidden, because those are the
            // two fields in use when verifying.
            boolean isOpen = inputMethodManager.isActive();
            if (etPwd.isFocused() && isOpen) {
                inputMethodManager.hideSoftInputFromWindow(etPwd.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if (etPhone.isFocused() && isOpen) {
                inputMethodManager.hideSoftInputFromWindow(etPhone.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            authDialog.show();
            phone = etPhone.getText().toString().replaceAll(" ", "");
            String cardNum = etPwd.getText().toString();
            String encode = RegistrationStore.md5(cardNum + "ytcrm");
            if (!TextUtils.isEmpty(encode)) {
                encode = encode.toLowerCase();
            } else {
                return;
            }
            pwd = encode;
            long timestamp = System.currentTimeMillis();
            String token = info.generateToken(timestamp);
            String phoneServeTypeId = "210";

            new SubmitAuthTask(token, pwd, phone, phoneServeTypeId, String.valueOf(timestamp)).execute();
        }
    }

    /**
     * Uploads the form after confirmation, with the visible submitDialog blocking a second upload.
     * Field and flag values are copied into userData first, and device name and address are
     * cleared unless adaptPerm maps hasInput and idCardMode to "1" or "5". The bitmaps are passed
     * by reference, and uploadRequest skips any that have been recycled by the time it runs.
     */
    private void submitTransfer () {
        RegistrationInfo info = RegistrationStore.getInfo(appContext);
        if (info == null) {
            com.solronix.business.widget.supertoast.c.a(appContext, "登录超时，请重新登录！", SuperToast.a_2.f, 4500)
                    .a();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            RegistrationStore.clearInfo(appContext);
            finish();
        } else if (!NetworkUtils2.isNetworkConnected(appContext)) {
            com.solronix.business.widget.supertoast.c.a(appContext, getString(R.string.common_net_discnnect_show_notice), SuperToast.a_2.f, 5500).a();
        } else {
            if (!submitDialog.isShowing()) {
                submitDialog.show();

                String name = etIdName.getText().toString();
                // Spaces added by the grouping watcher are removed before the number is sent and
                // saved.
                String num = etIdNum.getText().toString().replaceAll(" ", "");
                String addr = etIdAddr.getText().toString();
                String note = et_transfer_user_note.getText().toString().trim();
                long timestamp = System.currentTimeMillis();
                String token = info.generateToken(timestamp);

                String photoMode = null;

                if (docConfig != null) {
                    photoMode = docConfig.adaptPerm(hasInput, idCardMode);
                }

                if (!TextUtils.equals(photoMode, "1") && !TextUtils.equals(photoMode, "5")) {
                    devSn = "";
                    devMac = "";
                }

                userData.setPhoneNo(phone);
                userData.setPwd(etPwd.getText().toString());
                userData.setIdCardName(name);
                userData.setIdCardNo(num);
                userData.setIdCardAddr(addr);
                userData.setDevSN(devSn);
                userData.setDevMac(devMac);
                userData.setHasInput(hasInput);
                userData.setCurrIdCardMode(idCardMode);
                userData.setCurrPosPhotoMode(posPhotoMode);
                userData.setCurrPosHandPhotoMode(posHandMode);
                userData.setCurrNegPhotoMode(negPhotoMode);
                userData.setDeadLine(deadLine);

                // userData has already received deadLine as it was; only the task gets the
                // empty-string replacement for null.
                if (deadLine == null) {
                    deadLine = "";
                }

                new UploadTask(token, name, docType, num, addr, frontBitmap, backBitmap, avatarBitmap, photoMode, devSn, devMac, String.valueOf(timestamp), handBitmap, note, deadLine).execute();
            }
        }
    }

    //region ====================== 设备扫描 ==========================

    private void scanByCamera () {
        // When a view has focus, the keyboard is hidden and the camera scan starts 400 ms later;
        // when the input method is not active, it starts on the next loop turn.
        if (!scanBusy) {
            if (inputMethodManager.isActive()) {
                View view = getWindow().getCurrentFocus();
                if (view != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    uiHandler.postDelayed(checkRunnable, 400);
                }
            } else {
                uiHandler.post(checkRunnable);
            }
        }
    }

    /**
     * Same pattern for the reader device: hide the keyboard and launch 400 ms later, or launch at
     * once when no view has focus or the input method is inactive.
     */
    private void scanByMachine () {
        if (!scanBusy) {
            if (inputMethodManager.isActive()) {
                View view = getWindow().getCurrentFocus();
                if (view == null) {
                    uiHandler.post(machineScanRunnable);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    uiHandler.postDelayed(machineScanRunnable, 400);
                }
            } else {
                uiHandler.post(machineScanRunnable);
            }
        }
    }

    /**
     * Same pattern for the NFC reader activity, reached only after onClick has confirmed NFC is
     * switched on.
     */
    private void scanByNfc () {
        if (!scanBusy) {
            if (inputMethodManager.isActive()) {
                View view = getWindow().getCurrentFocus();
                if (view == null) {
                    uiHandler.post(nfcScanRunnable);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    uiHandler.postDelayed(nfcScanRunnable, 400);
                }
            } else {
                uiHandler.post(nfcScanRunnable);
            }
        }
    }

    /**
     * Chooses the recognition type: 2 for identity card and 13 for passport; any other docType
     * keeps 2 and no permission set. The local docType shadows the field, so this.docType is used
     * for the test. With no set, all three camera options are true; otherwise entries "4", "3" and
     * "2" turn on enablePic, enableCrop and enableWarp.
     */
    private void startCameraScan () {
        Set<String> perms = null;
        int docType = 2;

        if (TextUtils.equals(this.docType, "1")) {
            if (docConfig != null) {
                perms = docConfig.getIdCardPerms();
            }
            docType = 2;
        } else if (TextUtils.equals(this.docType, "3")){
            if (docConfig != null) {
                perms = docConfig.getPassportPerms();
            }
            docType = 13;
        }
        if (perms == null) {
            Intent intent = CameraActivity.newIntent(TransferUserActivity.this, docType, "YOUR_DALBELIA_DEVCODE", true, true, true);
            startActivityForResult(intent, CAMERA_SCAN_RESULT);
        } else {
            boolean enablePic = false;
            boolean enableCrop = false;
            boolean enableWarp = false;

            for (String each : perms) {
                if (TextUtils.equals("4", each)) {
                    enablePic = true;
                } else if (TextUtils.equals("3", each)) {
                    enableCrop = true;
                } else if (TextUtils.equals("2", each)) {
                    enableWarp = true;
                }
            }
            Intent intent = CameraActivity.newIntent(TransferUserActivity.this, docType, "YOUR_DALBELIA_DEVCODE", enablePic, enableCrop, enableWarp);
            startActivityForResult(intent, CAMERA_SCAN_RESULT);
        }
    }

    /**
     * The three launches are wrapped in Runnables so scanBy* can post them after the keyboard
     * delay; all return through onActivityResult.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            startCameraScan();
        }
    };

    private Runnable machineScanRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(TransferUserActivity.this, DeviceIdentificationActivity.class);
            startActivityForResult(intent, MACHINE_SCAN_RESULT);
        }
    };

    private Runnable nfcScanRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(TransferUserActivity.this, NfcCardReaderActivity.class);
            startActivityForResult(intent, NFC_SCAN_RESULT);
        }
    };

    //endregion

    //region ====================== 网络请求 ==========================

    private class AuditQueryTask extends BaseAsyncTask<Void, Void, HttpUpdateAuditingOrderRspDomain> {

        /**
         * Query parameters captured on the UI thread. type is always "3" and orderNo is "0" when
         * no order is saved, as queryAuditOrder passes them.
         */
        private String sign;

        private String type;

        private String orderNo;

        private String timestamp;

        public AuditQueryTask(String sign, String type, String orderNo, String timestamp) {
            this.sign = sign;
            this.type = type;
            this.orderNo = orderNo;
            this.timestamp = timestamp;
        }

        @Override
        protected HttpUpdateAuditingOrderRspDomain doInBackground(Void... params) {
            // Runs on the worker thread. HttpApi.searchOrder returns the parsed reply, and
            // onPostExecute then runs on the UI thread.
            return requestAudit(params);
        }

        @Override
        protected void onPostExecute(HttpUpdateAuditingOrderRspDomain result) {
            onAuditResult(result);
        }

        protected HttpUpdateAuditingOrderRspDomain requestAudit (Void... params) {

            return HttpApi.searchOrder(sign, type, orderNo, timestamp);
        }

        /**
         * Clears querying, then forwards a code of 200 as QUERY_ORDER_SUCCESS and any other code
         * as QUERY_ORDER_ERROR. A null result sends no message.
         */
        protected void onAuditResult (HttpUpdateAuditingOrderRspDomain result) {

            super.onPostExecute(result);

            querying = false;

            if (result != null) {
                if (result.getCode() == 200) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = QUERY_ORDER_SUCCESS;
                    msg.obj = result;
                    uiHandler.sendMessage(msg);
                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = QUERY_ORDER_ERROR;
                    msg.obj = result;
                    uiHandler.sendMessage(msg);
                }
            }
        }

    }

    /**
     * Carries a snapshot of the form to the worker thread. The constructor runs on the UI thread
     * and refreshes the outer phone and pwd fields, which uploadRequest later reads together with
     * the three photo-mode fields.
     */
    private class UploadTask extends BaseAsyncTask<Void, Void, HttpUploadUserInfoNewRespDomain> {
        private String name;
        private String docType;
        private String idNumber;
        private String address;
        private Bitmap frontBitmap;
        private Bitmap backBitmap;
        private Bitmap avatarBitmap;
        private String sign;
        private String mode;
        private String devSn;
        private String devMac;
        private String timestamp;
        private Bitmap handBitmap;
        private String note;
        private String deadLine;

        public UploadTask(String sign, String name, String docType, String idNumber, String address, Bitmap frontBitmap, Bitmap backBitmap, Bitmap avatarBitmap, String mode, String devSn, String devMac, String timestamp, Bitmap handBitmap, String note, String deadLine) {
            this.docType = docType;
            this.idNumber = idNumber;
            this.name = name;
            this.address = address;
            this.frontBitmap = frontBitmap;
            this.backBitmap = backBitmap;
            this.sign = sign;
            this.mode = mode;
            this.avatarBitmap = avatarBitmap;
            this.devSn = devSn;
            this.devMac = devMac;
            this.timestamp = timestamp;
            this.handBitmap = handBitmap;
            this.note = note;
            this.deadLine = deadLine;

            // Recomputed here because phone and pwd are outer fields read by uploadRequest, and
            // the code field may have changed since verification.
            phone = etPhone.getText().toString().replaceAll(" ", "");

            String cardNum = etPwd.getText().toString();
            String encode = RegistrationStore.md5(cardNum + "ytcrm");
            if (!TextUtils.isEmpty(encode)) {
                encode = encode.toLowerCase();
                pwd = encode;
            }
        }

        @Override
        protected HttpUploadUserInfoNewRespDomain doInBackground(Void... params) {
            return uploadRequest(params);
        }

        @Override
        protected void onPostExecute(HttpUploadUserInfoNewRespDomain result) {
            onUploadResult(result);
        }

        /**
         * Encodes each non-recycled bitmap with bitmapToBase64, sending an empty string for
         * missing ones, and builds the request. photoMode joins the front, back and in-hand
         * sources in that order: a camera front, a picked back and a camera in-hand photo give
         * "0,1,0".
         */
        protected HttpUploadUserInfoNewRespDomain uploadRequest (Void... params) {
            String idFront = "";
            if (frontBitmap != null && !frontBitmap.isRecycled()) {
                idFront = bitmapToBase64(frontBitmap);
            }
            String idBack = "";
            if (backBitmap != null && !backBitmap.isRecycled()) {
                idBack = bitmapToBase64(backBitmap);
            }
            String base64Avatar = "";
            if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
                base64Avatar = bitmapToBase64(avatarBitmap);
            }
            String base64Hand = "";
            if (handBitmap != null && !handBitmap.isRecycled()) {
                base64Hand = bitmapToBase64(handBitmap);
            }

            String photoMode = posPhotoMode + "," + negPhotoMode + "," + posHandMode;

            HttpNewTransUserUploadDomain domain = new HttpNewTransUserUploadDomain(sign,
                    name, docType, idNumber, address, idFront, idBack, base64Avatar, mode, devSn, devMac, photoMode, base64Hand, phone, pwd, note, deadLine);

            // The request timestamp is the same value the sign token was made from.
            domain.reqTimestamp = timestamp;

            Log.v("--transUserUpload:", domain.toString());

            return HttpApi.uploadNewTransUser(domain);
        }

        /**
         * Dismisses the upload dialog, then forwards a code of 200 as UPLOAD_SUCCESS and anything
         * else as UPLOAD_ERROR. A null result sends no message.
         */
        protected void onUploadResult (HttpUploadUserInfoNewRespDomain result) {

            super.onPostExecute(result);

            if (submitDialog != null && submitDialog.isShowing()) {
                try {
                    submitDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            if (result != null) {
                if (result.code == 200) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = UPLOAD_SUCCESS;
                    msg.obj = result;
                    uiHandler.sendMessage(msg);
                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = UPLOAD_ERROR;
                    msg.obj = result;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    private class SubmitAuthTask extends BaseAsyncTask<Void, Void, HttpBase> {

        /**
         * code carries the service-type id "210" from submitAuth, and pwdHash the lowercase hash
         * of the code.
         */
        private String sign;
        private String pwdHash;
        private String phone;
        private String code;
        private String timestamp;

        public SubmitAuthTask(String sign, String pwdHash, String phone, String code, String timestamp) {
            this.sign = sign;
            this.pwdHash = pwdHash;
            this.phone = phone;
            this.code = code;
            this.timestamp = timestamp;
        }

        @Override
        protected HttpBase doInBackground(Void... params) {
            return requestSubmit(params);
        }

        @Override
        protected void onPostExecute(HttpBase result) {
            onSubmitResult(result);
        }

        protected HttpBase requestSubmit (Void... params) {

            return HttpApi.checkPhoneNumAndPasswordByBusiness(sign, phone, pwdHash, code, timestamp);
        }

        /**
         * Dismisses the verification dialog, then forwards a code of 200 as AUTH_SUCCESS and any
         * other code as AUTH_ERROR. A null result sends no message.
         */
        protected void onSubmitResult (HttpBase result) {
            super.onPostExecute(result);

            if (authDialog != null && authDialog.isShowing()) {
                try {
                    authDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            if (result != null) {
                if (result.getCode() == 200) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = AUTH_SUCCESS;
                    msg.obj = result;
                    uiHandler.sendMessage(msg);
                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = AUTH_ERROR;
                    msg.obj = result;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    //endregion

    // 照片类型
    private static final int PHOTO_TYPE_FRONT = 8193;

    /**
     * Photo slot identifiers for loadPhotoFile and the capture paths. Two values equal message
     * codes, but they are compared only in separate switches.
     */
    private static final int PHOTO_TYPE_HAND = 8194;

    private static final int PHOTO_TYPE_BACK = 8195;

    private static final int PHOTO_TYPE_AVATAR = 8196;

    // 请求码
    private static final int REQUEST_CODE_FRONT_PHOTO_CAMERA = 0x10011;

    /**
     * Request codes for onActivityResult. Camera and picker use different codes for each slot
     * because camera results are checked through files while picker results carry a path list.
     */
    private static final int REQUEST_CODE_BACK_PHOTO_CAMERA = 0x10012;

    private static final int REQUEST_CODE_FRONT_PHOTO_PICK = 0x10013;

    private static final int REQUEST_CODE_BACK_PHOTO_PICK = 0x10014;

    private static final int CAMERA_SCAN_RESULT = 0x10015;

    private static final int MACHINE_SCAN_RESULT = 0x10021;

    private static final int NFC_SCAN_RESULT = 0x10022;

    private static final int REQUEST_CODE_HAND_PHOTO_CAMERA = 0x10111;

    private static final int REQUEST_CODE_HAND_PHOTO_PICK = 0x10113;

    /**
     * Central click dispatcher. The verify button re-checks lengths (a phone under 11 characters
     * or a code under 6 gives a toast and focus). Photo views go straight to the camera when a
     * photo permission exists and is not "1", and otherwise offer a source chooser. Reset and
     * commit first ask for confirmation in a dialog 4/5 of the screen wide.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_transfer_user_phone_num_clear:
                etPhone.setText("");
                break;
            case R.id.btn_check_phone_num_and_pwd:
                if (etPhone.length() < 11) {
                    com.solronix.business.widget.supertoast.c.a(appContext, "请输入11位手机号码！", SuperToast.a_2.f, 4000).a();
                    etPhone.requestFocusFromTouch();
                } else if (etPwd.getText().length() < 6) {
                    com.solronix.business.widget.supertoast.c.a(appContext, "请输入6位数字密码", SuperToast.a_2.f, 4000).a();
                    etPwd.requestFocusFromTouch();
                } else {
                    submitAuth();
                }
                break;
            case R.id.ll_transfer_user_scan_id_card_by_machine:
                scanByMachine();
                break;
            case R.id.ll_transfer_user_scan_id_card_by_camera:
                scanByCamera();
                break;
            case R.id.ll_transfer_user_scan_id_card_by_nfc:
                // The row is disabled when nfcAdapter is null, so this click arrives only with an
                // adapter. NFC that is switched off only shows a toast.
                if (nfcAdapter.isEnabled()) {
                    scanByNfc();
                } else {
                    Toast.makeText(appContext, "NFC功能未启用，请在系统设置中先启用NFC功能！", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_transfer_user_identity_card_name_clear:
                etIdName.setText("");
                break;
            case R.id.iv_transfer_user_identity_card_num_clear:
                etIdNum.setText("");
                break;
            case R.id.iv_transfer_user_identity_card_addr_clear:
                etIdAddr.setText("");
                break;
            case R.id.iv_transfer_user_identity_card_img_positive:
                //拍照
                if (docConfig != null && docConfig.getPhotoPerm() != null && !TextUtils.equals(docConfig.getPhotoPerm(), "1")) {
                    posPhotoMode = "0";
                    openCameraForPhoto(PHOTO_TYPE_FRONT);
                } else {
                    showPhotoSourceDialog(PHOTO_TYPE_FRONT);
                }
                break;
            case R.id.iv_transfer_user_identity_card_img_back:
                if (docConfig != null && docConfig.getPhotoPerm() != null && !TextUtils.equals(docConfig.getPhotoPerm(), "1")) {
                    negPhotoMode = "0";
                    openCameraForPhoto(PHOTO_TYPE_BACK);
                } else {
                    showPhotoSourceDialog(PHOTO_TYPE_BACK);
                }
                break;
            case R.id.iv_transfer_user_identity_card_img_positive_hand:
                if (docConfig != null && docConfig.getPhotoPerm() != null && !TextUtils.equals(docConfig.getPhotoPerm(), "1")) {
                    posHandMode = "0";
                    openCameraForPhoto(PHOTO_TYPE_HAND);
                } else {
                    showPhotoSourceDialog(PHOTO_TYPE_HAND);
                }
                break;
            case R.id.btn_transfer_user_reset:
                Dialog dialog = DialogUtils.createCommonDialog(TransferUserActivity.this,
                        "提示",
                        "您确定要清除所有填写信息？",
                        "我要清除",
                        "我再想想",
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetForm();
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
                break;
            case R.id.btn_transfer_user_commit:
                Dialog d = DialogUtils.createCommonDialog(this, "提示", "是否提交过户申请？", "我要提交", "我再想想", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitTransfer();
                    }
                }, null);
                d.setCanceledOnTouchOutside(false);
                try {
                    d.show();
                    WindowManager.LayoutParams params = d.getWindow().getAttributes();
                    params.width = DisplayUtils.screenWidth / 5 * 4;
                    d.getWindow().setAttributes(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Prepares a camera capture for one slot. It creates PHOTO_DIR under external storage and
     * names the file img_ plus date and time to the second with .jpg. It clears the slot's done
     * flag, placeholder and bitmap, and passes the file as EXTRA_OUTPUT so the camera writes
     * there. Types other than front or hand count as back. Without a camera app a toast appears
     * and the slot stays cleared.
     */
    private void openCameraForPhoto (int photoType) {
        final File photoFile = new File(Environment.getExternalStorageDirectory()
                + PHOTO_DIR);
        if (!photoFile.exists()) {
            photoFile.mkdirs();
        }

        String fileName = "";

        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'img'_yyyyMMdd_HHmmss", Locale.getDefault());
        fileName = dateFormat.format(date) + ".jpg";

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);

        int code = 0;
        if (photoType == PHOTO_TYPE_FRONT) {
            code = REQUEST_CODE_FRONT_PHOTO_CAMERA;

            frontDone = false;

            if (TextUtils.equals(docType, "1")) {
                ivFrontImg.setImageResource(R.drawable.pic_card_f);
            } else if (TextUtils.equals(docType, "3")) {
                ivFrontImg.setImageResource(R.drawable.pic_passport_cover);
            } else if (TextUtils.equals(docType, "2")) {
                ivFrontImg.setImageResource(R.drawable.pic_officers_cover);
            }

            if (frontBitmap != null && !frontBitmap.isRecycled()) {
                frontBitmap.recycle();
                frontBitmap = null;
            }

            frontFile = new File(photoFile, fileName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(frontFile));

        } else if (photoType == PHOTO_TYPE_HAND) {
            code = REQUEST_CODE_HAND_PHOTO_CAMERA;

            handDone = false;

            if (TextUtils.equals(docType, "1")) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_card_new_t);
            } else if (TextUtils.equals(docType, "3")) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_passport);
            } else if (TextUtils.equals(docType, "2")) {
                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_officers);
            }

            if (handBitmap != null && !handBitmap.isRecycled()) {
                handBitmap.recycle();
                handBitmap = null;
            }

            handFile = new File(photoFile, fileName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(handFile));
        } else {
            code = REQUEST_CODE_BACK_PHOTO_CAMERA;

            backDone = false;

            if (TextUtils.equals(docType, "1")) {
                ivBackImg.setImageResource(R.drawable.pic_card_s);
            } else if (TextUtils.equals(docType, "3")) {
                ivBackImg.setImageResource(R.drawable.pic_passport_s);
            } else if (TextUtils.equals(docType, "2")) {
                ivBackImg.setImageResource(R.drawable.pic_officers_s);
            }

            if (backBitmap != null && !backBitmap.isRecycled()) {
                backBitmap.recycle();
                backBitmap = null;
            }

            backFile = new File(photoFile, fileName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(backFile));
        }
        try {
            startActivityForResult(intent, code);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            com.solronix.business.widget.supertoast.c.a(appContext, "手机上没有可使用的图片，请重新选择！", SuperToast.a_2.h, 5000).a();
        }
    }

    /**
     * Offers the gallery or the camera for one slot. The gallery sets the slot's mode to "1" and
     * opens ImagePickerActivity for one image. The camera repeats openCameraForPhoto's preparation
     * with mode "0". Either choice dismisses the dialog, which is 3/5 of the screen wide.
     */
    private void showPhotoSourceDialog (final int code) {
        final Dialog ad = new Dialog(this, R.style.DisableDialogBorder);
        LayoutInflater inflater = LayoutInflater.from(appContext);
        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.pocketoffice_camera_dailog,
                null);
        view.findViewById(R.id.tv_info_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (code == PHOTO_TYPE_FRONT) {
                    posPhotoMode = "1";
                    Intent intent = ImagePickerActivity.createIntent(TransferUserActivity.this,
                            1,
                            false);
                    startActivityForResult(intent, REQUEST_CODE_FRONT_PHOTO_PICK);
                } else if (code == PHOTO_TYPE_HAND) {
                    posHandMode = "1";
                    Intent intent = ImagePickerActivity.createIntent(TransferUserActivity.this,
                            1,
                            false);
                    startActivityForResult(intent, REQUEST_CODE_HAND_PHOTO_PICK);
                } else {
                    negPhotoMode = "1";
                    Intent intent = ImagePickerActivity.createIntent(TransferUserActivity.this,
                            1,
                            false);
                    startActivityForResult(intent, REQUEST_CODE_BACK_PHOTO_PICK);
                }
                try {
                    ad.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
        view.findViewById(R.id.tv_info_camera).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        final File photoFile = new File(Environment.getExternalStorageDirectory()
                                + PHOTO_DIR);
                        if (!photoFile.exists()) {
                            photoFile.mkdirs();
                        }

                        String fileName = "";

                        Date date = new Date(System.currentTimeMillis());
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "'img'_yyyyMMdd_HHmmss", Locale.getDefault());
                        fileName = dateFormat.format(date) + ".jpg";

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);

                        int requestCode = 0;
                        if (code == PHOTO_TYPE_FRONT) {
                            posPhotoMode = "0";
                            requestCode = REQUEST_CODE_FRONT_PHOTO_CAMERA;

                            frontDone = false;

                            if (TextUtils.equals(docType, "1")) {
                                ivFrontImg.setImageResource(R.drawable.pic_card_f);
                            } else if (TextUtils.equals(docType, "3")) {
                                ivFrontImg.setImageResource(R.drawable.pic_passport_cover);
                            } else if (TextUtils.equals(docType, "2")) {
                                ivFrontImg.setImageResource(R.drawable.pic_officers_cover);
                            }

                            if (frontBitmap != null && !frontBitmap.isRecycled()) {
                                frontBitmap.recycle();
                                frontBitmap = null;
                            }

                            frontFile = new File(photoFile, fileName);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(frontFile));
                        } else if (code == PHOTO_TYPE_HAND) {
                            posHandMode = "0";
                            requestCode = REQUEST_CODE_HAND_PHOTO_CAMERA;

                            handDone = false;

                            if (TextUtils.equals(docType, "1")) {
                                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_card_new_t);
                            } else if (TextUtils.equals(docType, "3")) {
                                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_passport);
                            } else if (TextUtils.equals(docType, "2")) {
                                iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_officers);
                            }

                            if (handBitmap != null && !handBitmap.isRecycled()) {
                                handBitmap.recycle();
                                handBitmap = null;
                            }

                            handFile = new File(photoFile, fileName);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(handFile));
                        } else {
                            negPhotoMode = "0";
                            requestCode = REQUEST_CODE_BACK_PHOTO_CAMERA;

                            backDone = false;

                            if (TextUtils.equals(docType, "1")) {
                                ivBackImg.setImageResource(R.drawable.pic_card_s);
                            } else if (TextUtils.equals(docType, "3")) {
                                ivBackImg.setImageResource(R.drawable.pic_passport_s);
                            } else if (TextUtils.equals(docType, "2")) {
                                ivBackImg.setImageResource(R.drawable.pic_officers_s);
                            }

                            if (backBitmap != null && !backBitmap.isRecycled()) {
                                backBitmap.recycle();
                                backBitmap = null;
                            }

                            backFile = new File(photoFile, fileName);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(backFile));
                        }
                        try {
                            startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            com.solronix.business.widget.supertoast.c.a(appContext, "手机上没有可使用的图片，请重新选择！", SuperToast.a_2.h, 5000)
                                    .a();
                        }
                        try {
                            ad.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });
        ad.setContentView(view);
            try {
                ad.show();
                WindowManager.LayoutParams params = ad.getWindow().getAttributes();
                params.width = DisplayUtils.screenWidth / 5 * 3;
                ad.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Encodes a photo as Base64 JPEG aiming at about 200 KB. A first JPEG at quality 100 gives the
     * size in whole KB. At 200 KB or more, both sides are divided by the square root of size/200:
     * 800 KB gives ratio 4, sqrt 2, so half width and height and a quarter of the pixels. The
     * final encoding uses quality 80, and any exception yields an empty string.
     */
    public synchronized String bitmapToBase64(Bitmap bitmap) {
        String result = "";

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            // The division is done on ints before widening, so 1536 bytes count as 1 KB.
            double length = output.toByteArray().length / 1024;
            if (length >= 200) {
                double ratio = length / 200;
                double sqrt = Math.sqrt(ratio);
                bitmap = scaleBitmap(bitmap, bitmap.getWidth() / sqrt, bitmap.getHeight() / sqrt);
            }

            output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            byte[] byteArray = output.toByteArray();
            result = Base64.encodeToString(byteArray, Base64.DEFAULT);
            if (result == null) {
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    /**
     * xScale and yScale are target width and height in pixels, turned into factors here: a
     * 2000×1000 bitmap with targets 1000 and 500 gets 0.5 on both axes. A new filtered bitmap is
     * returned and the source is not recycled here.
     */
    private Bitmap scaleBitmap (Bitmap bitmap, double xScale, double yScale) {
        float origWidth = bitmap.getWidth();
        float origHeight = bitmap.getHeight();

        Matrix matrix = new Matrix();

        matrix.postScale((float)xScale / origWidth, (float)yScale / origHeight);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int)origWidth, (int)origHeight, matrix, true);

        return bitmap;
    }

    /**
     * Decodes the bounds first, then samples by outHeight / 450: a 4000-pixel-tall image gives 8,
     * and anything under 450 gives 0, which falls back to 1. The result replaces and recycles the
     * slot's previous bitmap, is shown except for the avatar, marks the slot done, and enables
     * reset.
     */
    private void loadPhotoFile (int photoType, String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        options.inJustDecodeBounds = false;

        int height = (int) (options.outHeight / 450f);

        options.inSampleSize = height <= 0 ? 1 : height;

        Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);

        if (photoType == PHOTO_TYPE_FRONT) {
            if (frontBitmap != null && !frontBitmap.isRecycled()) {
                frontBitmap.recycle();
                frontBitmap = null;
            }
            frontBitmap = bitmap;
            ivFrontImg.setImageBitmap(frontBitmap);
            frontDone = true;
        } else if (photoType == PHOTO_TYPE_HAND) {
            if (handBitmap != null && !handBitmap.isRecycled()) {
                handBitmap.recycle();
                handBitmap = null;
            }
            handBitmap = bitmap;
            iv_identity_card_img_positive_hand.setImageBitmap(handBitmap);
            handDone = true;
        } else if (photoType == PHOTO_TYPE_BACK) {
            if (backBitmap != null && !backBitmap.isRecycled()) {
                backBitmap.recycle();
                backBitmap = null;
            }
            backBitmap = bitmap;
            ivBackImg.setImageBitmap(backBitmap);
            backDone = true;
        } else if (photoType == PHOTO_TYPE_AVATAR) {
            if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
                avatarBitmap.recycle();
                avatarBitmap = null;
            }
            avatarBitmap = bitmap;
        }
        refreshSubmitButton();

        btn_reset.setEnabled(true);
        btn_reset.setTextColor(Color.WHITE);
    }

    /**
     * Confirms the front capture. It returns true when frontFile exists. Otherwise it tries the
     * result Intent's data URI through getPathFromUri and adopts that file if it exists. Every
     * failing branch calls clearFrontFile, which resets the slot and shows a toast.
     */
    private boolean checkFrontFile (Intent data) {
        boolean done = false;
        if (frontFile == null) {
            clearFrontFile();
        } else if (!frontFile.exists()) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    String path;
                    path = getPathFromUri(appContext, uri);
                    if (!TextUtils.isEmpty(path)) {
                        frontFile = new File(path);
                        if (!frontFile.exists()) {
                            clearFrontFile();
                        } else {
                            done = true;
                        }
                    } else {
                        clearFrontFile();
                    }
                } else {
                    clearFrontFile();
                }
            } else {
                clearFrontFile();
            }
        } else {
            done = true;
        }
        return done;
    }

    /**
     * Resets the front slot to its placeholder for the current docType, clears its mode and
     * bitmap, refreshes submit and tells the user to retake the photo.
     */
    private void clearFrontFile() {
        frontFile = null;
        frontDone = false;
        if (TextUtils.equals(docType, "1")) {
            ivFrontImg.setImageResource(R.drawable.pic_card_f);
        } else if (TextUtils.equals(docType, "3")) {
            ivFrontImg.setImageResource(R.drawable.pic_passport_cover);
        } else if (TextUtils.equals(docType, "2")) {
            ivFrontImg.setImageResource(R.drawable.pic_officers_cover);
        }
        posPhotoMode = "";
        if (frontBitmap != null && !frontBitmap.isRecycled()) {
            frontBitmap.recycle();
            frontBitmap = null;
        }

        refreshSubmitButton();

        com.solronix.business.widget.supertoast.c.a(appContext, "无法找到指定的照片，请重新拍！", SuperToast.a_2.h, 5000).a();
    }

    /**
     * Same checks as checkFrontFile for the in-hand slot, with the file test placed before the
     * Intent fallback.
     */
    private boolean checkHandFile (Intent data) {
        boolean done = false;
        if (handFile == null) {
            clearHandFile();
        } else if (handFile.exists()) {
            done = true;
        } else if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String path;
                path = getPathFromUri(appContext, uri);
                if (!TextUtils.isEmpty(path)) {
                    handFile = new File(path);
                    if (!handFile.exists()) {
                        clearHandFile();
                    } else {
                        done = true;
                    }
                } else {
                    clearHandFile();
                }
            } else {
                clearHandFile();
            }
        } else {
            clearHandFile();
        }
        return done;
    }

    /**
     * Resets the in-hand slot the same way as clearFrontFile.
     */
    private void clearHandFile() {
        handFile = null;
        handDone = false;
        if (TextUtils.equals(docType, "1")) {
            iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_card_new_t);
        } else if (TextUtils.equals(docType, "3")) {
            iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_passport);
        } else if (TextUtils.equals(docType, "2")) {
            iv_identity_card_img_positive_hand.setImageResource(R.drawable.pic_illustration_officers);
        }
        posHandMode = "";
        if (handBitmap != null && !handBitmap.isRecycled()) {
            handBitmap.recycle();
            handBitmap = null;
        }

        refreshSubmitButton();

        com.solronix.business.widget.supertoast.c.a(appContext, "无法找到指定的照片，请重新拍！", SuperToast.a_2.h, 5000).a();
    }

    /**
     * Same checks as checkFrontFile for the back slot.
     */
    private boolean checkBackFile (Intent data) {
        boolean done = false;
        if (backFile == null) {
            clearBackFile();
        } else if (!backFile.exists()) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    String path;
                    path = getPathFromUri(appContext, uri);
                    if (!TextUtils.isEmpty(path)) {
                        backFile = new File(path);
                        if (!backFile.exists()) {
                            clearBackFile();
                        } else {
                            done = true;
                        }
                    } else {
                        clearBackFile();
                    }
                } else {
                    clearBackFile();
                }
            } else {
                clearBackFile();
            }
        } else {
            done = true;
        }
        return done;
    }

    /**
     * Resets the back slot; the placeholders for passport and military differ from the ones
     * refreshDocTypeUi uses.
     */
    private void clearBackFile() {
        backFile = null;
        backDone = false;
        if (TextUtils.equals(docType, "1")) {
            ivBackImg.setImageResource(R.drawable.pic_card_s);
        } else if (TextUtils.equals(docType, "3")) {
            ivBackImg.setImageResource(R.drawable.pic_passport_s);
        } else if (TextUtils.equals(docType, "2")) {
            ivBackImg.setImageResource(R.drawable.pic_officers_s);
        }
        negPhotoMode = "";
        if (backBitmap != null && !backBitmap.isRecycled()) {
            backBitmap.recycle();
            backBitmap = null;
        }

        refreshSubmitButton();

        com.solronix.business.widget.supertoast.c.a(appContext, "无法找到指定的照片，请重新拍照！", SuperToast.a_2.h, 5000).a();
    }

    /**
     * The default form is the identity card, set up through the full reset path.
     */
    private void initDefaultDocType() {
        resetForm();
    }

    /**
     * Activates the recognition service once connected. It fills the parameter object and calls
     * the service. A non-zero return code or an exception hides the camera row and shows a toast.
     * The finally block unbinds whenever a binder was obtained.
     */
    public ServiceConnection authConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so later code sees no service after a disconnect.
            authService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            authService = (AuthService.a_2) service;
            try {
                dalbelia.idcard.android.a_2 param = new dalbelia.idcard.android.a_2();
                param.b = "YOUR_DALBELIA_DEVCODE";
                param.f = "";
                int authPro = authService.a(param);
                if (authPro != 0) {
                    String msg = "身份证识别服务激活失败,异常代码:" + authPro + ",请联系示例公司客服";
                    llScanCamera.setVisibility(View.GONE);
                    com.solronix.business.widget.supertoast.c.a(getApplicationContext(), msg, SuperToast.a_2.h, 5500).a();
                }
            } catch (Exception e) {
                e.printStackTrace();
                llScanCamera.setVisibility(View.GONE);
                com.solronix.business.widget.supertoast.c.a(getApplicationContext(), "身份证识别服务激活失败,请联系示例公司客服", SuperToast.a_2.h, 5500).a();
            } finally {
                if (authService != null) {
                    unbindService(authConnection);
                }
            }
        }
    };

    /**
     * Runs on every resume, but serviceBound prevents repeat binds after the first successful one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindAuthService();
    }

    /**
     * Routes by request code; resultCode is not consulted, and each branch decides from data and
     * files. Camera results go through the check*File methods, and picker results take the first
     * path of the "data" list. The three scan results fill the fields and then report their source
     * to statusListener after the text, because setText reports status 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning result ends the scan-busy state, including photo results.
        scanBusy = false;

        switch (requestCode) {
            case REQUEST_CODE_FRONT_PHOTO_CAMERA:
                if (checkFrontFile(data)) {
                    loadPhotoFile(PHOTO_TYPE_FRONT, frontFile.getAbsolutePath());
                    // Recording the path in userData lets a later draft restore reload this photo.
                    userData.setPosPhotoPath(frontFile.getAbsolutePath());
                }
                break;
            case REQUEST_CODE_BACK_PHOTO_CAMERA:
                if (checkBackFile(data)) {
                    loadPhotoFile(PHOTO_TYPE_BACK, backFile.getAbsolutePath());
                    userData.setNegPhotoPath(backFile.getAbsolutePath());
                }
                break;
            case REQUEST_CODE_FRONT_PHOTO_PICK:
                if (data != null) {
                    Serializable serializable = data.getSerializableExtra("data");
                    if (serializable != null && serializable instanceof ArrayList) {
                        // The picker was opened for one image, so only the first path is used.
                        String filePath = ((ArrayList<String>) serializable).get(0);
                        frontFile = new File(filePath);
                        loadPhotoFile(PHOTO_TYPE_FRONT, frontFile.getAbsolutePath());
                        userData.setPosPhotoPath(frontFile.getAbsolutePath());
                    }
                }
                break;
            case REQUEST_CODE_BACK_PHOTO_PICK:
                if (data != null) {
                    Serializable serializable = data.getSerializableExtra("data");
                    if (serializable != null && serializable instanceof ArrayList) {
                        String filePath = ((ArrayList<String>) serializable).get(0);
                        backFile = new File(filePath);
                        loadPhotoFile(PHOTO_TYPE_BACK, backFile.getAbsolutePath());
                        userData.setNegPhotoPath(backFile.getAbsolutePath());
                    }
                }
                break;
            case REQUEST_CODE_HAND_PHOTO_CAMERA:
                if (checkHandFile(data)) {
                    loadPhotoFile(PHOTO_TYPE_HAND, handFile.getAbsolutePath());
                    userData.setPosHandPhotoPath(handFile.getAbsolutePath());
                }
                break;
            case REQUEST_CODE_HAND_PHOTO_PICK:
                if (data != null) {
                    Serializable serializable = data.getSerializableExtra("data");
                    if (serializable != null && serializable instanceof ArrayList) {
                        String filePath = ((ArrayList<String>) serializable).get(0);
                        handFile = new File(filePath);
                        loadPhotoFile(PHOTO_TYPE_HAND, handFile.getAbsolutePath());
                        userData.setPosHandPhotoPath(handFile.getAbsolutePath());
                    }
                }
                break;
            case CAMERA_SCAN_RESULT:
                if (data != null) {
                    // A "Success" flag from the recognition activity decides between reading the
                    // field arrays and showing the "Exception" text.
                    boolean success = data.getBooleanExtra("Success", false);
                    if (success) // 成功识别
                    {
                        // Field names and recognised values are parallel arrays read by the same
                        // index.
                        String[] sGetFieldName = (String[]) data.getSerializableExtra("GetFieldName");
                        String[] sGetRecogResult = (String[]) data.getSerializableExtra("GetRecogResult");

                        if (sGetFieldName != null) {
                            int length = sGetFieldName.length;
                            if (TextUtils.equals(docType, "1")) {
                                // For an identity card, the labels for name, address and citizen
                                // ID number are matched by substring; for a passport,
                                // native-language name, place of issue and passport number.
                                // Military IDs fill nothing here.
                                for (int i = 0; i < length; i++) {
                                    if (sGetFieldName[i] != null && sGetRecogResult[i] != null) {
                                        if (sGetFieldName[i].contains("姓名")) {
                                            String name = sGetRecogResult[i];
                                            name = name.replace("'|\"", "");
                                            etIdName.setText(name);
                                        } else if (sGetFieldName[i].contains("住址")) {
                                            String address = sGetRecogResult[i];
                                            address = address.replace("'|\"", "");
                                            etIdAddr.setText(address);
                                        } else if (sGetFieldName[i].contains("公民身份号码")) {
                                            String num = sGetRecogResult[i];
                                            // The skip flag is cleared and grouping set before
                                            // setText so the recognised number is formatted.
                                            idNumWatcher.resetSkipFlag();
                                            idNumWatcher.setAutoFormat(true);
                                            etIdNum.setText(num);
                                        }
                                    }
                                }
                            } else if (TextUtils.equals(docType, "3")) {
                                for (int i = 0; i < length; i++) {
                                    if (sGetFieldName[i] != null && sGetRecogResult[i] != null) {
                                        if (sGetFieldName[i].contains("本国姓名")) {
                                            String name = sGetRecogResult[i];
                                            name = name.replace("'|\"", "");
                                            etIdName.setText(name);
                                        } else if (sGetFieldName[i].contains("签发地点")) {
                                            String address = sGetRecogResult[i];
                                            address = address.replace("'|\"", "");
                                            etIdAddr.setText(address);
                                        } else if (sGetFieldName[i].contains("护照号码")) {
                                            String num = sGetRecogResult[i];
                                            idNumWatcher.resetSkipFlag();
                                            idNumWatcher.setAutoFormat(false);
                                            etIdNum.setText(num);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        String msg = data.getStringExtra("Exception");
                        if (msg != null) {
                            com.solronix.business.widget.supertoast.c.a(appContext, msg, SuperToast.a_2.h, 5000).a();
                        }
                    }
                    // When all three fields are filled, whether by this scan or earlier, a
                    // check-your-data prompt appears whose button focuses the name field;
                    // otherwise a recognition-failure dialog appears.
                    if (etIdName.length() > 0 && etIdAddr.length() > 0 && etIdNum.length() > 0) {
                        Dialog dialog = DialogUtils.createStatusDialog(this, 3, "请核实您的身份证相关信息是否正确，如果有误，请修改，然后再提交！", "确定", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                etIdName.requestFocusFromTouch();
                                etIdName.requestFocus();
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
                        // The default -1 leaves hasInput and idCardMode unchanged, so the
                        // watchers' status 0 stays; any other value records the camera source.
                        int status = data.getIntExtra("From", -1);
                        statusListener.onStatusChange(status);
                        refreshSubmitButton();
                    } else {
                        Dialog dialog = DialogUtils.createStatusDialog(this, 1, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定", null, null, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                            params.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshSubmitButton();
                    }
                    btn_reset.setEnabled(true);
                    btn_reset.setTextColor(Color.WHITE);
                }
                break;
            case MACHINE_SCAN_RESULT:
                if (data != null) {
                    // The reader activity returns id, name, addrs, avatar, devName, devAddr and
                    // deadLine extras; the device name and address are kept for the upload.
                    String idNumber = data.getStringExtra("id");
                    String name = data.getStringExtra("name");
                    name = name.replace("'|\"", "");
                    String address = data.getStringExtra("addrs");
                    address = address.replace("'|\"", "");
                    String avatar = data.getStringExtra("avatar");
                    devSn = data.getStringExtra("devName");
                    devMac = data.getStringExtra("devAddr");
                    deadLine = data.getStringExtra("deadLine");
                    // If any of the three values is missing, all fields are cleared so no partial
                    // record remains.
                    if (TextUtils.isEmpty(idNumber) || TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
                        etIdName.setText("");
                        etIdAddr.setText("");
                        idNumWatcher.resetSkipFlag();
                        etIdNum.setText("");
                        com.solronix.business.widget.supertoast.c.a(appContext, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", SuperToast.a_2.h, 5000).a();
                    } else {
                        etIdName.setText(name);
                        etIdAddr.setText(address);
                        idNumWatcher.resetSkipFlag();
                        etIdNum.setText(idNumber);

                        // The avatar is loaded only if its file exists, and its path is kept in
                        // the draft.
                        avatarFile = new File(avatar);
                        if (avatarFile.exists()) {
                            loadPhotoFile(PHOTO_TYPE_AVATAR, avatarFile.getAbsolutePath());
                            userData.setAvatarPath(avatarFile.getAbsolutePath());
                        }
                    }
                    if (etIdName.length() > 0 && etIdAddr.length() > 0 && etIdNum.length() > 0) {
                        // Status 1 matches the reader-device code that applyDocModes uses for the
                        // same row.
                        statusListener.onStatusChange(1);
                        refreshSubmitButton();
                    } else {
                        Dialog dialog = DialogUtils.createStatusDialog(this, 1, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定", null, null, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                            params.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshSubmitButton();
                    }
                    btn_reset.setEnabled(true);
                    btn_reset.setTextColor(Color.WHITE);
                }
                break;
            case NFC_SCAN_RESULT:
                if (data != null) {
                    String idNumber = data.getStringExtra("id");
                    String name = data.getStringExtra("name");
                    name = name.replace("'|\"", "");
                    String address = data.getStringExtra("addrs");
                    address = address.replace("'|\"", "");
                    String avatar = data.getStringExtra("avatar");
                    // NFC has no device to report, so name and address are cleared; status 9
                    // matches the NFC permission code.
                    devSn = "";
                    devMac = "";
                    deadLine = data.getStringExtra("deadLine");
                    if (TextUtils.isEmpty(idNumber) || TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
                        etIdName.setText("");
                        etIdAddr.setText("");
                        idNumWatcher.resetSkipFlag();
                        etIdNum.setText("");
                        com.solronix.business.widget.supertoast.c.a(appContext, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", SuperToast.a_2.h, 5000).a();
                    } else {
                        etIdName.setText(name);
                        etIdAddr.setText(address);
                        idNumWatcher.resetSkipFlag();
                        etIdNum.setText(idNumber);

                        avatarFile = new File(avatar);
                        if (avatarFile.exists()) {
                            loadPhotoFile(PHOTO_TYPE_AVATAR, avatarFile.getAbsolutePath());
                            userData.setAvatarPath(avatarFile.getAbsolutePath());
                        }
                    }
                    if (etIdName.length() > 0 && etIdAddr.length() > 0 && etIdNum.length() > 0) {
                        statusListener.onStatusChange(9);
                        refreshSubmitButton();
                    } else {
                        Dialog dialog = DialogUtils.createStatusDialog(this, 1, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定", null, null, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                            params.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshSubmitButton();
                    }
                    btn_reset.setEnabled(true);
                    btn_reset.setTextColor(Color.WHITE);
                }
                break;
        }
    }

    /**
     * The clear icon appears on focus only when the field has text, and disappears when focus
     * leaves. The code field has no clear icon.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_transfer_user_phone_num:
                if (hasFocus) {
                    if (etPhone.length() > 0) {
                        ivPhoneClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivPhoneClear.setVisibility(View.GONE);
                }
                break;
            case R.id.et_transfer_user_identity_card_name:
                if (hasFocus) {
                    if (etIdName.length() > 0) {
                        ivNameClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivNameClear.setVisibility(View.GONE);
                }
                break;
            case R.id.et_transfer_user_identity_card_num:
                if (hasFocus) {
                    if (etIdNum.length() > 0) {
                        ivNumClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivNumClear.setVisibility(View.GONE);
                }
                break;
            case R.id.et_transfer_user_identity_card_addr:
                if (hasFocus) {
                    if (etIdAddr.length() > 0) {
                        ivAddrClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivAddrClear.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Drops file references, recycles the bitmaps, and clears both handlers so no poll, timeout or
     * queued task result runs after destruction, then releases the ButterKnife bindings.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        backFile = null;
        frontFile = null;
        handFile = null;
        if (backBitmap != null && !backBitmap.isRecycled()) {
            backBitmap.recycle();
            backBitmap = null;
        }
        if (frontBitmap != null && !frontBitmap.isRecycled()) {
            frontBitmap.recycle();
            frontBitmap = null;
        }
        if (handBitmap != null && !handBitmap.isRecycled()) {
            handBitmap.recycle();
            handBitmap = null;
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
     * Status values used in this screen: -1 refresh only, 0 manual edit, and positive values for a
     * scan source.
     */
    public interface OnStatusChangeListener {
        void onStatusChange(int status);
    }

    /**
     * Relative to the external storage root; both camera paths append it before creating the
     * folder.
     */
    private static final String PHOTO_DIR = "/DCIM/Camera";

    /**
     * Message codes for uiHandler; success and error replies are told apart only by these values.
     */
    private static final int AUTH_SUCCESS = 4098;

    private static final int UPLOAD_SUCCESS = 4100;

    private static final int QUERY_ORDER_SUCCESS = 4097;

    private static final int UPLOAD_ERROR = 8196;

    private static final int QUERY_ORDER_ERROR = 8193;

    private static final int AUTH_ERROR = 8194;

    /**
     * Acts on the order reply. No data, no order number, or state "0" means nothing is pending.
     * States "1" and "2" close waiting and show a result dialog, and state "2" may refill the
     * form. State "3" keeps waiting with a countdown and polling.
     */
    private void handleAuditResult(HttpUpdateAuditingOrderRspDomain result) {
        // With nothing pending, loading and timer dialogs close and any queued poll or timeout is
        // removed.
        if (result.getData() == null || TextUtils.isEmpty(result.getData().getOrderNo()) || TextUtils.equals(result.getData().getOrderState(), "0")) {
            if (orderDialog != null && orderDialog.isShowing()) {
                try {
                    orderDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (timerDialog != null && timerDialog.isShowing()) {
                delayHandler.removeCallbacks(timeoutRunnable);
                delayHandler.removeCallbacks(queryRunnable);
                try {
                    timerDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            firstLoad = false;
            timerRequested = false;
        } else {
            if (formConfig != null) {
                // The draft is reloaded, and its previous order number is kept in localOrderNo
                // before being overwritten, so refilling can tell whether the draft belongs to
                // this order.
                userData = formConfig.getTransUser();
            }
            if (userData == null) {
                userData = new TransUserDataModel();
            }

            String localOrderNo = userData.getOrderNo();
            userData.setOrderNo(result.getData().getOrderNo());

            // State "1": polling and timeout stop and a result dialog of variant 2 appears whose
            // button resets the form.
            if (TextUtils.equals(result.getData().getOrderState(), "1")) {
                if (orderDialog != null && orderDialog.isShowing()) {
                    try {
                        orderDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                delayHandler.removeCallbacks(queryRunnable);
                delayHandler.removeCallbacks(timeoutRunnable);
                if (timerDialog != null && timerDialog.isShowing()) {
                    timerView.stop();
                    try {
                        timerDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Dialog dialog = DialogUtils.createAuditDialog(this, 2, userData.getOrderNo(), result.getData().getReason(), "", "知道了", null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resetForm();
                            }
                        }, null,3);
                dialog.setCanceledOnTouchOutside(false);
                try {
                    dialog.show();
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.width = DisplayUtils.screenWidth / 5 * 4;
                    dialog.getWindow().setAttributes(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(result.getData().getOrderState(), "2")) {
                if (orderDialog != null && orderDialog.isShowing()) {
                    try {
                        orderDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                delayHandler.removeCallbacks(queryRunnable);
                delayHandler.removeCallbacks(timeoutRunnable);
                if (timerDialog != null && timerDialog.isShowing()) {
                    timerView.stop();
                    try {
                        timerDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // On the first load, a draft saved for this same order refills the whole form; a
                // draft for another order, or none, gives only phone and code from the server.
                if (firstLoad) {
                    if (formConfig != null && formConfig.getTransUser() != null) {
                        if (!TextUtils.equals(localOrderNo, result.getData().getOrderNo())) {
                            fillFromAuditOrder(result);
                        } else {
                            fillFromUserData();
                        }
                    } else {
                        fillFromAuditOrder(result);
                    }
                }
                Dialog dialog = DialogUtils.createAuditDialog(this, 1, userData.getOrderNo(), result.getData().getReason(), result.getData().getRemark(), "重新办理", "修改资料",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resetForm();
                            }
                        }, null, 3);
                dialog.setCanceledOnTouchOutside(false);
                try {
                    dialog.show();
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.width = DisplayUtils.screenWidth / 5 * 4;
                    dialog.getWindow().setAttributes(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(result.getData().getOrderState(), "3")) {
                if (firstLoad) {
                    if (formConfig != null && formConfig.getTransUser() != null) {
                        if (!TextUtils.equals(localOrderNo, result.getData().getOrderNo())) {
                            fillFromAuditOrder(result);
                        } else {
                            fillFromUserData();
                        }
                    } else {
                        fillFromAuditOrder(result);
                    }
                }

                if (orderDialog != null && orderDialog.isShowing()) {
                    try {
                        orderDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                delayHandler.postDelayed(queryRunnable, 10000);
                String orderNo = "订单号：" + userData.getOrderNo();
                // When the timer dialog is already open, this reply is only a poll: querying is
                // cleared, and the countdown restarts at 300 seconds only if the user asked via
                // the close button.
                if (timerDialog != null && timerDialog.isShowing()) {
                    querying = false;
                    if (timerRequested) {
                        timerView.setLess(300);
                        timerView.start();
                    }
                    timerRequested = false;
                    return;
                }
                // reqTime 0 means no stamp, so a full 300000 ms wait starts. Otherwise the
                // remainder is 300000 minus the elapsed time: stamped 120000 ms ago gives 180000,
                // so the timeout fires in 180 s and the timer shows 180. With 300000 ms or more
                // elapsed, a full wait starts again.
                if (userData.getReqTime() == 0) {
                    delayHandler.postDelayed(timeoutRunnable, 300000);
                    showTimerDialog("资料已上传，等待审核中", orderNo, 300000);
                } else {
                    long curr = System.currentTimeMillis();
                    int less = (int) (curr - userData.getReqTime());
                    less = 300000 - less;
                    Log.e("curr", userData.getReqTime() + "    " + curr);
                    if (less > 0) {
                        delayHandler.postDelayed(timeoutRunnable, less);
                        showTimerDialog("资料已上传，等待审核中", orderNo, less);
                    } else {
                        delayHandler.postDelayed(timeoutRunnable, 300000);
                        showTimerDialog("资料已上传，等待审核中", orderNo, 300000);
                    }
                }
                // While waiting, the close button is disabled; only timeoutRunnable enables it
                // again.
                tvTimerName.setTextColor(getResources().getColor(R.color.black));
                btnTimerClose.setTextColor(getResources().getColor(R.color.default_text_color));
                btnTimerClose.setEnabled(false);
            }
            firstLoad = false;
        }
    }

    /**
     * Any non-200 order reply closes the loading dialog, shows a sync-failure toast and leaves the
     * screen.
     */
    private void showQueryError() {

        if (orderDialog != null && orderDialog.isShowing()) {
            try {
                orderDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        com.solronix.business.widget.supertoast.c.a(appContext, "同步订单数据失败，无法进行过户操作，请检查您的网络是否正常！", SuperToast.a_2.f, 3500).a();

        finish();
    }

    /**
     * Only a success toast; verification does not change any flag in this screen.
     */
    private void showAuthSuccess() {

        com.solronix.business.widget.supertoast.c.a(appContext, "用户验证成功，可以进行下一步操作！", SuperToast.a_2.e, 6500).a();
    }

    /**
     * Status 614 clears only the code. 401 starts ReLoginTask and closes the screen. 444 shows a
     * dialog and clears phone and code. Any other positive code shows a toast and clears both, and
     * a code of zero or below does nothing. Texts come from ErrorMessages.getMessage with the code
     * and the server message.
     */
    private void handleAuthError (HttpBase msg) {
        if (msg.getCode() == 614) {
            com.solronix.business.widget.supertoast.c.a(TransferUserActivity.this, ErrorMessages.getInstance().getMessage(msg.code, msg.msg), SuperToast.a_2.f, 3500)
                    .a();
            etPwd.setText("");
        } else if (msg.getCode() == 401) {
            com.solronix.business.widget.supertoast.c.a(TransferUserActivity.this, ErrorMessages.getInstance().getMessage(msg.code, msg.msg), SuperToast.a_2.f, 3500)
                    .a();
            new ReLoginTask(TransferUserActivity.this, false).execute();
            finish();
        } else if (msg.getCode() == 444) {
            Dialog dialog = DialogUtils.createStatusDialog(TransferUserActivity.this, 1, ErrorMessages.getInstance().getMessage(msg.code, msg.msg), "确定", null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            clearPhoneAndPwd();
        } else if (msg.code > 0) {
            com.solronix.business.widget.supertoast.c.a(TransferUserActivity.this, ErrorMessages.getInstance().getMessage(msg.code, msg.msg), SuperToast.a_2.f, 3500)
                    .a();
            clearPhoneAndPwd();
        }
    }

    /**
     * Saves the reply's permissions first, which may rebuild the document section. With an order
     * number it stamps reqTime, queues the first poll in 10 s and the five-minute timeout,
     * persists the draft and shows the timer dialog. Without an order number only the permissions
     * change.
     */
    private void handleUploadSuccess(HttpUploadUserInfoNewRespDomain result) {
        if (result.getData() != null) {
            saveDocModes(result.getData().getModes(), result.getData().getPassportModes(), result.getData().getMilitaryIdModes());
            saveMode(result.getData().getPhotoMode());
            savePicsMode(result.getData().getPicsIsNeededMode());
        }

        refreshSubmitButton();

        if (result.getData() != null && !TextUtils.isEmpty(result.getData().getOrderNo())) {

            userData.setOrderNo(result.getData().getOrderNo());
            userData.setReqTime(System.currentTimeMillis());
            delayHandler.postDelayed(queryRunnable, 10000);

            delayHandler.postDelayed(timeoutRunnable, 300000);
            Log.e("NOW", "" + userData.getReqTime());
            if (formConfig != null) {
                formConfig.saveTransUser(userData);
            }
            showTimerDialog("资料已上传，等待审核中", "订单号：" + userData.getOrderNo(), 300000);
            tvTimerName.setTextColor(getResources().getColor(R.color.black));
            btnTimerClose.setTextColor(getResources().getColor(R.color.default_text_color));
            btnTimerClose.setEnabled(false);
        }
    }

    /**
     * Also saves the reply's permissions first. 502501 shows a dialog; 811 shows a dialog and
     * clears photos; 200100 shows a toast and clears photos; 401 logs in again and closes; 444
     * shows a dialog and clears phone and code; any other code shows a toast.
     */
    private void handleUploadError (HttpUploadUserInfoNewRespDomain result) {
        if (result.getData() != null) {
            saveDocModes(result.getData().getModes(), result.getData().getPassportModes(), result.getData().getMilitaryIdModes());
            saveMode(result.getData().getPhotoMode());
            savePicsMode(result.getData().getPicsIsNeededMode());
        }
        refreshSubmitButton();

        if (result.code == 502501){
            final Dialog d = DialogUtils.createStatusDialog(TransferUserActivity.this,
                    1,
                    ErrorMessages.getInstance().getMessage(result.code, result.msg),
                    "知道了",
                    null,
                    null,
                    null);
            d.setCanceledOnTouchOutside(false);
            try {
                d.show();
                WindowManager.LayoutParams params = d.getWindow().getAttributes();
                params.width = DisplayUtils.screenWidth / 5 * 4;
                d.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (result.code == 811) {
            final Dialog d = DialogUtils.createStatusDialog(TransferUserActivity.this,
                    1,
                    ErrorMessages.getInstance().getMessage(result.code, result.msg),
                    "知道了",
                    null,
                    null,
                    null);
            d.setCanceledOnTouchOutside(false);
            try {
                d.show();
                WindowManager.LayoutParams params = d.getWindow().getAttributes();
                params.width = DisplayUtils.screenWidth / 5 * 4;
                d.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }

            clearPhotos();
        } else if (result.code == 200100) {
            com.solronix.business.widget.supertoast.c.a(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.a_2.f, 3500)
                    .a();

            clearPhotos();
        } else if (result.code == 401) {
            com.solronix.business.widget.supertoast.c.a(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.a_2.f, 3500)
                    .a();
            new ReLoginTask(TransferUserActivity.this, false).execute();
            finish();
        }else if (result.code == 444) {
            Dialog dialog = DialogUtils.createStatusDialog(TransferUserActivity.this, 1, ErrorMessages.getInstance().getMessage(result.code, result.msg), "确定", null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            clearPhoneAndPwd();
        } else {
            com.solronix.business.widget.supertoast.c.a(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.a_2.f, 3500)
                    .a();
        }
    }

    /**
     * Groups an identity-card number as 6 digits followed by blocks of 4 when autoFormat is on,
     * shows the clear icon while focused and not empty, and reports status 0 after each change.
     */
    private static class CardNumberWatcher implements TextWatcher {

        /**
         * Same toggle as the phone watcher, but setText runs only above 6 characters. With 6 or
         * fewer the flag stays set and the next change is passed over unless resetSkipFlag clears
         * it first, as callers do before setting the text from code.
         */
        private boolean complete = false;

        private boolean delete = false;

        private boolean autoFormat = true;

        private EditText et;

        private ImageView iv;

        private OnStatusChangeListener statusListener;

        public CardNumberWatcher(ImageView iv, EditText et, OnStatusChangeListener listener) {
            this.et = et;
            this.iv = iv;
            this.statusListener = listener;
        }

        public void setAutoFormat(boolean autoFormat) {
            this.autoFormat = autoFormat;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Without a field or icon the watcher only resets its flag and returns.
            if (this.et == null || this.iv == null) {
                complete = false;
                return;
            }

            if (s.length() > 0 && this.et.hasFocus()) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }

            if (!delete) {
                delete = true;
            }

            if (autoFormat) {
                String complete_text;
                if(complete){
                    complete = false;
                }else{
                    complete = true;

                    int position = et.getSelectionStart();
                    String data = s.toString().replaceAll(" ", "");

                    char[] data_cs = data.toCharArray();

                    int index = 0;
                    complete_text ="";
                    // An 18-character number becomes 6 + space + three blocks of 4 separated by
                    // spaces, 21 characters in all; positions 7, 12 and 17 sit right after a
                    // space.
                    if(6 < data_cs.length ){
                        complete_text = data.substring(0, 6)+" ";
                        index = 6;

                        for(; index + 4 < data_cs.length; index += 4){
                            complete_text += data.substring(index, index +4)+" ";
                        }

                        complete_text += data.substring(index, data_cs.length);

                        et.setText(complete_text);

                        // After a deletion at the cursor, positions 7, 12 and 17 step back by one
                        // so the cursor is not left behind a space. Mid-text insertions move by
                        // the inserted count, and other edits put the cursor at the end.
                        if(start == position && position <= complete_text.length()){
                            if(position == 7){
                                et.setSelection(6);
                            }else if(position == 12){
                                et.setSelection(11);
                            } else if (position == 17) {
                                et.setSelection(16);
                            } else {
                                et.setSelection(position);
                            }
                        }else if(position < complete_text.length() && position > start && count > 0 && position + count < complete_text.length()){
                            if(position != 7 && position != 12 && position != 17){
                                et.setSelection(position-1+count);
                            }else {
                                et.setSelection(position+count);
                            }
                        }else{
                            et.setSelection(complete_text.length());
                        }
                    }
                }
            }
        }

        /**
         * Every change, including those made from code, reports status 0, which is why scan
         * handlers report their source afterwards.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (this.statusListener != null) {
                statusListener.onStatusChange(0);
            }
        }

        /**
         * Clears the re-entry flag so the next setText is formatted; needed whenever the previous
         * text was 6 characters or fewer.
         */
        public void resetSkipFlag() {
            this.complete = false;
        }
    }

    /**
     * Shows the clear icon while its field has focus and text, and reports status 0 after every
     * change, marking the input as typed.
     */
    public static class ClearIconWatcher implements TextWatcher {

        private EditText et;

        private ImageView iv;

        private OnStatusChangeListener statusListener;

        public ClearIconWatcher(ImageView iv, EditText et, OnStatusChangeListener listener) {
            this.et = et;
            this.iv = iv;
            this.statusListener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (this.et == null || this.iv == null) {
                return;
            }

            if (s.length() > 0 && this.et.hasFocus()) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (this.statusListener != null) {
                statusListener.onStatusChange(0);
            }
        }
    }

    /**
     * Same behaviour as ClearIconWatcher, installed on the address field.
     */
    private class ClearButtonWatcher implements TextWatcher {

        private EditText et;

        private ImageView iv;

        private OnStatusChangeListener statusListener;

        public ClearButtonWatcher(ImageView iv, EditText et, OnStatusChangeListener listener) {
            this.et = et;
            this.iv = iv;
            this.statusListener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (this.et == null || this.iv == null) {
                return;
            }

            if (s.length() > 0 && this.et.hasFocus()) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (this.statusListener != null) {
                statusListener.onStatusChange(0);
            }
        }
    }

    /**
     * Moves task results to the activity on the main looper. The weak reference lets a finished
     * activity be collected, and messages are dropped once it is gone or finishing.
     * Payload-carrying codes ignore a null object.
     */
    private static class UiHandler extends Handler {

        private WeakReference<TransferUserActivity> activity;

        public UiHandler(TransferUserActivity activity) {
            this.activity = new WeakReference<TransferUserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity.get() == null || activity.get().isFinishing()) {
                return;
            }

            switch (msg.what) {
                case QUERY_ORDER_SUCCESS: {
                    HttpUpdateAuditingOrderRspDomain result = (HttpUpdateAuditingOrderRspDomain) msg.obj;
                    if (result != null) {
                        activity.get().handleAuditResult(result);
                    }
                    break;
                }
                case QUERY_ORDER_ERROR: {
                    activity.get().showQueryError();
                    break;
                }
                case AUTH_SUCCESS: {
                    activity.get().showAuthSuccess();
                    break;
                }
                case AUTH_ERROR: {
                    HttpBase result = (HttpBase) msg.obj;
                    if (result != null) {
                        activity.get().handleAuthError(result);
                    }
                    break;
                }
                case UPLOAD_SUCCESS: {
                    HttpUploadUserInfoNewRespDomain result = (HttpUploadUserInfoNewRespDomain) msg.obj;
                    if (result != null) {
                        activity.get().handleUploadSuccess(result);
                    }
                    break;
                }
                case UPLOAD_ERROR: {
                    HttpUploadUserInfoNewRespDomain result = (HttpUploadUserInfoNewRespDomain) msg.obj;
                    if (result != null) {
                        activity.get().handleUploadError(result);
                    }
                    break;
                }
            }
        }
    }
}
