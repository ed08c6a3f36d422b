/*
 * Runs the card-opening form. The user enters a phone number and the last four digits of a card.
 * The identity fields are typed in or filled by a camera, device or NFC reader, and up to three
 * document photos are attached. The form then uploads with the images encoded as Base64. At start
 * the activity asks the server for a pending audit order; while that order is in state "3" it
 * polls every 10 seconds under a five-minute timeout shown in a timer dialog. Background tasks
 * post results to ActivityHandler, which calls the on* handlers on the main thread. Stored
 * per-user permission sets decide the reading methods, photo sources and required photos.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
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

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.CardDataStore;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.config.ModePermissionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.HttpUserProfileCardDomain;
import com.solronix.business.domain.http.HttpCheckSimInfoDomain;
import com.solronix.business.domain.http.HttpUpdateAuditingOrderRspDomain;
import com.solronix.business.domain.http.HttpUploadUserInfoNewRespDomain;
import com.solronix.business.domain.model.FormalCardDataModel;
import com.solronix.business.photopiker.ImagePickerActivity;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.FileDownloader;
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
import com.solronix.business.zxing.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import dalbelia.idcard.android.AuthService;

public class OpenFormalCardActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. Each launcher has its
     * own code, so the result switch can tell barcode, camera recognition, reader, photo-capture
     * and gallery results apart.
     */
    private static final int ACTION_SCAN_BAR = 65552;
    private static final int CAMERA_REQUEST_POSITIVE = 65553;
    private static final int CAMERA_REQUEST_NEGATIVE = 65554;
    private static final int GALLERY_REQUEST_POSITIVE = 65555;
    private static final int GALLERY_REQUEST_NEGATIVE = 65556;
    private static final int ACTION_LAUNCH_CAM = 65557;
    private static final int ACTION_DEVICE_READER = 65569;
    private static final int ACTION_NFC_READER = 65570;
    private static final int CAMERA_REQUEST_POSITIVE_HAND = 65809;
    private static final int GALLERY_REQUEST_POSITIVE_HAND = 65811;

    /**
     * Slot identifiers for the front, hand-held and back document photos and the reader portrait.
     * launchPhotoCapture, showPhotoSourceDialog and loadPhotoBitmap use them to pick which file,
     * bitmap, ImageView and taken flag to touch.
     */
    private static final int ID_IMG_POSITIVE_FLAG = 8193;
    private static final int ID_IMG_POSITIVE_HAND_FLAG = 8194;
    private static final int ID_IMG_BACK_FLAG = 8195;
    private static final int USER_AVATAR_FLAG = 8196;

    /**
     * Message what codes that the background tasks post to uiHandler. Some share numbers with the
     * photo slot identifiers above, but they are compared only inside
     * ActivityHandler.handleMessage, so the two sets never meet.
     */
    private static final int UPDATE_TRIGGER_FLAG = 4097;
    private static final int SIM_VERIFIED_FLAG = 4099;
    private static final int UPLOAD_TRIGGER_FLAG = 4100;
    private static final int RESYNC_FAILED_FLAG = 8193;
    private static final int SIM_CHECK_FAILED_FLAG = 8195;
    private static final int UPLOAD_FAILED_FLAG = 8196;

    /**
     * Flags passed to CardInputListener.onInputChanged. 0 marks a typed identity field and -1 only
     * refreshes the buttons. Any other value is a reader result whose number is stored as text in
     * currIdCardMode, so 1 becomes "1" and 9 becomes "9". Those are the same codes applyIdModes
     * reads as the device and NFC permissions.
     */
    private static final int VALUE_INPUT_FLAG = 0;
    private static final int INPUT_DECREASE_FLAG = -1;
    private static final int READ_IDENTITY_FLAG = 1;
    private static final int NFC_INPUT_FLAG = 9;

    /**
     * The phone and ID watchers strip every IDENTITY_SPLIT_SYMBOL and then re-insert it between
     * digit groups. PARAM_PLACEHOLDER also serves as the suffix that turns a long timestamp into a
     * string for the requests.
     */
    private static final String PARAM_PLACEHOLDER = "";
    private static final String IDENTITY_SPLIT_SYMBOL = " ";
    /**
     * The poll period and the total wait are 10 s and 300000 ms, which is five minutes. The timer
     * view receives the wait in seconds, so a full wait is 300.
     */
    private static final long NET_POLL_INTERVAL_MS = 10000L;
    private static final int QUERY_TIMEOUT_DELAY_MS = 300000;
    /**
     * Code passed both to the recognition service activation and to every camera recognition
     * intent.
     */
    private static final String DEV_CODE = "YOUR_DEV_CODE";

    /**
     * Form inputs. The phone field holds a formatted value with spaces, and the card field holds
     * exactly four characters at most because of its length filter.
     */
    private EditText phoneInput;
    private EditText nameInput;
    private EditText idNumberInput;
    private EditText addressInput;
    private EditText noteInput;
    private ImageView cardNumClearIcon;
    private ImageView phoneClearIcon;
    private ImageView nameClearIcon;
    private ImageView idNumClearIcon;
    private ImageView addressClearIcon;
    private ImageView idCardImg;
    private ImageView photoNet;
    private ImageView backImg;
    private Button resetButton;
    private Button commitButton;
    private Button checkSimButton;
    private LinearLayout cameraScanLayout;
    private LinearLayout machineScanLayout;
    private LinearLayout nfcScanLayout;
    private TextView statusText;
    private TextView orderText;
    private Button timerCloseButton;
    private TimerView timerView;
    /**
     * Each photo file is chosen before capture or picking. loadPhotoBitmap then decodes the bitmap
     * from that file, recycling the slot's previous bitmap first. The three bitmaps are what
     * UploadProfileTask encodes.
     */
    private File positivePhotoFile;
    private File positiveHandPhotoFile;
    private File negativePhotoFile;
    private Bitmap positivePhotoBitmap;
    private Bitmap positiveHandPhotoBitmap;
    private Bitmap negativePhotoBitmap;
    private Dialog mLoadingDialog;
    private Dialog checkSimDialog;
    private Dialog uploadDialog;
    private Dialog timerDialog;
    /**
     * Binder from the recognition service. It is set in onServiceConnected, only for activation,
     * and nulled on disconnect.
     */
    private AuthService.a_2 idReader;
    private InputMethodManager imManager;
    /**
     * Portrait file and bitmap returned by the device or NFC reader. The bitmap is uploaded as the
     * avatar image and is never shown in the form.
     */
    private File portraitFile;
    private Bitmap portraitBitmap;
    private NfcAdapter nfcAdapter;
    /**
     * Kept as a field so the ID number's formatting state can be reset, and grouping switched on
     * or off, whenever the document type changes or a reader writes the number.
     */
    private IdCardNumberWatcher idCardNumWatcher;
    /**
     * Form data loaded from configStore on each audit query, or created empty. submitOpenCard
     * copies the form into it, result handlers record photo paths in it, and onUploadSuccess saves
     * it.
     */
    private FormalCardDataModel cardData;
    private CardDataStore configStore;
    private ModePermissionStore idModeConfig;
    private CheckedTextView idCardTypeView;
    private CheckedTextView passportTypeView;
    private CheckedTextView militaryIdTypeView;
    private CheckBox agreeCheckBox;
    private TextView licenseNameView;
    private TextView licenseNumberView;
    private TextView licenseAddressView;
    private TextView agreementLinkView;
    private EditText cardNumInput;
    /**
     * True when an identity field was last changed by typing, false after a reader result or
     * clear. submitOpenCard passes it with currIdCardMode to adaptPerm to work out the upload
     * mode.
     */
    private boolean hasInput = false;
    /**
     * Holds the reader flag as text: "1" for the device reader, "9" for NFC, or the camera
     * screen's From value. It is set to "" by resetPhotos and updateIdTypeUi.
     */
    private String currIdCardMode = "";//身份证识别方式

    /**
     * Holds "0" when the camera was used and "1" when the album was used, or "" when unset. The
     * three photo modes are joined with commas into the upload's picture-mode value.
     */
    private String currPosPhotoMode = "";//正面身份证拍照方式（拍照、相册）

    private String currPosHandPhotoMode = "";//手持身份证拍照方式（拍照、相册）

    private String currNegPhotoMode = "";//反面身份证拍照方式（拍照、相册）
    /**
     * "1" selects the ID card tab, "3" the passport tab and "2" the military ID tab. The value
     * picks the permission set, field labels, hints and placeholder images in updateIdTypeUi, and
     * is sent with the upload.
     */
    private String idType = "1";
    /**
     * Set by the phone and card watchers when the phone reaches 13 formatted characters and the
     * card reaches 4. The check-SIM button is enabled only while both are true.
     */
    private boolean phoneValid = false;
    private boolean cardNumValid = false;
    /**
     * Set by loadPhotoBitmap and cleared before a new capture or after a missing photo.
     * updateSubmitButton reads them to decide whether each required photo is present.
     */
    private boolean positivePhotoTaken = false;
    private boolean positiveHandPhotoTaken = false;
    private boolean backPhotoTaken = false;
    /**
     * Holds bindService's return value. Nothing here clears it, so bindAuthService binds at most
     * once per activity instance even though onResume calls it each time.
     */
    private boolean serviceBound = false;
    /**
     * Guards the three reader launchers against a second launch; onActivityResult sets it back to
     * false on every result.
     */
    private boolean readingIdCard = false;
    /**
     * Device serial, device address and expiry value from a reader result. submitOpenCard keeps
     * the device values only for upload modes "1" and "5" and blanks them otherwise.
     */
    private String devSn = "";
    private String devMac = "";
    private String deadLine = "";
    /**
     * queryingFlag stops a second audit query while one is in flight. It is set just before
     * QueryAuditOrderTask starts and cleared when that task returns.
     */
    private boolean queryingFlag = false;
    /**
     * Set by the timer dialog's retry button so that the next state "3" response restarts the
     * running timer at 300 seconds.
     */
    private boolean requeryFlag = false;
    /**
     * True until the first audit response is handled. It gates the loading dialog and the one-time
     * form fill from cached or server data.
     */
    private boolean firstPollFlag = true;
    /**
     * uiHandler carries task results through ActivityHandler, which holds only a weak reference to
     * this activity. delayHandler carries the poll and timeout runnables. onDestroy clears both
     * handlers so nothing runs after destruction.
     */
    private final Handler uiHandler = new ActivityHandler(this);
    private final Handler delayHandler = new Handler();
    /**
     * Posted every NET_POLL_INTERVAL_MS while the order stays pending; each run starts a new audit
     * query.
     */
    private Runnable queryOrderTask = new Runnable() {
        public void run() {
            queryAuditingOrder();
        }
    };
    /**
     * Runs when the wait expires. It stops further polling, shows a timeout message in red and
     * enables the close button as a retry. It uses the timer dialog's views, which exist only
     * after showTimerDialog has built the dialog.
     */
    private Runnable queryTimeoutTask = new Runnable() {
        public void run() {
            delayHandler.removeCallbacks(queryOrderTask);
            statusText.setText("等待时间超时，请重新获取审核结果");
            statusText.setTextColor(getResources().getColor(R.color.red_btn));
            timerCloseButton.setTextColor(0xff007cbc);
            timerCloseButton.setEnabled(true);
        }
    };
    /**
     * Shared by the phone, card and identity watchers and by the reader result paths, so the reset
     * button, the submit button and hasInput follow every change in one place.
     */
    private CardInputListener inputChangeListener = new CardInputListener() {
        @Override
        public void onInputChanged(int flag) {

            // flag1 is true when the card, phone, name, ID and address fields are all empty and
            // neither the front nor the back photo is taken; the hand-held photo is not part of
            // this test. Reset is then greyed out. Otherwise reset is enabled and the submit state
            // is recomputed.
            boolean flag1 = !(cardNumInput.length() > 0 || phoneInput.length() > 0 || backPhotoTaken || positivePhotoTaken || idNumberInput.length() > 0
                    || addressInput.length() > 0 || nameInput.length() > 0);

            if (flag1) {
                resetButton.setTextColor(0xffa2a2a2);
                resetButton.setEnabled(false);
            } else {
                resetButton.setEnabled(true);
                resetButton.setTextColor(0xffffffff);
                updateSubmitButton();
            }
            // Call order decides the final state. After the device reader fills the three fields,
            // each setText reaches here with 0 and sets hasInput to true. The reader path then
            // calls with 1, which leaves hasInput false and currIdCardMode "1".
            switch (flag) {
                case VALUE_INPUT_FLAG:
                    hasInput = true;
                    break;
                case INPUT_DECREASE_FLAG:
                    break;
                default:
                    hasInput = false;
                    currIdCardMode = String.valueOf(flag);

                    break;
            }
        }
    };

    /**
     * Service connection for the ID card recognition service.
     */
    public ServiceConnection authConnection = new ServiceConnection() {
        // Connection used only to activate the recognition service. onServiceConnected unbinds in
        // its finally block once a binder arrives, so the binder is not kept for later reads.
        public void onServiceDisconnected(ComponentName name) {
                /* 连接异常时会调用该方法 */
            idReader = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type, so onServiceConnected assumes
            // the bound component is AuthService.
            idReader = (AuthService.a_2) service;

            try {
                dalbelia.idcard.android.a_2 authBean = new dalbelia.idcard.android.a_2();
                authBean.b = DEV_CODE;
                authBean.f = "";

                // Any result other than 0 counts as a failure. The code then downloads a file from
                // the server endpoint, hides the camera scan option and shows a toast that
                // includes the result code.
                int out = idReader.a(authBean);
                if (out != 0) {
                    FileDownloader.download(ServerEndpoints.buildUrl("/omc/file/authmode.lsc", 4, 1));
                    String content = "身份证识别服务激活失败," + "异常代码:" + out + ",请联系星桥客服";
                    cameraScanLayout.setVisibility(View.GONE);
                    SuperToastFactory.makeText(getApplicationContext(), content, SuperToast.ToastStyle.ERROR, 5500).show();
                }
            } catch (Exception e) {
                // An exception during activation also hides the camera scan option, so the camera
                // option is never offered without a working activation.
                e.printStackTrace();
                cameraScanLayout.setVisibility(View.GONE);
                SuperToastFactory.makeText(getApplicationContext(), "身份证识别服务激活失败,请联系星桥客服", SuperToast.ToastStyle.ERROR, 5500).show();
            } finally {
                // Unbinds whenever a binder was obtained, whether activation succeeded or not.
                if (idReader != null) {
                    //解除绑定
                    unbindService(authConnection);
                }
            }
        }
    };
    /**
     * These runnables start the camera recognition, barcode scan, device reader and NFC reader
     * screens. They are posted through uiHandler so a launch can wait 400 ms while the soft
     * keyboard hides.
     */
    private Runnable openCardTask = new Runnable() {
        public void run() {
            startCameraRecognition();
        }
    };
    private Runnable scanCodeTask = new Runnable() {
        public void run() {
            startActivityForResult(new Intent(OpenFormalCardActivity.this, CaptureActivity.class), ACTION_SCAN_BAR);
        }
    };
    private Runnable deviceIdTask = new Runnable() {
        public void run() {
            startActivityForResult(new Intent(OpenFormalCardActivity.this, DeviceIdentificationActivity.class), ACTION_DEVICE_READER);
        }
    };
    private Runnable nfcTask = new Runnable() {
        public void run() {
            startActivityForResult(new Intent(OpenFormalCardActivity.this, NfcCardReaderActivity.class), ACTION_NFC_READER);
        }
    };

    /**
     * Order matters here. initServices creates the permission store that updateIdTypeUi reads.
     * bindViews builds idCardNumWatcher, which updateIdTypeUi uses. createProgressDialogs must run
     * before queryAuditingOrder shows the loading dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.init(this);
        }
        setChildContentView(R.layout.activity_open_formal_card);
        setDefaultHeadContentView();
        initServices();
        initTitleBar();
        bindViews();
        createProgressDialogs();

        // Fetch the pending auditing order from server
        queryAuditingOrder();

        updateIdTypeUi();
    }

    /**
     * The two per-user stores are created only when login info carries a user id. Otherwise they
     * stay null, and every reader of them falls back to defaults: all photos are required and all
     * reading methods are shown.
     */
    private void initServices() {
        imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        nfcAdapter = NfcAdapter.getDefaultAdapter(appContext);
        RegistrationInfo loginInfo = RegistrationStore.getInfo(appContext);
        if (loginInfo != null && !TextUtils.isEmpty(loginInfo.getUserId())) {
            configStore = CardDataStore.getInstance(appContext,
                    loginInfo.getUserId());
            idModeConfig = ModePermissionStore.getInstance(appContext,
                    loginInfo.getUserId());
        }

    }

    /**
     * Skips the call while a query is in flight. Without login info it shows a login-timeout
     * toast, opens the login screen, clears the stored login and finishes.
     */
    private void queryAuditingOrder() {
        if (!queryingFlag) {
            final RegistrationInfo info = RegistrationStore.getInfo(appContext);
            if (info == null) {
                SuperToastFactory
                        .makeText(appContext, "登录超时，请重新登录！",
                                SuperToast.ToastStyle.WARNING, 4500).show();
                Intent intent = new Intent();
                intent.setClass(OpenFormalCardActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                RegistrationStore.clearInfo(appContext);
                finish();
                return;
            }

            // Reloads the cached model on every query, so the order number sent is the last one
            // saved. A new model sends its unset order number.
            if (configStore != null && configStore.getFormalCard() != null) {
                cardData = configStore.getFormalCard();
            } else {
                cardData = new FormalCardDataModel();
            }
            // With no network it only shows a warning. No query starts, and no next poll is
            // scheduled from this path.
            if (!NetworkUtils2.isNetworkConnected(appContext)) {
                SuperToastFactory
                        .makeText(appContext, getString(R.string.common_net_discnnect_show_notice),
                                SuperToast.ToastStyle.WARNING, 5500).show();
                return;
            }
            // Only the first query shows the loading dialog, so later 10-second polls run without
            // blocking the screen.
            if (firstPollFlag) {
                try {
                    mLoadingDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The token is generated from the same timestamp that is sent as a string with the
            // request.
            long time = System.currentTimeMillis();
            String os = info.generateToken(time);
            queryingFlag = true;
            new QueryAuditOrderTask(os, "1", cardData.getOrderNo(), time + PARAM_PLACEHOLDER).execute();

        }
    }

    /**
     * The back arrow applies the same rule as the hardware back key: any entered data or front or
     * back photo leads to a confirmation dialog first.
     */
    private void initTitleBar() {
        TitleBarHelper helper = new TitleBarHelper(this);
        helper.setBackButton(R.drawable.cceim_ic_return_title, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cardNumInput.length() > 0 || phoneInput.length() > 0 || backPhotoTaken || positivePhotoTaken || idNumberInput.length() > 0
                                || addressInput.length() > 0 || nameInput.length() > 0) {
                            Dialog dialog = DialogUtils.createCommonDialog(OpenFormalCardActivity.this, "提示", "您确定要放弃本次开成卡操作？", "我要放弃", "我再想想", new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }, null);
                            dialog.setCanceledOnTouchOutside(false);
                            try {
                                dialog.show();
                                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

                                // Integer division comes first. For example, a screen width of
                                // 1080 gives 1080 / 5 * 4 = 864 pixels, and 1082 also gives 864.
                                lp.width = DisplayUtils.screenWidth / 5 * 4;

                                dialog.getWindow().setAttributes(lp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            finish();
                        }

                    }
                });
        helper.setContactNameClick(0, null);
        // The help link gets the current time as a query value, so each open builds a distinct URL
        // for the help page.
        helper.setTitleInfoImage(0, R.drawable.title_btn_help, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String helpUrl = ServerEndpoints.buildUrl("/eas/verified/kaikahelp/help02.html", 3, 1) + "?time=" + System.currentTimeMillis();
                Intent helpIntent = new Intent(appContext, OpenCardHelperWeb.class);
                helpIntent.putExtra("titleContent", getString(R.string.ymeng_open_card_inited_title_help));
                helpIntent.putExtra("url", helpUrl);
                Log.d("Opencard help url:", helpUrl);
                startActivity(helpIntent);
            }
        });
        helper.setTitle(getString(R.string.ymeng_open_card_inited_title));
    }

    /**
     * When data is present, the back key is consumed and the confirm dialog decides whether to
     * finish. Otherwise the activity finishes and the event still goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cardNumInput.length() > 0 || phoneInput.length() > 0 || backPhotoTaken || positivePhotoTaken || idNumberInput.length() > 0
                    || addressInput.length() > 0 || nameInput.length() > 0) {
                Dialog dialog = DialogUtils.createCommonDialog(OpenFormalCardActivity.this, "提示", "您确定要放弃本次开成卡操作？", "我要放弃", "我再想想", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null);
                dialog.setCanceledOnTouchOutside(false);
                try {
                    dialog.show();
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

                    lp.width = DisplayUtils.screenWidth / 5 * 4;

                    dialog.getWindow().setAttributes(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Looks up every view, wires click and focus handlers to this activity, installs the text
     * watchers and sets the tab and agreement listeners. It must run before updateIdTypeUi, which
     * uses the views and idCardNumWatcher.
     */
    private void bindViews() {
        idCardTypeView = (CheckedTextView) findViewById(R.id.ctv_id_card);
        passportTypeView = (CheckedTextView) findViewById(R.id.ctv_passport);
        militaryIdTypeView = (CheckedTextView) findViewById(R.id.ctv_military_id);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_open_card_agree);
        licenseNameView = (TextView) findViewById(R.id.tv_lisense_name);
        licenseNumberView = (TextView) findViewById(R.id.tv_lisense_number);
        licenseAddressView = (TextView) findViewById(R.id.tv_lisense_address);
        agreementLinkView = (TextView) findViewById(R.id.tv_open_card_agree);
        cardNumInput = (EditText) findViewById(R.id.et_open_card_card_num);
        phoneInput = (EditText) findViewById(R.id.et_open_card_phone_num);
        cardNumClearIcon = (ImageView) findViewById(R.id.iv_open_card_card_num_clear);
        phoneClearIcon = (ImageView) findViewById(R.id.iv_open_card_phone_num_clear);
        nameClearIcon = (ImageView) findViewById(R.id.iv_identity_card_name_clear);
        idNumClearIcon = (ImageView) findViewById(R.id.iv_identity_card_num_clear);
        addressClearIcon = (ImageView) findViewById(R.id.iv_identity_card_addr_clear);
        nameInput = (EditText) findViewById(R.id.et_identity_card_name);
        idNumberInput = (EditText) findViewById(R.id.et_identity_card_num);
        addressInput = (EditText) findViewById(R.id.et_identity_card_addr);
        idCardImg = (ImageView) findViewById(R.id.iv_identity_card_img_positive);
        photoNet = (ImageView) findViewById(R.id.iv_identity_card_img_positive_hand);
        backImg = (ImageView) findViewById(R.id.iv_identity_card_img_back);
        noteInput = (EditText) findViewById(R.id.et_open_card_note);
        resetButton = (Button) findViewById(R.id.btn_open_card_reset);
        commitButton = (Button) findViewById(R.id.btn_open_card_commit);
        checkSimButton = (Button) findViewById(R.id.btn_check_sim_info_no_effect);
        cameraScanLayout = (LinearLayout) findViewById(R.id.ll_open_card_scan_id_card_by_camera);
        machineScanLayout = (LinearLayout) findViewById(R.id.ll_open_card_scan_id_card_by_machine);
        nfcScanLayout = (LinearLayout) findViewById(R.id.ll_open_card_scan_id_card_by_nfc);
        findViewById(R.id.iv_open_card_scan_code).setOnClickListener(this);
        cardNumClearIcon.setOnClickListener(this);
        phoneClearIcon.setOnClickListener(this);
        nameClearIcon.setOnClickListener(this);
        idNumClearIcon.setOnClickListener(this);
        addressClearIcon.setOnClickListener(this);
        idCardImg.setOnClickListener(this);
        photoNet.setOnClickListener(this);
        backImg.setOnClickListener(this);
        cardNumInput.setOnFocusChangeListener(this);
        phoneInput.setOnFocusChangeListener(this);
        nameInput.setOnFocusChangeListener(this);
        idNumberInput.setOnFocusChangeListener(this);
        addressInput.setOnFocusChangeListener(this);
        // Identity fields start read-only; updateIdTypeUi and applyIdModes make them editable only
        // when manual input is allowed.
        setIdentityFieldsFocusable(false);//默认不能编辑
        resetButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        checkSimButton.setOnClickListener(this);
        cameraScanLayout.setOnClickListener(this);
        machineScanLayout.setOnClickListener(this);
        nfcScanLayout.setOnClickListener(this);
        initTextWatchers();
        // Each tab listener acts only when its tab is not already checked. It marks that tab,
        // unmarks the other two and sets idType, then calls updateIdTypeUi, which also clears the
        // identity text fields.
        idCardTypeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!idCardTypeView.isChecked()) {

                    idCardTypeView.setChecked(true);
                    idCardTypeView.setTextColor(getResources().getColor(R.color.orange_text_color));
                    /**
                     * 要设置 Drawable 的边界，否则无法显示。
                     */
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
                    // setCompoundDrawables draws nothing unless the drawable has bounds, so the
                    // bounds are set to its minimum size first.
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }

                    idCardTypeView.setCompoundDrawables(drawable, null, null, null);
                    passportTypeView.setChecked(false);
                    passportTypeView.setTextColor(getResources().getColor(R.color.textColorBlack));
                    passportTypeView.setCompoundDrawables(null, null, null, null);
                    militaryIdTypeView.setChecked(false);
                    militaryIdTypeView.setTextColor(getResources().getColor(R.color.textColorBlack));
                    militaryIdTypeView.setCompoundDrawables(null, null, null, null);
                    idType = "1";
                    updateIdTypeUi();
                }
            }
        });
        passportTypeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!passportTypeView.isChecked()) {
                    passportTypeView.setChecked(true);
                    passportTypeView.setTextColor(getResources().getColor(R.color.orange_text_color));
                    /**
                     * 要设置 Drawable 的边界，否则无法显示。
                     */
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }

                    passportTypeView.setCompoundDrawables(drawable, null, null, null);
                    idCardTypeView.setChecked(false);
                    idCardTypeView.setTextColor(getResources().getColor(R.color.textColorBlack));
                    idCardTypeView.setCompoundDrawables(null, null, null, null);
                    militaryIdTypeView.setChecked(false);
                    militaryIdTypeView.setTextColor(getResources().getColor(R.color.textColorBlack));
                    militaryIdTypeView.setCompoundDrawables(null, null, null, null);
                    idType = "3";
                    updateIdTypeUi();

                }
            }
        });
        militaryIdTypeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!militaryIdTypeView.isChecked()) {
                    militaryIdTypeView.setChecked(true);
                    militaryIdTypeView.setTextColor(getResources().getColor(R.color.orange_text_color));
                    /**
                     * 要设置 Drawable 的边界，否则无法显示。
                     */
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }

                    militaryIdTypeView.setCompoundDrawables(drawable, null, null, null);
                    passportTypeView.setChecked(false);
                    passportTypeView.setTextColor(getResources().getColor(R.color.textColorBlack));
                    passportTypeView.setCompoundDrawables(null, null, null, null);
                    idCardTypeView.setChecked(false);
                    idCardTypeView.setTextColor(getResources().getColor(R.color.textColorBlack));
                    idCardTypeView.setCompoundDrawables(null, null, null, null);
                    idType = "2";
                    updateIdTypeUi();

                }
            }
        });
        // Ticking or unticking the agreement box rechecks the submit state, because agreement is
        // the last condition in updateSubmitButton.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitButton();
            }
        });
        agreementLinkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, SolronixAgreementWeb.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Only the photo file paths are saved. If the activity is re-created while the camera is open,
     * ensure*Photo can still find the file the capture was written to.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (positivePhotoFile != null) {
            outState.putString("PositiveFile", positivePhotoFile.getAbsolutePath());
        }
        if (positiveHandPhotoFile != null) {
            outState.putString("PositiveHandFile", positiveHandPhotoFile.getAbsolutePath());
        }
        if (negativePhotoFile != null) {
            outState.putString("BackFile", negativePhotoFile.getAbsolutePath());
        }

    }

    /**
     * Restores only the File references. Bitmaps and taken flags are rebuilt later when a result
     * loads the file.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String photoPosPath = savedInstanceState.getString("PositiveFile");
            if (!TextUtils.isEmpty(photoPosPath)) {
                positivePhotoFile = new File(photoPosPath);
            }
            String photoPosHandPath = savedInstanceState.getString("PositiveHandFile");
            if (!TextUtils.isEmpty(photoPosHandPath)) {
                positiveHandPhotoFile = new File(photoPosHandPath);
            }
            String photoNegPath = savedInstanceState.getString("BackFile");
            if (!TextUtils.isEmpty(photoNegPath)) {
                negativePhotoFile = new File(photoNegPath);
            }

        }
    }

    /**
     * Installs the card and phone watchers, which drive the check-SIM button, and the identity
     * watchers, which report to inputChangeListener. It also caps the card field at four
     * characters.
     */
    private void initTextWatchers() {
        cardNumInput.addTextChangedListener(new TextWatcher() {
            private boolean mSelfChange = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows only while the field has text and focus; onFocusChange
                // handles the focus side.
                if (s.length() > 0 && cardNumInput.hasFocus()) {
                    cardNumClearIcon.setVisibility(View.VISIBLE);
                } else {
                    cardNumClearIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mSelfChange) {
                    return;
                }
                inputChangeListener.onInputChanged(-1);
                // A length of exactly 4 marks the card as valid, and the length filter stops
                // anything longer.
                if (cardNumInput.length() == 4) {
                    cardNumValid = true;
                    if (phoneValid) {
                        checkSimButton.setEnabled(true);
                        checkSimButton.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        checkSimButton.setEnabled(false);
                        checkSimButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                    }
                } else {
                    cardNumValid = false;
                    checkSimButton.setEnabled(false);
                    checkSimButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }

        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            private boolean mSelfChange = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && phoneInput.hasFocus()) {
                    phoneClearIcon.setVisibility(View.VISIBLE);
                } else {
                    phoneClearIcon.setVisibility(View.GONE);
                }
                // Calling setText below re-enters this method. The nested call sees mSelfChange
                // set, clears it and returns, so formatting runs once per edit.
                if (mSelfChange) {
                    mSelfChange = false;
                    return;
                }
                mSelfChange = true;
                int selectionStart = phoneInput.getSelectionStart();
                String text = s.toString();
                String newText = "";

                // Regroups as 3-4-4. For example, "13812345678" becomes "138 " with i = 3, then
                // "1234 " with i = 7, and the loop stops because 11 is not below 11. The remaining
                // "5678" is appended, giving "138 1234 5678", which is 13 characters.
                String temp = text.replaceAll(IDENTITY_SPLIT_SYMBOL, PARAM_PLACEHOLDER);
                int i = 0;
                if (3 < temp.length()) {
                    newText = temp.substring(0, 3) + IDENTITY_SPLIT_SYMBOL;
                    i = 3;
                }
                while (i + 4 < temp.length()) {
                    newText += temp.substring(i, i + 4) + IDENTITY_SPLIT_SYMBOL;
                    i += 4;
                }
                newText += temp.substring(i, temp.length());
                phoneInput.setText(newText);
                // 调整cursor到合适的位置
                if (start != selectionStart || selectionStart > newText.length()) {
                    if (selectionStart < newText.length() && selectionStart > start && count > 0 && selectionStart + count < newText.length()) {
                        if (selectionStart == 3 || selectionStart == 9) {
                            phoneInput.setSelection(selectionStart + count);
                        } else {
                            phoneInput.setSelection(selectionStart - 1 + count);
                        }
                    } else {
                        phoneInput.setSelection(newText.length());
                    }
                } else {
                    if (selectionStart == 4) {
                        phoneInput.setSelection(3);
                    } else if (selectionStart == 9) {
                        phoneInput.setSelection(8);
                    } else {
                        phoneInput.setSelection(selectionStart);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mSelfChange) {
                    return;
                }
                inputChangeListener.onInputChanged(-1);
                // 13 characters means 11 digits plus the two separators inserted above.
                if (phoneInput.length() == 13) {
                    phoneValid = true;
                    if (cardNumValid) {
                        checkSimButton.setEnabled(true);
                        checkSimButton.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        checkSimButton.setEnabled(false);
                        checkSimButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                    }
                } else {
                    phoneValid = false;
                    checkSimButton.setEnabled(false);
                    checkSimButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });

        // Name, ID and address watchers all report to inputChangeListener. The ID watcher also
        // regroups the digits when auto-format is on.
        idCardNumWatcher = new IdCardNumberWatcher(idNumClearIcon, idNumberInput, inputChangeListener);
        nameInput.addTextChangedListener(new NameInputWatcher(nameClearIcon, nameInput, inputChangeListener));

        idNumberInput.addTextChangedListener(idCardNumWatcher);
        addressInput.addTextChangedListener(new AddressInputWatcher(addressClearIcon, addressInput, inputChangeListener));

        cardNumInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        cardNumInput.setHint("请输入卡片上的后4位数字或者扫一扫");
    }

    /**
     * The loading, SIM-check and upload dialogs are built once and reused. Each is shown before
     * its task starts and dismissed when the result arrives.
     */
    private void createProgressDialogs() {
        mLoadingDialog = DialogUtils.createProgressDialog(this, null, "正在获取订单数据，请稍等...", false);
        checkSimDialog = DialogUtils.createProgressDialog(this, null, "正在查询SIM信息，请稍等...", false);
        uploadDialog = DialogUtils.createProgressDialog(this, null, "正在上传资料，请稍等...", false);
    }

    /**
     * Binding starts activation in authConnection; BIND_AUTO_CREATE starts the service if it is
     * not running.
     */
    private void bindAuthService() {
        if (!serviceBound) {
            Intent authIntent = new Intent(this, AuthService.class);
            serviceBound = bindService(authIntent, authConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Populate form fields from the cached {@link FormalCardDataModel}.
     */
    private void fillFormFromModel() {
        // Restores the form from the cached model. The phone must be exactly 11 raw digits and the
        // card exactly 4, and the phone watcher adds the separators. Photo slots are restored only
        // when their files still exist, and loading them sets the taken flags.
        if (cardData != null) {
            String phone = cardData.getPhoneNo();
            if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
                phoneInput.setText(phone);
            }
            String cardNo = cardData.getCardNo();
            if (!TextUtils.isEmpty(cardNo) && cardNo.length() == 4) {
                cardNumInput.setText(cardNo);
            }
            String ttoo = cardData.getIdCardName();
            if (!TextUtils.isEmpty(ttoo)) {
                nameInput.setText(ttoo);
            }
            String idNo = cardData.getIdCardNo();
            if (!TextUtils.isEmpty(idNo)) {
                idNumberInput.setText(idNo);
            }
            String address = cardData.getIdCardAddr();
            if (!TextUtils.isEmpty(address)) {
                addressInput.setText(address);
            }
            if (!TextUtils.isEmpty(cardData.getDevSN())) {
                devSn = cardData.getDevSN();
            }

            if (!TextUtils.isEmpty(cardData.getDevMac())) {
                devMac = cardData.getDevMac();
            }

            if (!TextUtils.isEmpty(cardData.getDeadLine())) {
                deadLine = cardData.getDeadLine();
            }

            String photoUserPath = cardData.getAvatarPath();
            if (!TextUtils.isEmpty(photoUserPath)) {
                File photoFile = new File(photoUserPath);
                if (photoFile.exists()) {
                    portraitFile = photoFile;
                    loadPhotoBitmap(USER_AVATAR_FLAG, photoFile.getAbsolutePath());
                }
            }
            String photoPosPath = cardData.getPosPhotoPath();
            if (!TextUtils.isEmpty(photoPosPath)) {
                File photoFile = new File(photoPosPath);
                if (photoFile.exists()) {
                    positivePhotoFile = photoFile;
                    loadPhotoBitmap(ID_IMG_POSITIVE_FLAG, photoFile.getAbsolutePath());
                }
            }
            String photoPosHandPath = cardData.getPosHandPhotoPath();
            if (!TextUtils.isEmpty(photoPosHandPath)) {
                File photoFile = new File(photoPosHandPath);
                if (photoFile.exists()) {
                    positiveHandPhotoFile = photoFile;
                    loadPhotoBitmap(ID_IMG_POSITIVE_HAND_FLAG, photoFile.getAbsolutePath());
                }
            }
            String photoNegPath = cardData.getNegPhotoPath();
            if (!TextUtils.isEmpty(photoNegPath)) {
                File photoFile = new File(photoNegPath);
                if (photoFile.exists()) {
                    negativePhotoFile = photoFile;
                    loadPhotoBitmap(ID_IMG_BACK_FLAG, photoFile.getAbsolutePath());
                }
            }
            // Reader and photo modes are restored with the fields, so a resubmitted form reports
            // how it was first filled.
            hasInput = cardData.isHasInput();
            if (!TextUtils.isEmpty(cardData.getCurrIdCardMode())) {
                currIdCardMode = cardData.getCurrIdCardMode();
            }
            if (!TextUtils.isEmpty(cardData.getCurrPosPhotoMode())) {
                currPosPhotoMode = cardData.getCurrPosPhotoMode();
            }
            if (!TextUtils.isEmpty(cardData.getCurrNegPhotoMode())) {
                currNegPhotoMode = cardData.getCurrNegPhotoMode();
            }
            if (!TextUtils.isEmpty(cardData.getCurrPosHandPhotoMode())) {
                currPosHandPhotoMode = cardData.getCurrPosHandPhotoMode();
            }

            // Runs after the photo loads because each loaded photo can be the last condition the
            // submit button needs.
            updateSubmitButton();


        }
    }

    /**
     * Populate form fields from the latest audit order response.
     */
    private void fillFromAuditOrder(HttpUpdateAuditingOrderRspDomain orderDomain) {
        // Only the phone number and card number are taken from the server order. The identity
        // fields and photos stay as they are.
        String phone = orderDomain.getData().getPhoneNumber();
        if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
            phoneInput.setText(phone);
        }
        String cardNo = orderDomain.getData().getCardNumber();
        if (!TextUtils.isEmpty(cardNo) && cardNo.length() == 4) {
            cardNumInput.setText(cardNo);
        }
    }

    /**
     * Turns typing on or off for the name, ID and address fields. Both focus flags are needed to
     * turn input on or off in touch mode.
     */
    private void setIdentityFieldsFocusable(boolean isFocusable) {
        if (isFocusable) {
            addressInput.setFocusable(true);
            addressInput.setFocusableInTouchMode(true);
            nameInput.setFocusable(true);
            nameInput.setFocusableInTouchMode(true);
            idNumberInput.setFocusable(true);
            idNumberInput.setFocusableInTouchMode(true);
        } else {
            addressInput.setFocusable(false);
            addressInput.setFocusableInTouchMode(false);
            nameInput.setFocusable(false);
            nameInput.setFocusableInTouchMode(false);
            idNumberInput.setFocusable(false);
            idNumberInput.setFocusableInTouchMode(false);
        }
    }

    /**
     * Update submit button enabled state by current form validity.
     * A photo is required unless the stored config marks it as not required ("2" means required).
     */
    private void updateSubmitButton() {
        // The checks run in order and the first failure disables submit. Submit needs the phone at
        // 13 formatted characters, the card at 4 digits, each required photo, non-empty name,
        // address and ID, and the agreement box.
        if (phoneInput.length() < 13) {
            disableSubmitButton();
        } else if (cardNumInput.length() < 4) {
            disableSubmitButton();
        } else if (!(idModeConfig != null && idModeConfig.getPicsNeededPerms() != null
                && !TextUtils.equals(idModeConfig.getPicsNeededPerms()[0], "2") || positivePhotoTaken)) {
            // && binds tighter than ||. A slot passes when the config exists with an array entry
            // other than "2", or when its photo is taken, so with no config or no array every
            // photo is required. Indexes 0, 1 and 2 are the front, back and hand-held photos. For
            // example, ["2","1","1"] requires only the front photo.
            disableSubmitButton();
        } else if (!(idModeConfig != null && idModeConfig.getPicsNeededPerms() != null
                && !TextUtils.equals(idModeConfig.getPicsNeededPerms()[1], "2") || backPhotoTaken)) {
            disableSubmitButton();
        } else if (!(idModeConfig != null && idModeConfig.getPicsNeededPerms() != null
                && !TextUtils.equals(idModeConfig.getPicsNeededPerms()[2], "2") || positiveHandPhotoTaken)) {
            disableSubmitButton();
        } else if (nameInput.length() < 1) {
            disableSubmitButton();
        } else if (addressInput.length() < 1) {
            disableSubmitButton();
        } else if (idNumberInput.length() < 1) {
            disableSubmitButton();
        } else if (!agreeCheckBox.isChecked()) {
            // Enables the button only when it is currently disabled, so repeated calls do not
            // reset the text colour.
            disableSubmitButton();
        } else if (!commitButton.isEnabled()) {
            commitButton.setEnabled(true);
            commitButton.setTextColor(0xffffffff);
        }
    }

    /**
     * Disables the button only when it is enabled, which keeps repeated calls cheap.
     */
    private void disableSubmitButton() {
        if (commitButton.isEnabled()) {
            commitButton.setTextColor(0xffa2a2a2);
            commitButton.setEnabled(false);

        }
    }

    /**
     * Returns the form to an empty ID card entry. The ID card tab is checked and the other two are
     * cleared, updateIdTypeUi applies the ID card modes, and the phone, card, identity, photo and
     * note fields are cleared.
     */
    private void resetForm() {
        idType = "1";
        idCardTypeView.setChecked(true);
        idCardTypeView.setTextColor(getResources().getColor(R.color.orange_text_color));
        /**
         * 要设置 Drawable 的边界，否则无法显示。
         */
        Drawable drawable = getResources().getDrawable(R.drawable.ic_choose_documents);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }

        idCardTypeView.setCompoundDrawables(drawable, null, null, null);
        passportTypeView.setChecked(false);
        passportTypeView.setTextColor(getResources().getColor(R.color.textColorBlack));
        passportTypeView.setCompoundDrawables(null, null, null, null);
        militaryIdTypeView.setChecked(false);
        militaryIdTypeView.setTextColor(getResources().getColor(R.color.textColorBlack));
        militaryIdTypeView.setCompoundDrawables(null, null, null, null);
        updateIdTypeUi();
        clearPhoneAndCardInputs();
        clearIdCardFields();
        noteInput.setText("");
        noteInput.setFocusable(true);
        noteInput.setFocusableInTouchMode(true);
    }

    /**
     * Focus is re-enabled on both fields so the user can type again after a failed SIM check
     * clears them.
     */
    private void clearPhoneAndCardInputs() {// Clear phone and card inputs and return focus to the phone field.
        phoneInput.setText("");
        phoneInput.setFocusable(true);
        phoneInput.setFocusableInTouchMode(true);
        cardNumInput.setText("");
        cardNumInput.setFocusable(true);
        cardNumInput.setFocusableInTouchMode(true);
        (phoneInput).requestFocusFromTouch();
    }

    /**
     * Clear identity information and photos.
     */
    private void clearIdCardFields() {
        // hasInput is cleared after the setText calls because each setText reaches
        // onInputChanged(0), which would set it back to true.
        addressInput.setText("");
        nameInput.setText("");
        idNumberInput.setText("");
        hasInput = false;
        resetPhotos();
    }

    /**
     * Puts the ID card placeholder images back and clears all photo and reader-mode state. Bitmaps
     * are recycled and nulled so the upload cannot read freed pixels, and ID formatting is reset
     * so the next number is grouped.
     */
    private void resetPhotos() {
        idCardImg.setImageResource(R.drawable.pic_card_new_f);
        photoNet.setImageResource(R.drawable.pic_card_new_t);
        backImg.setImageResource(R.drawable.pic_card_new_s);
        positivePhotoTaken = false;
        positiveHandPhotoTaken = false;
        backPhotoTaken = false;
        currIdCardMode = "";
        currPosPhotoMode = "";
        currPosHandPhotoMode = "";
        currNegPhotoMode = "";
        positivePhotoFile = null;
        positiveHandPhotoFile = null;
        negativePhotoFile = null;
        portraitFile = null;
        if (negativePhotoBitmap != null && !negativePhotoBitmap.isRecycled()) {
            negativePhotoBitmap.recycle();
            negativePhotoBitmap = null;
        }
        if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
            positivePhotoBitmap.recycle();
            positivePhotoBitmap = null;
        }
        if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
            positiveHandPhotoBitmap.recycle();
            positiveHandPhotoBitmap = null;
        }
        if (portraitBitmap != null && !portraitBitmap.isRecycled()) {
            portraitBitmap.recycle();
            portraitBitmap = null;
        }
        // With the photo flags cleared, submit is disabled directly here.
        disableSubmitButton();
        idCardNumWatcher.resetFormatting();
    }

    /**
     * Asks the server whether the four card digits match the phone number, after the same login
     * and network checks as the audit query. The reply comes back through uiHandler.
     */
    private void checkSimInfo() {
        RegistrationInfo info = RegistrationStore.getInfo(appContext);
        if (info == null) {
            SuperToastFactory
                    .makeText(appContext, "登录超时，请重新登录！",
                            SuperToast.ToastStyle.WARNING, 4500).show();
            Intent intent = new Intent();
            intent.setClass(OpenFormalCardActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            RegistrationStore.clearInfo(appContext);
            finish();
            return;
        }

        if (!NetworkUtils2.isNetworkConnected(
                appContext)) {
            SuperToastFactory
                    .makeText(appContext, getString(R.string.common_net_discnnect_show_notice),
                            SuperToast.ToastStyle.WARNING, 5500).show();
            return;
        }
        // A dialog that is already showing means a check is running, so a second tap is ignored.
        if (checkSimDialog.isShowing()) {
            return;
        }
        // Hides the keyboard from whichever of the two fields has focus so the progress dialog is
        // not covered.
        boolean isOpen = imManager.isActive();
        if (cardNumInput.isFocused() && isOpen) {
            imManager.hideSoftInputFromWindow(cardNumInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (phoneInput.isFocused() && isOpen) {
            imManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        checkSimDialog.show();

        // Removes the display separators, so "138 1234 5678" is sent as "13812345678".
        String phoneNo = phoneInput.getText().toString().replaceAll(" ", "");
        String cardNo = cardNumInput.getText().toString().replaceAll(" ", "");

        long time = System.currentTimeMillis();
        String os = info.generateToken(time);
        new CheckSimInfoTask(os, cardNo, phoneNo, 2, time + PARAM_PLACEHOLDER).execute();
    }

    /**
     * Collects the form, copies it into cardData and starts UploadProfileTask. The model is saved
     * only later, in onUploadSuccess, once the server returns an order number.
     */
    private void submitOpenCard() {
        final RegistrationInfo info = RegistrationStore.getInfo(appContext);
        if (info == null) {
            SuperToastFactory
                    .makeText(appContext, "登录超时，请重新登录！",
                            SuperToast.ToastStyle.WARNING, 4500).show();
            Intent intent = new Intent();
            intent.setClass(OpenFormalCardActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            RegistrationStore.clearInfo(appContext);
            finish();
            return;
        }

        if (!NetworkUtils2.isNetworkConnected(
                appContext)) {
            SuperToastFactory
                    .makeText(appContext, getString(R.string.common_net_discnnect_show_notice),
                            SuperToast.ToastStyle.WARNING, 5500).show();
            return;
        }

        uploadDialog.show();

        String phoneNo = phoneInput.getText().toString().replaceAll(" ", "");
        String cardNo = cardNumInput.getText().toString().replaceAll(" ", "");
        String idCardName = nameInput.getText().toString();
        String idCardNo = idNumberInput.getText().toString().replaceAll(" ", "");
        String idCardAddr = addressInput.getText().toString();
        String remark = noteInput.getText().toString().trim();
        long time = System.currentTimeMillis();
        String os = info.generateToken(time);
        // adaptPerm combines whether the fields were typed and which reader filled them. When
        // idModeConfig is null, mode stays null.
        String mode = null;
        if (idModeConfig != null) {
            mode = idModeConfig.adaptPerm(hasInput, currIdCardMode);
        }

        // Device serial and address are sent only for modes "1" and "5"; any other mode blanks
        // them in both the upload and the model.
        if (!TextUtils.equals(mode, "1") && !TextUtils.equals(mode, "5")) {
            devSn = "";
            devMac = "";
        }
        cardData.setPhoneNo(phoneNo);
        cardData.setCardNo(cardNo);
        cardData.setIdCardName(idCardName);
        cardData.setIdCardNo(idCardNo);
        cardData.setIdCardAddr(idCardAddr);
        cardData.setDevSN(devSn);
        cardData.setDevMac(devMac);
        cardData.setHasInput(hasInput);
        cardData.setCurrIdCardMode(currIdCardMode);
        cardData.setCurrPosPhotoMode(currPosPhotoMode);
        cardData.setCurrPosHandPhotoMode(currPosHandPhotoMode);
        cardData.setCurrNegPhotoMode(currNegPhotoMode);
        cardData.setDeadLine(deadLine);
        // The model stores deadLine as read, but the task below always gets a non-null value.
        if (deadLine == null) {
            deadLine = "";
        }
        // Arguments are positional, and the order differs from the field order. The avatar is
        // portraitBitmap, the mode is passed as text, and the hand-held bitmap comes last.
        new UploadProfileTask(cardNo, phoneNo, idCardName, idType, idCardNo, idCardAddr, positivePhotoBitmap, negativePhotoBitmap, portraitBitmap, os, String.valueOf(mode), devSn, devMac, String.valueOf(time), remark, deadLine, positiveHandPhotoBitmap).execute();
    }

    /**
     * Checks the front photo after the camera returns. The preset file is used when it exists.
     * Otherwise the path comes from the result intent's URI through getFilePathFromUri. Any gap
     * clears the slot and returns false, so the caller never decodes a missing file.
     */
    private boolean ensurePositivePhoto(Intent data) {
        if (positivePhotoFile == null) {
            handleMissingPositivePhoto();
            return false;
        }

        if (!positivePhotoFile.exists()) {
            if (data == null) {
                handleMissingPositivePhoto();
                return false;
            }
            Uri uri = data.getData();
            if (uri == null) {
                handleMissingPositivePhoto();
                return false;
            }
            String path = getFilePathFromUri(appContext, uri);
            if (TextUtils.isEmpty(path)) {
                handleMissingPositivePhoto();
                return false;
            }
            positivePhotoFile = new File(path);
            if (!positivePhotoFile.exists()) {
                handleMissingPositivePhoto();
                return false;
            }
        }
        return true;
    }

    /**
     * Clear states when the expected positive-face photo is missing.
     */
    private void handleMissingPositivePhoto() {
        // Clears the slot, shows the placeholder that matches the current document type and
        // rechecks submit before asking the user to retake the photo.
        positivePhotoFile = null;
        positivePhotoTaken = false;
        if (TextUtils.equals(idType, "1")) {
            idCardImg.setImageResource(R.drawable.pic_card_new_f);
        } else if (TextUtils.equals(idType, "3")) {
            idCardImg.setImageResource(R.drawable.pic_passport_f);
        } else if (TextUtils.equals(idType, "2")) {
            idCardImg.setImageResource(R.drawable.pic_officers_f);
        }
        currPosPhotoMode = "";
        if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
            positivePhotoBitmap.recycle();
            positivePhotoBitmap = null;
        }
        updateSubmitButton();
        SuperToastFactory.makeText(appContext, "无法找到指定的照片，请重新拍照！", SuperToast.ToastStyle.ERROR, 5000).show();
    }

    /**
     * Same checks as ensurePositivePhoto, applied to the hand-held photo file.
     */
    private boolean ensurePositiveHandPhoto(Intent data) {
        if (positiveHandPhotoFile == null) {
            handleMissingPositiveHandPhoto();
            return false;
        }

        if (!positiveHandPhotoFile.exists()) {
            if (data == null) {
                handleMissingPositiveHandPhoto();
                return false;
            }
            Uri uri = data.getData();
            if (uri == null) {
                handleMissingPositiveHandPhoto();
                return false;
            }
            String path = getFilePathFromUri(appContext, uri);
            if (TextUtils.isEmpty(path)) {
                handleMissingPositiveHandPhoto();
                return false;
            }
            positiveHandPhotoFile = new File(path);
            if (!positiveHandPhotoFile.exists()) {
                handleMissingPositiveHandPhoto();
                return false;
            }
        }
        return true;
    }

    /**
     * Clear states when the expected hand-held photo is missing.
     */
    private void handleMissingPositiveHandPhoto() {
        // Clears the hand-held slot and shows the illustration that matches the current document
        // type.
        positiveHandPhotoFile = null;
        positiveHandPhotoTaken = false;
        if (TextUtils.equals(idType, "1")) {
            photoNet.setImageResource(R.drawable.pic_card_new_t);
        } else if (TextUtils.equals(idType, "3")) {
            photoNet.setImageResource(R.drawable.pic_illustration_passport);
        } else if (TextUtils.equals(idType, "2")) {
            photoNet.setImageResource(R.drawable.pic_illustration_officers);
        }
        currPosHandPhotoMode = "";
        if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
            positiveHandPhotoBitmap.recycle();
            positiveHandPhotoBitmap = null;
        }
        updateSubmitButton();
        SuperToastFactory.makeText(appContext, "无法找到指定的照片，请重新拍！", SuperToast.ToastStyle.ERROR, 5000).show();
    }

    /**
     * Same checks as ensurePositivePhoto, applied to the back photo file.
     */
    private boolean ensureBackPhoto(Intent data) {
        if (negativePhotoFile == null) {
            handleMissingBackPhoto();
            return false;
        }

        if (!negativePhotoFile.exists()) {
            if (data == null) {
                handleMissingBackPhoto();
                return false;
            }
            Uri uri = data.getData();
            if (uri == null) {
                handleMissingBackPhoto();
                return false;
            }
            String path = getFilePathFromUri(appContext, uri);
            if (TextUtils.isEmpty(path)) {
                handleMissingBackPhoto();
                return false;
            }
            negativePhotoFile = new File(path);
            if (!negativePhotoFile.exists()) {
                handleMissingBackPhoto();
                return false;
            }
        }
        return true;
    }

    /**
     * Clear states when the expected negative-side photo is missing.
     */
    private void handleMissingBackPhoto() {
        // Clears the back slot and shows the back placeholder that matches the current document
        // type.
        negativePhotoFile = null;
        backPhotoTaken = false;
        if (TextUtils.equals(idType, "1")) {
            backImg.setImageResource(R.drawable.pic_card_new_s);
        } else if (TextUtils.equals(idType, "3")) {
            backImg.setImageResource(R.drawable.pic_passport_s);
        } else if (TextUtils.equals(idType, "2")) {
            backImg.setImageResource(R.drawable.pic_officers_s);
        }
        currNegPhotoMode = "";
        if (negativePhotoBitmap != null && !negativePhotoBitmap.isRecycled()) {
            negativePhotoBitmap.recycle();
            negativePhotoBitmap = null;
        }
        updateSubmitButton();
        SuperToastFactory.makeText(appContext, "无法找到指定的照片，请重新拍照！", SuperToast.ToastStyle.ERROR, 5000).show();
    }

    /**
     * Builds the camera recognition intent. The passport tab uses type 13 and the other tabs use
     * 2. The three booleans come from permission codes "4", "3" and "2". With no permission set
     * all three are true, which is also the case for the military ID tab.
     */
    private void startCameraRecognition() {
        int type = 2;
        Set<String> perms = null;
        if (TextUtils.equals(idType, "1")) {
            if (idModeConfig != null) {
                perms = idModeConfig.getIdCardPerms();
            }
        } else if (TextUtils.equals(idType, "3")) {
            if (idModeConfig != null) {
                perms = idModeConfig.getPassportPerms();
            }
            type = 13;
        }
        if (perms == null) {
            Intent intent = CameraActivity.newIntent(OpenFormalCardActivity.this, type, DEV_CODE, true,
                    true, true);
            startActivityForResult(intent, ACTION_LAUNCH_CAM);
        } else {
            boolean hasModeFour = false;
            boolean hasModeThree = false;
            boolean hasModeTwo = false;
            // Codes other than "4", "3" and "2" are ignored here, so manual, device and NFC
            // permissions do not affect the camera intent.
            for (String perm : perms) {
                if (TextUtils.equals("4", perm)) {
                    hasModeFour = true;
                } else if (TextUtils.equals("3", perm)) {
                    hasModeThree = true;
                } else if (TextUtils.equals("2", perm)) {
                    hasModeTwo = true;
                }
            }
            Intent intent = CameraActivity.newIntent(OpenFormalCardActivity.this, type, DEV_CODE, hasModeFour, hasModeThree, hasModeTwo);
            startActivityForResult(intent, ACTION_LAUNCH_CAM);
        }
    }

    /**
     * If a view holds focus while the keyboard is active, the keyboard is hidden and the launch
     * waits 400 ms. Otherwise the launch is posted at once. The machine, NFC and barcode launchers
     * follow the same pattern.
     */
    private void scanIdCardByCamera() {
        if (readingIdCard) {
            return;
        }
        if (imManager.isActive()) {
            View view = getWindow().getCurrentFocus();
            if (view == null) {
                uiHandler.post(openCardTask);
            } else {
                imManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                uiHandler.postDelayed(openCardTask, 400L);
            }
        } else {
            uiHandler.post(openCardTask);
        }
    }

    private void scanIdCardByMachine() {
        if (readingIdCard) {
            return;
        }
        if (imManager.isActive()) {
            View view = getWindow().getCurrentFocus();
            if (view == null) {
                uiHandler.post(deviceIdTask);
            } else {
                imManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                uiHandler.postDelayed(deviceIdTask, 400L);
            }
        } else {
            uiHandler.post(deviceIdTask);
        }
    }

    private void scanIdCardByNfc() {
        if (readingIdCard) {
            return;
        }
        if (imManager.isActive()) {
            View view = getWindow().getCurrentFocus();
            if (view == null) {
                uiHandler.post(nfcTask);
            } else {
                imManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                uiHandler.postDelayed(nfcTask, 400L);
            }
        } else {
            uiHandler.post(nfcTask);
        }
    }

    /**
     * Unlike the reader launchers, the barcode scan has no readingIdCard guard.
     */
    private void scanQrCode() {
        if (imManager.isActive()) {
            View view = getWindow().getCurrentFocus();
            if (view == null) {
                uiHandler.post(scanCodeTask);
            } else {
                imManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                uiHandler.postDelayed(scanCodeTask, 400L);
            }
        } else {
            uiHandler.post(scanCodeTask);
        }
    }

    /**
     * Resolves a URI to a file path. A URI with no scheme or a file URI gives its path. A content
     * URI is queried for the "_data" column. Any other scheme, an empty cursor or a missing column
     * returns null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String filePath = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null)
                filePath = uri.getPath();
            else if ("file".equals(scheme)) {
                filePath = uri.getPath();
            } else if ("content".equals(scheme)) {
                String[] filePathColumn = {"_data"};
                Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex > -1) {
                            filePath = cursor.getString(columnIndex);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return filePath;
    }

    /**
     * Prepares a camera capture for one slot. It makes the DCIM/Camera folder and names the file
     * "img_" plus the date and time to the second. It clears the slot's flag and bitmap and shows
     * its placeholder. The file is passed as the capture output so the result can be read from it.
     */
    private void launchPhotoCapture(int type) {
        File dcimFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
        dcimFile.mkdirs();

        long dateTaken = System.currentTimeMillis();
        Date theDate = new Date(dateTaken);
        SimpleDateFormat sdf = new SimpleDateFormat("'img'_yyyyMMdd_HHmmss", Locale.getDefault());
        String filename = sdf.format(theDate) + ".jpg";

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
        int requestCode;

        if (type == ID_IMG_POSITIVE_FLAG) {
            positivePhotoTaken = false;
            if (TextUtils.equals(idType, "1")) {
                idCardImg.setImageResource(R.drawable.pic_card_new_f);
            } else if (TextUtils.equals(idType, "3")) {
                idCardImg.setImageResource(R.drawable.pic_passport_f);
            } else if (TextUtils.equals(idType, "2")) {
                idCardImg.setImageResource(R.drawable.pic_officers_f);
            }
            if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
                positivePhotoBitmap.recycle();
                positivePhotoBitmap = null;
            }
            positivePhotoFile = new File(dcimFile, filename);
            intent.putExtra("output", Uri.fromFile(positivePhotoFile));
            requestCode = CAMERA_REQUEST_POSITIVE;
        } else if (type == ID_IMG_POSITIVE_HAND_FLAG) {
            positiveHandPhotoTaken = false;
            if (TextUtils.equals(idType, "1")) {
                photoNet.setImageResource(R.drawable.pic_card_new_t);
            } else if (TextUtils.equals(idType, "3")) {
                photoNet.setImageResource(R.drawable.pic_illustration_passport);
            } else if (TextUtils.equals(idType, "2")) {
                photoNet.setImageResource(R.drawable.pic_illustration_officers);
            }
            if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
                positiveHandPhotoBitmap.recycle();
                positiveHandPhotoBitmap = null;
            }
            positiveHandPhotoFile = new File(dcimFile, filename);
            intent.putExtra("output", Uri.fromFile(positiveHandPhotoFile));
            requestCode = CAMERA_REQUEST_POSITIVE_HAND;
        } else {
            backPhotoTaken = false;
            if (TextUtils.equals(idType, "1")) {
                backImg.setImageResource(R.drawable.pic_card_new_s);
            } else if (TextUtils.equals(idType, "3")) {
                backImg.setImageResource(R.drawable.pic_passport_s);
            } else if (TextUtils.equals(idType, "2")) {
                backImg.setImageResource(R.drawable.pic_officers_s);
            }
            if (negativePhotoBitmap != null && !negativePhotoBitmap.isRecycled()) {
                negativePhotoBitmap.recycle();
                negativePhotoBitmap = null;
            }
            negativePhotoFile = new File(dcimFile, filename);
            intent.putExtra("output", Uri.fromFile(negativePhotoFile));
            requestCode = CAMERA_REQUEST_NEGATIVE;
        }
        try {
            // Without a camera app the launch throws ActivityNotFoundException, which is turned
            // into an error toast and leaves the slot cleared.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            SuperToastFactory.makeText(appContext, "手机上没有可使用的图片，请重新选择！", SuperToast.ToastStyle.ERROR, 5000).show();
        }

    }

    /**
     * Lets the user pick the album or the camera for one slot. The album sets the slot's mode to
     * "1" and opens a single-image picker. The camera sets it to "0" and captures into a new DCIM
     * file, as launchPhotoCapture does.
     */
    private void showPhotoSourceDialog(final int type) {
        final Dialog dialog = new Dialog(OpenFormalCardActivity.this, R.style.DisableDialogBorder);
        LayoutInflater inflater = LayoutInflater.from(appContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = inflater.inflate(R.layout.pocketoffice_camera_dailog, null);
        View checkAlbum = dialogView.findViewById(R.id.tv_info_image);
        checkAlbum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (type == ID_IMG_POSITIVE_FLAG) {
                    currPosPhotoMode = "1";
                    Intent intent = ImagePickerActivity.createIntent(OpenFormalCardActivity.this, 1, false);
                    startActivityForResult(intent, GALLERY_REQUEST_POSITIVE);

                } else if (type == ID_IMG_POSITIVE_HAND_FLAG) {
                    currPosHandPhotoMode = "1";
                    Intent intent = ImagePickerActivity.createIntent(OpenFormalCardActivity.this, 1, false);
                    startActivityForResult(intent, GALLERY_REQUEST_POSITIVE_HAND);
                } else {
                    currNegPhotoMode = "1";
                    Intent intent = ImagePickerActivity.createIntent(OpenFormalCardActivity.this, 1, false);
                    startActivityForResult(intent, GALLERY_REQUEST_NEGATIVE);
                }

                // The dialog is dismissed after the launch, and a dismiss that throws
                // IllegalArgumentException is only logged.
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ie) {
                    ie.printStackTrace();
                }
            }
        });
        View camera = dialogView.findViewById(R.id.tv_info_camera);
        camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                File dcimFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                dcimFile.mkdirs();// 这里创建目录

                long dateTaken = System.currentTimeMillis();
                Date theDate = new Date(dateTaken);
                SimpleDateFormat sdf = new SimpleDateFormat("'img'_yyyyMMdd_HHmmss", Locale.getDefault());
                String filename = sdf.format(theDate) + ".jpg";

                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
                int requestCode;

                if (type == ID_IMG_POSITIVE_FLAG) {
                    currPosPhotoMode = "0";
                    positivePhotoTaken = false;
                    if (TextUtils.equals(idType, "1")) {
                        idCardImg.setImageResource(R.drawable.pic_card_new_f);
                    } else if (TextUtils.equals(idType, "3")) {
                        idCardImg.setImageResource(R.drawable.pic_passport_f);
                    } else if (TextUtils.equals(idType, "2")) {
                        idCardImg.setImageResource(R.drawable.pic_officers_f);
                    }
                    if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
                        positivePhotoBitmap.recycle();
                        positivePhotoBitmap = null;
                    }
                    positivePhotoFile = new File(dcimFile, filename);
                    intent.putExtra("output", Uri.fromFile(positivePhotoFile));
                    requestCode = CAMERA_REQUEST_POSITIVE;
                } else if (type == ID_IMG_POSITIVE_HAND_FLAG) {
                    currPosHandPhotoMode = "0";
                    positiveHandPhotoTaken = false;
                    if (TextUtils.equals(idType, "1")) {
                        photoNet.setImageResource(R.drawable.pic_card_new_t);
                    } else if (TextUtils.equals(idType, "3")) {
                        photoNet.setImageResource(R.drawable.pic_illustration_passport);
                    } else if (TextUtils.equals(idType, "2")) {
                        photoNet.setImageResource(R.drawable.pic_illustration_officers);
                    }
                    if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
                        positiveHandPhotoBitmap.recycle();
                        positiveHandPhotoBitmap = null;
                    }
                    positiveHandPhotoFile = new File(dcimFile, filename);
                    intent.putExtra("output", Uri.fromFile(positiveHandPhotoFile));
                    requestCode = CAMERA_REQUEST_POSITIVE_HAND;
                } else {
                    currNegPhotoMode = "0";
                    backPhotoTaken = false;
                    if (TextUtils.equals(idType, "1")) {
                        backImg.setImageResource(R.drawable.pic_card_new_s);
                    } else if (TextUtils.equals(idType, "3")) {
                        backImg.setImageResource(R.drawable.pic_passport_s);
                    } else if (TextUtils.equals(idType, "2")) {
                        backImg.setImageResource(R.drawable.pic_officers_s);
                    }
                    if (negativePhotoBitmap != null && !negativePhotoBitmap.isRecycled()) {
                        negativePhotoBitmap.recycle();
                        negativePhotoBitmap = null;
                    }
                    negativePhotoFile = new File(dcimFile, filename);
                    intent.putExtra("output", Uri.fromFile(negativePhotoFile));
                    requestCode = CAMERA_REQUEST_NEGATIVE;
                }
                try {
                    startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    SuperToastFactory.makeText(appContext,
                            "手机上没有可使用的图片，请重新选择！", SuperToast.ToastStyle.ERROR, 5000).show();
                }
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ie) {
                    ie.printStackTrace();
                }
            }
        });
        dialog.setContentView(dialogView);

        try {
            dialog.show();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

            // The chooser takes three fifths of the screen width; for 1080 pixels that is 1080 / 5
            // * 3 = 648.
            lp.width = DisplayUtils.screenWidth / 5 * 3;

            dialog.getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the timer dialog once, wiring its views and its retry and done buttons. Later calls
     * only update the text and restart the timer. Nothing happens while the dialog is already
     * showing. time is in milliseconds and reaches the timer as seconds.
     */
    private void showTimerDialog(String content, String order, final int time) {

        if (timerDialog == null || !timerDialog.isShowing()) {
            View mView = LayoutInflater.from(this).inflate(R.layout.dialog_timer, null);

            if (timerDialog == null) {
                timerDialog = new Dialog(this, R.style.DisableDialogBorder);
                timerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                timerDialog.setCancelable(false);
                timerDialog.setCanceledOnTouchOutside(false);

                statusText = (TextView) mView.findViewById(R.id.tv_name);
                orderText = (TextView) mView.findViewById(R.id.tv_order);
                timerCloseButton = (Button) mView.findViewById(R.id.btn_close);
                timerCloseButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Retry starts a new five-minute timeout, shows the waiting state,
                        // disables itself and runs a query with requeryFlag set, so a pending
                        // answer restarts the timer.
                        try {
                            delayHandler.postDelayed(queryTimeoutTask, QUERY_TIMEOUT_DELAY_MS);

                            statusText.setText("资料已上传，等待审核中");
                            statusText.setTextColor(getResources().getColor(R.color.black));
                            timerCloseButton.setTextColor(getResources().getColor(R.color.default_text_color));
                            timerCloseButton.setEnabled(false);
                            requeryFlag = true;
                            queryAuditingOrder();
                        } catch (IllegalArgumentException ie) {
                            ie.printStackTrace();
                        }
                    }
                });
                mView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Done stops the timer and closes the screen; the pending order stays on
                        // the server and in the saved model.
                        try {
                            timerView.stop();
                            timerDialog.dismiss();
                            finish();
                        } catch (IllegalArgumentException ie) {
                            ie.printStackTrace();
                        }
                    }
                });
                timerView = (TimerView) mView.findViewById(R.id.t_timer);
                timerDialog.setContentView(mView);
                timerDialog.setCanceledOnTouchOutside(false);
            }

            statusText.setText(content);
            orderText.setText(order);
            timerView.setLess(time / 1000);
            timerView.stop();
            timerView.start();
            timerDialog.show();
        }
    }

    /**
     * Compresses at quality 100 to measure the size in KB. Images of 200 KB or more are scaled by
     * 1 / sqrt(size / 200) on each side and then encoded at quality 80. For example, 800 KB gives
     * a rate of 4, so both sides halve and the pixel count drops to a quarter. Any exception
     * yields "".
     */
    public synchronized String bitmapToBase64(Bitmap bitmap) {
        String result;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            int size = out.toByteArray().length / 1024;
            // Shrink images larger than about 200 KB before the final compression
            if (size >= 200) {
                double rate = (double) size / (double) 200;
                bitmap = scaleBitmap(bitmap, bitmap.getWidth() / Math.sqrt(rate),
                        bitmap.getHeight() / Math.sqrt(rate));
            }
            out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            byte[] bitmapBytes = out.toByteArray();
            result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            if (result == null) {
                result = "";
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Width and height are scaled by separate factors. createBitmap applies the matrix to the
     * whole source with filtering and returns a new bitmap, leaving the original untouched.
     */
    private Bitmap scaleBitmap(Bitmap origin, double targetWidth, double targetHeight) {
        float width = origin.getWidth();
        float height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) targetWidth / width, (float) targetHeight / height);
        Bitmap newBitmap = Bitmap.createBitmap(origin, 0, 0, (int) width, (int) height, matrix, true);

        return newBitmap;
    }

    /**
     * Reads only the image bounds first, then decodes with a sample size of the height divided by
     * 450, rounded down. For example, a 3000-pixel height gives 6. Heights under 450 give 0, which
     * becomes 1, so small images decode at full size.
     */
    private void loadPhotoBitmap(int type, String path) {
        BitmapFactory.Options bfo = new BitmapFactory.Options();

        bfo.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, bfo);

        bfo.inJustDecodeBounds = false;

        int base = (int) (bfo.outHeight / 450.0F);

        bfo.inSampleSize = base <= 0 ? 1 : base;
        Bitmap photo = BitmapFactory.decodeFile(path, bfo);

        // Each slot recycles its previous bitmap before taking the new one and sets its taken
        // flag. The portrait slot updates no view.
        if (type == ID_IMG_POSITIVE_FLAG) {
            if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
                positivePhotoBitmap.recycle();
                positivePhotoBitmap = null;
            }
            positivePhotoBitmap = photo;
            idCardImg.setImageBitmap(photo);
            positivePhotoTaken = true;
        } else if (type == ID_IMG_POSITIVE_HAND_FLAG) {
            if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
                positiveHandPhotoBitmap.recycle();
                positiveHandPhotoBitmap = null;
            }
            positiveHandPhotoBitmap = photo;
            photoNet.setImageBitmap(photo);
            positiveHandPhotoTaken = true;
        } else if (type == ID_IMG_BACK_FLAG) {
            if (negativePhotoBitmap != null && !negativePhotoBitmap.isRecycled()) {
                negativePhotoBitmap.recycle();
                negativePhotoBitmap = null;
            }
            negativePhotoBitmap = photo;
            backImg.setImageBitmap(photo);
            backPhotoTaken = true;
        } else if (type == USER_AVATAR_FLAG) {
            if (portraitBitmap != null && !portraitBitmap.isRecycled()) {
                portraitBitmap.recycle();
                portraitBitmap = null;
            }
            portraitBitmap = photo;
        }
        // A loaded photo always counts as input, so reset is enabled here without checking the
        // text fields.
        updateSubmitButton();
        resetButton.setEnabled(true);
        resetButton.setTextColor(0xffffffff);
    }

    /**
     * Saves the three server permission lists for the document types when a store exists. It then
     * re-applies the tab UI, which also clears the identity text fields.
     */
    private void applyServerModes(ArrayList<String> modeList, ArrayList<String> passportModes, ArrayList<String> militaryIdModes) {
        if (idModeConfig != null) {
            idModeConfig.saveIdCardPerms(modeList);
            idModeConfig.savePassportPerms(passportModes);
            idModeConfig.saveMilitaryIdPerms(militaryIdModes);
        }
        updateIdTypeUi();
    }

    /**
     * Reapply ID type tab UI based on stored permissions.
     */
    private void updateIdTypeUi() {
        // A null permission set and an empty one differ. Null shows the tab with default methods,
        // while an empty set hides it. If the hidden tab is the current one, idType becomes "1"
        // and the method runs again. That second run cannot recurse, because the ID card tab is
        // never hidden.
        if (idModeConfig != null && idModeConfig.getPassportPerms() != null && idModeConfig.getPassportPerms().isEmpty()) {
            passportTypeView.setVisibility(View.GONE);
            if (TextUtils.equals(idType, "3")) {
                idType = "1";
                updateIdTypeUi();
                return;
            }
        } else {
            passportTypeView.setVisibility(View.VISIBLE);
        }
        if (idModeConfig != null && idModeConfig.getMilitaryIdPerms() != null && idModeConfig.getMilitaryIdPerms().isEmpty()) {
            militaryIdTypeView.setVisibility(View.GONE);
            if (TextUtils.equals(idType, "2")) {
                idType = "1";
                updateIdTypeUi();
                return;
            }
        } else {
            militaryIdTypeView.setVisibility(View.VISIBLE);
        }

        // Any type change drops the identity text and reader mode, because data read for one
        // document type does not fit another.
        hasInput = false;
        currIdCardMode = "";

        nameInput.setText("");
        idNumberInput.setText("");
        addressInput.setText("");

        Set<String> perms = null;
        if (TextUtils.equals(idType, "1")) {

            if (idModeConfig != null) {
                perms = idModeConfig.getIdCardPerms();
            }
            // With no stored ID card permissions every method is shown and typing is allowed. The
            // NFC option is enabled only on devices that have an NFC adapter.
            if (perms == null) {
                setIdentityFieldsFocusable(true);
                machineScanLayout.setVisibility(View.VISIBLE);
                cameraScanLayout.setVisibility(View.VISIBLE);
                nfcScanLayout.setVisibility(View.VISIBLE);
                if (nfcAdapter != null) {
                    nfcScanLayout.setEnabled(true);
                } else {
                    nfcScanLayout.setEnabled(false);
                }
            } else {
                applyIdModes(perms);
            }
            licenseNameView.setText("姓名");
            licenseNumberView.setText("身份证号");
            licenseAddressView.setText("证件地址");

            nameInput.setHint("请保持与证件姓名一致");
            idNumberInput.setHint("请输入18位证件号码");
            addressInput.setHint("请输入证件上的住址");
            // Only the ID card number is grouped 6-4-4-4; passport and military ID numbers are
            // left as typed.
            idCardNumWatcher.setAutoFormat(true);
            // Placeholders are drawn only for empty slots, so photos already taken survive a tab
            // change.
            if (positivePhotoBitmap == null) {
                idCardImg.setImageResource(R.drawable.pic_card_new_f);
            }
            if (positiveHandPhotoBitmap == null) {
                photoNet.setImageResource(R.drawable.pic_card_new_t);
            }
            if (negativePhotoBitmap == null) {
                backImg.setImageResource(R.drawable.pic_card_new_s);
            }
        } else if (TextUtils.equals(idType, "3")) {
            if (idModeConfig != null) {
                perms = idModeConfig.getPassportPerms();
            }
            // With no passport permissions, typing and camera recognition are allowed and the
            // device and NFC options are hidden.
            if (perms == null) {
                setIdentityFieldsFocusable(true);
                machineScanLayout.setVisibility(View.GONE);
                cameraScanLayout.setVisibility(View.VISIBLE);
                nfcScanLayout.setVisibility(View.GONE);
            } else {
                applyIdModes(perms);
            }
            licenseNameView.setText("姓名");
            licenseNumberView.setText("护照号码");
            licenseAddressView.setText("签发地点");

            nameInput.setHint("请保持与证件姓名一致");
            idNumberInput.setHint("请输入护照号码");
            addressInput.setHint("请输入证件上的签发地点");
            idCardNumWatcher.setAutoFormat(false);
            if (positivePhotoBitmap == null) {
                idCardImg.setImageResource(R.drawable.pic_passport_f);
            }
            if (positiveHandPhotoBitmap == null) {
                photoNet.setImageResource(R.drawable.pic_illustration_passport);
            }
            if (negativePhotoBitmap == null) {
                backImg.setImageResource(R.drawable.pic_passport_s);
            }
        } else if (TextUtils.equals(idType, "2")) {
            if (idModeConfig != null) {
                perms = idModeConfig.getMilitaryIdPerms();
            }
            // With no military ID permissions, only typing is allowed; all three scan options are
            // hidden.
            if (perms == null) {
                setIdentityFieldsFocusable(true);
                machineScanLayout.setVisibility(View.GONE);
                cameraScanLayout.setVisibility(View.GONE);
                nfcScanLayout.setVisibility(View.GONE);
            } else {
                applyIdModes(perms);
            }

            licenseNameView.setText("姓名");
            licenseNumberView.setText("军官证号");
            licenseAddressView.setText("发证机关");

            nameInput.setHint("请保持与证件姓名一致");
            idNumberInput.setHint("请输入军官证编号");
            addressInput.setHint("请输入证件上的发证机关");
            idCardNumWatcher.setAutoFormat(false);
            if (positivePhotoBitmap == null) {
                idCardImg.setImageResource(R.drawable.pic_officers_f);
            }
            if (positiveHandPhotoBitmap == null) {
                photoNet.setImageResource(R.drawable.pic_illustration_officers);
            }
            if (negativePhotoBitmap == null) {
                backImg.setImageResource(R.drawable.pic_officers_s);
            }
        }
    }


    /**
     * Maps permission codes to input methods: "0" allows typing, "1" the device reader, "2", "3"
     * or "4" camera recognition, and "9" NFC. Empty and unknown codes are skipped. Each method is
     * shown only if its code is present.
     */
    private void applyIdModes(Set<String> perms) {
        if (perms != null) {
            boolean scanByNfc = false;
            boolean scanByDevice = false;
            boolean scanByCamera = false;
            boolean inputByManual = false;
            for (String perm : perms) {
                if (!TextUtils.isEmpty(perm)) {
                    if (TextUtils.equals("0", perm)) {
                        inputByManual = true;
                    } else if (TextUtils.equals("1", perm)) {
                        scanByDevice = true;
                    } else if (TextUtils.equals("3", perm) || TextUtils.equals("2", perm) || TextUtils.equals("4", perm)) {
                        scanByCamera = true;
                    } else if (TextUtils.equals("9", perm)) {
                        scanByNfc = true;
                    }
                }
            }

            if (inputByManual) {
                setIdentityFieldsFocusable(true);
            } else {
                setIdentityFieldsFocusable(false);
            }
            if (scanByCamera) {
                cameraScanLayout.setVisibility(View.VISIBLE);
            } else {
                cameraScanLayout.setVisibility(View.GONE);
            }

            if (scanByDevice) {
                machineScanLayout.setVisibility(View.VISIBLE);
            } else {
                machineScanLayout.setVisibility(View.GONE);
            }

            if (scanByNfc) {
                nfcScanLayout.setVisibility(View.VISIBLE);
                if (nfcAdapter != null) {
                    nfcScanLayout.setEnabled(true);
                } else {
                    nfcScanLayout.setEnabled(false);
                }
            } else {
                nfcScanLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An empty value leaves the stored photo permission as it was.
     */
    private void applyPhotoMode(String photoMode) {
        if (!TextUtils.isEmpty(photoMode) && idModeConfig != null) {
            idModeConfig.savePhotoPerm(photoMode);
        }
    }

    /**
     * Stores the comma-style flags that updateSubmitButton later reads by index.
     */
    private void applyPicsNeededMode(String picsNeededMode) {
        if (!TextUtils.isEmpty(picsNeededMode) && idModeConfig != null) {
            // 保存服务端是否要求照片权限标志
            idModeConfig.savePicsNeededPerms(picsNeededMode);
        }
    }

    /**
     * "[0-9]*" also matches an empty string, which is why the barcode check tests isEmpty first.
     */
    private boolean isNumeric(String str) {
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }

    /**
     * Tries to bind the recognition service on each resume; after the first bind, serviceBound
     * makes later calls do nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindAuthService();
    }

    /**
     * Routes every click this activity registered. The clear icons empty one field, the scan and
     * check buttons start their flows, and the photo images start capture. Reset and commit each
     * ask for confirmation first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_open_card_card_num_clear:
                cardNumInput.setText("");
                break;
            case R.id.iv_open_card_phone_num_clear:
                phoneInput.setText("");
                break;
            case R.id.iv_open_card_scan_code:
                scanQrCode();
                break;
            case R.id.btn_check_sim_info_no_effect:
                checkSimInfo();
                break;
            case R.id.ll_open_card_scan_id_card_by_machine:
                scanIdCardByMachine();
                break;
            case R.id.ll_open_card_scan_id_card_by_camera:
                scanIdCardByCamera();
                break;
            case R.id.ll_open_card_scan_id_card_by_nfc:
                // isEnabled is called directly on nfcAdapter. The option is clickable only when
                // updateIdTypeUi or applyIdModes enabled it, which happens only when an adapter
                // exists.
                if (nfcAdapter.isEnabled()) {
                    scanIdCardByNfc();
                } else {
                    Toast.makeText(appContext, "NFC功能未启用，请在系统设置中先启用NFC功能！", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_identity_card_name_clear:
                nameInput.setText("");
                break;
            case R.id.iv_identity_card_num_clear:
                idNumberInput.setText("");
                break;
            case R.id.iv_identity_card_addr_clear:
                addressInput.setText("");
                break;
            case R.id.iv_identity_card_img_positive:
                // Any photo mode other than "1" opens the camera directly, otherwise the source chooser is shown
                if (idModeConfig != null && idModeConfig.getPhotoPerm() != null && !TextUtils.equals(idModeConfig.getPhotoPerm(), "1")) {
                    // A direct capture is always a camera shot, so the mode is recorded as "0"
                    // before launching.
                    currPosPhotoMode = "0";
                    launchPhotoCapture(ID_IMG_POSITIVE_FLAG);
                } else {
                    showPhotoSourceDialog(ID_IMG_POSITIVE_FLAG);
                }
                break;
            case R.id.iv_identity_card_img_back:
                if (idModeConfig != null && idModeConfig.getPhotoPerm() != null && !TextUtils.equals(idModeConfig.getPhotoPerm(), "1")) {
                    currNegPhotoMode = "0";
                    launchPhotoCapture(ID_IMG_BACK_FLAG);
                } else {
                    showPhotoSourceDialog(ID_IMG_BACK_FLAG);
                }
                break;
            case R.id.iv_identity_card_img_positive_hand:
                if (idModeConfig != null && idModeConfig.getPhotoPerm() != null && !TextUtils.equals(idModeConfig.getPhotoPerm(), "1")) {
                    currPosHandPhotoMode = "0";
                    launchPhotoCapture(ID_IMG_POSITIVE_HAND_FLAG);
                } else {
                    showPhotoSourceDialog(ID_IMG_POSITIVE_HAND_FLAG);
                }
                break;
            // Reset clears everything only after the user confirms.
            case R.id.btn_open_card_reset:
                final Dialog dlg = DialogUtils.createCommonDialog(this,
                        "提示", "您确定要清除所有填写信息？", "我要清除", "我再想想", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                resetForm();

                            }
                        }, null);
                dlg.setCanceledOnTouchOutside(false);
                try {
                    dlg.show();
                    WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
                    lp.width = DisplayUtils.screenWidth / 5 * 4;
                    dlg.getWindow().setAttributes(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Submission starts only after the user confirms. The button itself is enabled only
            // when updateSubmitButton finds the form complete.
            case R.id.btn_open_card_commit:
                final Dialog dialog = DialogUtils.createCommonDialog(this,
                        "提示", "是否提交开卡申请？", "我要提交", "我再想想", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                submitOpenCard();

                            }
                        }, null);
                dialog.setCanceledOnTouchOutside(false);
                try {
                    dialog.show();
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = DisplayUtils.screenWidth / 5 * 4;
                    dialog.getWindow().setAttributes(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;

        }

    }

    /**
     * Handles results from every launcher. readingIdCard is cleared first, whatever the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        readingIdCard = false;
        switch (requestCode) {
            case ACTION_SCAN_BAR:// 一维码返回
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String res = bundle.getString("result");
                        if (res != null) {
                            // Accepts only a 19-digit numeric code and keeps its last four digits,
                            // indexes 15 to 18. For example, a code ending in "4321" puts "4321"
                            // in the card field. Anything else shows a warning toast.
                            if (!res.isEmpty() && isNumeric(res) && res.length() == 19) {
                                cardNumInput.setText(res.substring(15));
                                cardNumInput.setSelection(cardNumInput.length());
                                cardNumInput.requestFocusFromTouch();
                            } else {
                                SuperToastFactory.makeText(appContext, "请扫描正确的一维码！", SuperToast.ToastStyle.WARNING, 5000).show();
                            }
                        }
                    }
                }
                break;
            case CAMERA_REQUEST_POSITIVE:// 正面相机拍照；
                // The photo path is recorded in the model only after a successful load, so the
                // cache never points at a missing capture.
                if (ensurePositivePhoto(data)) {
                    loadPhotoBitmap(ID_IMG_POSITIVE_FLAG, positivePhotoFile.getAbsolutePath());
                    cardData.setPosPhotoPath(positivePhotoFile.getAbsolutePath());
                }
                break;
            case CAMERA_REQUEST_NEGATIVE:// 背面相机拍照；
                if (ensureBackPhoto(data)) {
                    loadPhotoBitmap(ID_IMG_BACK_FLAG, negativePhotoFile.getAbsolutePath());
                    cardData.setNegPhotoPath(negativePhotoFile.getAbsolutePath());
                }
                break;
            case GALLERY_REQUEST_POSITIVE:// 正面相册选取照片后的处理；
                if (data != null) {
                    // The picker returns an ArrayList of paths, and only the first entry is used.
                    Serializable serial = data.getSerializableExtra("data");
                    if (serial != null && serial instanceof ArrayList) {
                        String path = (String) ((ArrayList) serial).get(0);
                        positivePhotoFile = new File(path);
                        loadPhotoBitmap(ID_IMG_POSITIVE_FLAG, positivePhotoFile.getAbsolutePath());
                        cardData.setPosPhotoPath(positivePhotoFile.getAbsolutePath());

                    }
                }
                break;
            case GALLERY_REQUEST_NEGATIVE:// 背面相册选取照片后的处理；
                if (data != null) {
                    Serializable serial = data.getSerializableExtra("data");
                    if (serial != null && serial instanceof ArrayList) {
                        String path = (String) ((ArrayList) serial).get(0);
                        negativePhotoFile = new File(path);
                        loadPhotoBitmap(ID_IMG_BACK_FLAG, negativePhotoFile.getAbsolutePath());
                        cardData.setNegPhotoPath(negativePhotoFile.getAbsolutePath());
                    }
                }
                break;
            case ACTION_LAUNCH_CAM:
                if (data != null) {

                    // On success the recognition screen returns parallel arrays of field names and
                    // values. Keys are matched by substring: the name, address and citizen ID
                    // number for the ID card tab, and the native name, place of issue and passport
                    // number for the passport tab. The military ID tab matches nothing.
                    boolean success = data.getBooleanExtra("Success", false);

                    if (success) {
                        String[] keyList = (String[]) data.getSerializableExtra("GetFieldName");

                        String[] valueList = (String[]) data.getSerializableExtra("GetRecogResult");

                        if (keyList != null) {
                            int length = keyList.length;
                            if (TextUtils.equals(idType, "1")) {
                                for (int i = 0; i < length; i++) {
                                    if (keyList[i] != null && valueList[i] != null) {
                                        if (keyList[i].contains("姓名")) {
                                            String value = valueList[i].replace("'|\"", "");
                                            nameInput.setText(value);
                                        } else if (keyList[i].contains("住址")) {
                                            String value = valueList[i].replace("'|\"", "");
                                            addressInput.setText(value);
                                        } else if (keyList[i].contains("公民身份号码")) {
                                            // Formatting is reset before setText so the recognised
                                            // number is grouped from scratch; the passport branch
                                            // turns grouping off instead.
                                            idCardNumWatcher.resetFormatting();
                                            idCardNumWatcher.setAutoFormat(true);
                                            idNumberInput.setText(valueList[i]);
                                        }
                                    }
                                }
                            } else if (TextUtils.equals(idType, "3")) {
                                for (int i = 0; i < length; i++) {
                                    if (keyList[i] != null && valueList[i] != null) {
                                        if (keyList[i].contains("本国姓名")) {
                                            String value = valueList[i].replace("'|\"", "");
                                            nameInput.setText(value);
                                        } else if (keyList[i].contains("签发地点")) {
                                            String value = valueList[i].replace("'|\"", "");
                                            addressInput.setText(value);
                                        } else if (keyList[i].contains("护照号码")) {
                                            idCardNumWatcher.resetFormatting();
                                            idCardNumWatcher.setAutoFormat(false);
                                            idNumberInput.setText(valueList[i]);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        String error = data.getStringExtra("Exception");
                        if (error != null) {
                            SuperToastFactory.makeText(appContext, error, SuperToast.ToastStyle.ERROR, 5000).show();
                        }
                    }
                    // The result counts as complete only when all three fields are non-empty. The
                    // user is then asked to verify them, and tapping confirm puts the cursor at
                    // the end of the name.
                    if (nameInput.length() > 0 && addressInput.length() > 0 && idNumberInput.length() > 0) {
                        Dialog dialog = DialogUtils.createStatusDialog(OpenFormalCardActivity.this, 3,
                                "请核实您的身份证相关信息是否正确，如果有误，请修改，然后再提交！", "确定",
                                null, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        nameInput.requestFocusFromTouch();
                                        nameInput.requestFocus();
                                        nameInput.setSelection(nameInput.length());
                                    }
                                }, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(lp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The From extra defaults to -1, which is INPUT_DECREASE_FLAG. Without it
                        // hasInput stays true from the setText calls above and no mode is
                        // recorded.
                        int flag = data.getIntExtra("From", -1);
                        inputChangeListener.onInputChanged(flag);
                        updateSubmitButton();
                    } else {
                        Dialog dialog = DialogUtils.createStatusDialog(OpenFormalCardActivity.this, 1,
                                "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定",
                                null, null, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(lp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateSubmitButton();
                    }
                    resetButton.setEnabled(true);
                    resetButton.setTextColor(0xffffffff);
                }
                break;
            // The device reader returns the ID, name, address, portrait path, expiry value and
            // device name and address. If the ID, name or address is missing, the fields are
            // cleared and an error toast is shown.
            case ACTION_DEVICE_READER:
                if (data != null) {
                    String cardNo = data.getStringExtra("id");
                    String tToo = data.getStringExtra("name").replace("'|\"", "");
                    String address = data.getStringExtra("addrs").replace("'|\"", "");
                    String amSc = data.getStringExtra("avatar");
                    deadLine = data.getStringExtra("deadLine");
                    devSn = data.getStringExtra("devName");
                    devMac = data.getStringExtra("devAddr");
                    if (TextUtils.isEmpty(cardNo) || TextUtils.isEmpty(tToo) || TextUtils.isEmpty(address)) {
                        nameInput.setText("");
                        addressInput.setText("");
                        idCardNumWatcher.resetFormatting();
                        idNumberInput.setText("");
                        SuperToastFactory.makeText(appContext, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", SuperToast.ToastStyle.ERROR, 5000).show();
                    } else {
                        nameInput.setText(tToo);
                        addressInput.setText(address);
                        idCardNumWatcher.resetFormatting();
                        idNumberInput.setText(cardNo);
                        // The portrait path is loaded and recorded only when the file exists;
                        // otherwise no avatar is uploaded.
                        portraitFile = new File(amSc);
                        if (portraitFile.exists()) {
                            loadPhotoBitmap(USER_AVATAR_FLAG, portraitFile.getAbsolutePath());
                            cardData.setAvatarPath(portraitFile.getAbsolutePath());
                        }
                    }
                    if (nameInput.length() > 0 && addressInput.length() > 0 && idNumberInput.length() > 0) {
                        // Flag 1 runs after the setText calls, so hasInput ends false and
                        // currIdCardMode is "1".
                        inputChangeListener.onInputChanged(READ_IDENTITY_FLAG);
                        updateSubmitButton();
                    } else {
                        Dialog dialog = DialogUtils.createStatusDialog(OpenFormalCardActivity.this, 1,
                                "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定",
                                null, null, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(lp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateSubmitButton();
                    }
                    resetButton.setEnabled(true);
                    resetButton.setTextColor(0xffffffff);
                }
                break;
            case ACTION_NFC_READER:
                if (data != null) {
                    // Same extras as the device reader, but device serial and address are blanked
                    // because NFC reading uses no external device.
                    String cardNo = data.getStringExtra("id");
                    String name = data.getStringExtra("name").replace("'|\"", "");
                    String address = data.getStringExtra("addrs").replace("'|\"", "");
                    String amSc = data.getStringExtra("avatar");
                    deadLine = data.getStringExtra("deadLine");
                    devSn = "";
                    devMac = "";
                    if (TextUtils.isEmpty(cardNo) || TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
                        nameInput.setText("");
                        addressInput.setText("");
                        idCardNumWatcher.resetFormatting();
                        idNumberInput.setText("");
                        SuperToastFactory.makeText(appContext, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", SuperToast.ToastStyle.ERROR, 5000).show();
                    } else {
                        nameInput.setText(name);
                        addressInput.setText(address);
                        idCardNumWatcher.resetFormatting();
                        idNumberInput.setText(cardNo);
                        portraitFile = new File(amSc);
                        if (portraitFile.exists()) {
                            loadPhotoBitmap(USER_AVATAR_FLAG, portraitFile.getAbsolutePath());
                            cardData.setAvatarPath(portraitFile.getAbsolutePath());
                        }
                    }
                    if (nameInput.length() > 0 && addressInput.length() > 0 && idNumberInput.length() > 0) {
                        // Flag 9 sets currIdCardMode to "9", the NFC permission code.
                        inputChangeListener.onInputChanged(NFC_INPUT_FLAG);
                        updateSubmitButton();
                    } else {
                        Dialog dialog = DialogUtils.createStatusDialog(OpenFormalCardActivity.this, 1,
                                "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定",
                                null, null, null);
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            dialog.show();
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = DisplayUtils.screenWidth / 5 * 4;
                            dialog.getWindow().setAttributes(lp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateSubmitButton();
                    }
                    resetButton.setEnabled(true);
                    resetButton.setTextColor(0xffffffff);
                }
                break;
            case CAMERA_REQUEST_POSITIVE_HAND:
                // The hand-held capture goes through the same existence checks as the front and
                // back photos before it is loaded.
                if (ensurePositiveHandPhoto(data)) {
                    loadPhotoBitmap(ID_IMG_POSITIVE_HAND_FLAG, positiveHandPhotoFile.getAbsolutePath());
                    cardData.setPosHandPhotoPath(positiveHandPhotoFile.getAbsolutePath());
                }
                break;
            case GALLERY_REQUEST_POSITIVE_HAND:
                if (data != null) {
                    Serializable serial = data.getSerializableExtra("data");
                    if (serial != null && serial instanceof ArrayList) {
                        String path = (String) ((ArrayList) serial).get(0);
                        positiveHandPhotoFile = new File(path);
                        loadPhotoBitmap(ID_IMG_POSITIVE_HAND_FLAG, positiveHandPhotoFile.getAbsolutePath());
                        cardData.setPosHandPhotoPath(positiveHandPhotoFile.getAbsolutePath());
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Shows a field's clear icon only while that field has focus and text, and hides it when focus
     * leaves; the watchers handle the text side.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_open_card_card_num:
                if (!hasFocus) {
                    cardNumClearIcon.setVisibility(View.GONE);
                } else {
                    if (cardNumInput.length() > 0) {
                        cardNumClearIcon.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.et_open_card_phone_num:
                if (!hasFocus) {
                    phoneClearIcon.setVisibility(View.GONE);
                } else {
                    if (phoneInput.length() > 0) {
                        phoneClearIcon.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.et_identity_card_name:
                if (!hasFocus) {
                    nameClearIcon.setVisibility(View.GONE);
                } else {
                    if (nameInput.length() > 0) {
                        nameClearIcon.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case R.id.et_identity_card_num:
                if (!hasFocus) {
                    idNumClearIcon.setVisibility(View.GONE);
                } else {
                    if (idNumberInput.length() > 0) {
                        idNumClearIcon.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.et_identity_card_addr:
                if (!hasFocus) {
                    addressClearIcon.setVisibility(View.GONE);
                } else {
                    if (addressInput.length() > 0) {
                        addressClearIcon.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;

        }

    }

    /**
     * Recycles all four bitmaps and drops every pending message and runnable, so no poll, timeout
     * or launch reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        negativePhotoFile = null;
        positivePhotoFile = null;
        positiveHandPhotoFile = null;
        if (negativePhotoBitmap != null && !negativePhotoBitmap.isRecycled()) {
            negativePhotoBitmap.recycle();
            negativePhotoBitmap = null;
        }
        if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
            positivePhotoBitmap.recycle();
            positivePhotoBitmap = null;
        }
        if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
            positiveHandPhotoBitmap.recycle();
            positiveHandPhotoBitmap = null;
        }
        if (portraitBitmap != null && !portraitBitmap.isRecycled()) {
            portraitBitmap.recycle();
            portraitBitmap = null;
        }
        uiHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Handles an audit reply. A reply with an order number and a state other than "0" updates the
     * cached order number and acts on states "1", "2" and "3". Any other reply closes the loading
     * and timer dialogs and stops polling.
     */
    private void onAuditOrderStatus(HttpUpdateAuditingOrderRspDomain domain) {
        if (domain.getData() != null && !TextUtils.isEmpty(domain.getData().getOrderNo()) && !TextUtils.equals(domain.getData().getOrderState(), "0")) {
            if (configStore != null) {
                cardData = configStore.getFormalCard();
            }
            if (cardData == null) {
                cardData = new FormalCardDataModel();
            }

            String orderNo = domain.getData().getOrderNo();
            // The cached order number is read before it is overwritten, so the fill below can tell
            // whether the cache belongs to this order.
            String localOrderNo = cardData.getOrderNo();
            cardData.setOrderNo(orderNo);
            // State "1" stops polling and the timeout, closes the timer and shows an audit dialog
            // with one acknowledge button, which clears the form.
            if (TextUtils.equals(domain.getData().getOrderState(), "1")) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                delayHandler.removeCallbacks(queryOrderTask);
                delayHandler.removeCallbacks(queryTimeoutTask);
                if (timerDialog != null && timerDialog.isShowing()) {
                    timerView.stop();
                    try {
                        timerDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Dialog dialog = DialogUtils.createAuditDialog(this, 2, cardData.getOrderNo(),
                        domain.getData().getReason(), "", "知道了", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resetForm();

                            }
                        }, null, 1);
                dialog.setCanceledOnTouchOutside(false);
                try {
                    dialog.show();
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = DisplayUtils.screenWidth / 5 * 4;
                    dialog.getWindow().setAttributes(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (TextUtils.equals(domain.getData().getOrderState(), "2")) {
                // State "2" stops polling and closes the timer. It shows an audit dialog with the
                // reason and remark and two buttons, and the first one clears the form.
                delayHandler.removeCallbacks(queryOrderTask);
                delayHandler.removeCallbacks(queryTimeoutTask);
                if (timerDialog != null && timerDialog.isShowing()) {
                    timerView.stop();
                    try {
                        timerDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only the first reply fills the form. A cache for the same order restores
                // everything. A cache for a different order, or none at all, takes only the phone
                // and card from the server.
                if (firstPollFlag) {

                    if (configStore != null && configStore.getFormalCard() != null) {
                        if (!TextUtils.equals(localOrderNo, orderNo)) {
                            fillFromAuditOrder(domain);
                        } else {
                            fillFormFromModel();
                        }
                    } else {
                        // No local data; fill from server response.
                        fillFromAuditOrder(domain);
                    }
                }
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Dialog dialog = DialogUtils.createAuditDialog(this, 1, cardData.getOrderNo(),
                        domain.getData().getReason(), domain.getData().getRemark(), "重新开卡", "修改资料", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resetForm();

                            }
                        }, null, 1);
                dialog.setCanceledOnTouchOutside(false);
                try {
                    dialog.show();
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = DisplayUtils.screenWidth / 5 * 4;
                    dialog.getWindow().setAttributes(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (TextUtils.equals(domain.getData().getOrderState(), "3")) {
                // State "3" is still pending. The form is filled as for state "2", and the next
                // poll is scheduled in 10 seconds.
                if (firstPollFlag) {
                    if (configStore != null && configStore.getFormalCard() != null) {
                        if (!TextUtils.equals(localOrderNo, orderNo)) {
                            fillFromAuditOrder(domain);
                        } else {
                            fillFormFromModel();
                        }
                    } else {
                        // No local data; fill from server response.
                        fillFromAuditOrder(domain);
                    }
                }
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                delayHandler.postDelayed(queryOrderTask, NET_POLL_INTERVAL_MS);
                String content = "订单号：" + cardData.getOrderNo();
                // When the timer is already showing, this poll only clears queryingFlag and, after
                // a retry, restarts the timer at 300 seconds; no new timeout is posted.
                if (timerDialog != null && timerDialog.isShowing()) {
                    queryingFlag = false;
                    if (requeryFlag) {
                        timerView.setLess(300);
                        timerView.start();
                    }
                    requeryFlag = false;
                    return;
                }
                // Without a request time, the full five minutes are used. Otherwise only the
                // remainder is used: for example, a request 120000 ms ago leaves 300000 - 120000 =
                // 180000 ms, or 180 seconds. A wait already over restarts at five minutes.
                if (cardData.getReqTime() == 0L) {
                    delayHandler.postDelayed(queryTimeoutTask, QUERY_TIMEOUT_DELAY_MS);
                    showTimerDialog("资料已上传，等待审核中", content, QUERY_TIMEOUT_DELAY_MS);
                } else {
                    int diffTime = QUERY_TIMEOUT_DELAY_MS - (int) (System.currentTimeMillis() - cardData.getReqTime());
                    if (diffTime > 0) {
                        delayHandler.postDelayed(queryTimeoutTask, diffTime);
                        showTimerDialog("资料已上传，等待审核中", content, diffTime);
                    } else {
                        delayHandler.postDelayed(queryTimeoutTask, QUERY_TIMEOUT_DELAY_MS);
                        showTimerDialog("资料已上传，等待审核中", content, QUERY_TIMEOUT_DELAY_MS);
                    }
                }
                statusText.setTextColor(getResources().getColor(R.color.black));
                timerCloseButton.setTextColor(getResources().getColor(R.color.default_text_color));
                timerCloseButton.setEnabled(false);

            }
            // Later polls skip the one-time fill and the loading dialog.
            firstPollFlag = false;

        } else {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                try {
                    mLoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (timerDialog != null && timerDialog.isShowing()) {
                delayHandler.removeCallbacks(queryTimeoutTask);
                delayHandler.removeCallbacks(queryOrderTask);
                try {
                    timerDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            firstPollFlag = false;
            requeryFlag = false;
        }
    }

    /**
     * Any non-200 audit reply ends the screen, because the form cannot be used without a known
     * order state.
     */
    private void onSyncOrderFailed() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            try {
                mLoadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SuperToastFactory.makeText(appContext, "同步订单数据失败，无法进行开成卡操作，请检查您的网络是否正常！", SuperToast.ToastStyle.WARNING, 3500).show();
        finish();
    }

    private void showCardVerifiedToast() {
        SuperToastFactory.makeText(appContext, "号卡校验成功，可以继续进行开卡操作！", SuperToast.ToastStyle.SUCCESS, 6500).show();
    }

    /**
     * Handles a failed SIM check. Code 444 shows a dialog and clears the phone and card fields.
     * Any other code only shows a toast with the mapped error message.
     */
    private void onCheckSimInfoResult(HttpCheckSimInfoDomain domain) {
        if (domain.code != 444) {
            SuperToastFactory.makeText(this,
                    ErrorMessages.getInstance().getMessage(Integer.valueOf(domain.code), domain.msg),
                    SuperToast.ToastStyle.WARNING, 3500).show();

        } else {
            Dialog dialog = DialogUtils.createStatusDialog(this, 1,
                    ErrorMessages.getInstance().getMessage(Integer.valueOf(domain.code), domain.msg), "确定",
                    null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            clearPhoneAndCardInputs();
        }
    }

    /**
     * Records the request time, then starts polling and the five-minute timeout. It applies any
     * permission and photo settings the server returned. When an order number comes back, it saves
     * the model and shows the timer dialog.
     */
    private void onUploadSuccess(HttpUploadUserInfoNewRespDomain domain) {
        cardData.setReqTime(System.currentTimeMillis());
        delayHandler.postDelayed(queryOrderTask, NET_POLL_INTERVAL_MS);
        delayHandler.postDelayed(queryTimeoutTask, QUERY_TIMEOUT_DELAY_MS);
        if (domain.getData() != null) {
            // applyServerModes calls updateIdTypeUi, which clears the identity text fields after
            // this successful upload.
            applyServerModes(domain.getData().getModes(), domain.getData().getPassportModes(), domain.getData().getMilitaryIdModes());
            applyPhotoMode(domain.getData().getPhotoMode());
            applyPicsNeededMode(domain.getData().getPicsIsNeededMode());
        }
        updateSubmitButton();
        if (domain.getData() != null && !TextUtils.isEmpty(domain.getData().getOrderNo())) {
            cardData.setOrderNo(domain.getData().getOrderNo());
            if (configStore != null) {
                configStore.saveFormalCard(cardData);
            }
            String content = "订单号：" + cardData.getOrderNo();
            showTimerDialog("资料已上传，等待审核中", content, QUERY_TIMEOUT_DELAY_MS);
            statusText.setTextColor(getResources().getColor(R.color.black));
            timerCloseButton.setTextColor(getResources().getColor(R.color.default_text_color));
            timerCloseButton.setEnabled(false);

        }
    }

    /**
     * Applies returned settings, then reacts by code. 502501 and 811 show a dialog, and 811 also
     * clears the photos. 200100 shows a toast and clears the photos. 401 starts a re-login and
     * finishes. 444 shows a dialog and clears phone and card. Any other code shows a toast.
     */
    private void onUploadFailed(HttpUploadUserInfoNewRespDomain domain) {

        if (domain.getData() != null) {
            applyServerModes(domain.getData().getModes(), domain.getData().getPassportModes(), domain.getData().getMilitaryIdModes());
            applyPhotoMode(domain.getData().getPhotoMode());
            applyPicsNeededMode(domain.getData().getPicsIsNeededMode());
        }
        updateSubmitButton();
        if (domain.code == 502501) {
            Dialog dialog = DialogUtils.createStatusDialog(this, 1,
                    ErrorMessages.getInstance().getMessage(Integer.valueOf(domain.code), domain.msg), "知道了",
                    null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (domain.code == 811) {
            Dialog dialog = DialogUtils.createStatusDialog(this, 1,
                    ErrorMessages.getInstance().getMessage(Integer.valueOf(domain.code), domain.msg), "知道了",
                    null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            resetPhotos();
        } else if (domain.code == 200100) {
            SuperToastFactory.makeText(appContext,
                    ErrorMessages.getInstance().getMessage(Integer.valueOf(domain.code), domain.msg),
                    SuperToast.ToastStyle.WARNING, 3500).show();
            resetPhotos();
        } else if (domain.code == 401) {
            SuperToastFactory.makeText(appContext,
                    ErrorMessages.getInstance().getMessage(Integer.valueOf(domain.code), domain.msg),
                    SuperToast.ToastStyle.WARNING, 3500).show();

            new ReLoginTask(this, false).execute();
            finish();
        } else if (domain.code == 444) {
            Dialog dialog = DialogUtils.createStatusDialog(this, 1,
                    ErrorMessages.getInstance().getMessage(Integer.valueOf(domain.code), domain.msg), "确定",
                    null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            clearPhoneAndCardInputs();
        } else {
            SuperToastFactory.makeText(appContext,
                    ErrorMessages.getInstance().getMessage(Integer.valueOf(domain.code), domain.msg),
                    SuperToast.ToastStyle.WARNING, 3500).show();
        }
    }

    /**
     * Callback that the watchers and reader paths use to report a change, with one of the *_FLAG
     * values.
     */
    public interface CardInputListener {
        void onInputChanged(int flag);
    }

    /**
     * Formats ID number input and toggles clear icon.
     */
    private static class IdCardNumberWatcher implements TextWatcher {
        /**
         * Groups a typed ID number as 6-4-4-4 when auto-format is on, and shows the clear icon
         * while the field has focus and text. isFormatting makes the nested onTextChanged, caused
         * by its own setText, skip reformatting.
         */
        private boolean isFormatting = false;
        private boolean changeHandled = false;
        private boolean autoFormatEnabled = true;
        private EditText cardEditText;
        private ImageView clearIcon;
        private CardInputListener changeListener;

        public IdCardNumberWatcher(ImageView etNumClear, EditText cardEditText, CardInputListener changeListener) {
            this.cardEditText = cardEditText;
            this.clearIcon = etNumClear;
            this.changeListener = changeListener;
        }

        /**
         * Toggle space-grouped formatting on/off.
         */
        public void setAutoFormat(boolean format) {
            this.autoFormatEnabled = format;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // When either view is missing, only isFormatting is cleared and nothing else runs.
            if (cardEditText != null && clearIcon != null) {
                if (s.length() > 0 && cardEditText.hasFocus()) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                }
                if (!changeHandled) {
                    changeHandled = true;
                }
                // Regroups the digits. For example, 18 digits become the first 6 and a space, then
                // three 4-digit groups, with spaces after the first two groups. That gives 21
                // characters with spaces at indexes 6, 11 and 16.
                if (autoFormatEnabled) {
                    if (isFormatting) {
                        isFormatting = false;
                    } else {
                        isFormatting = true;
                        int selectionStart = cardEditText.getSelectionStart();
                        String temp = s.toString().replaceAll(IDENTITY_SPLIT_SYMBOL, PARAM_PLACEHOLDER);
                        // Text of six characters or fewer calls no setText, so isFormatting stays
                        // set until the next callback or resetFormatting clears it.
                        if (6 < temp.length()) {
                            String newText = temp.substring(0, 6) + IDENTITY_SPLIT_SYMBOL;
                            int i;
                            for (i = 6; i + 4 < temp.length(); i += 4) {
                                newText = newText + temp.substring(i, i + 4) + IDENTITY_SPLIT_SYMBOL;
                            }
                            newText = newText + temp.substring(i, temp.length());
                            cardEditText.setText(newText);
                            // When the cursor lands right after a separator, at 7, 12 or 17, it
                            // moves back one, to 6, 11 or 16. Other positions are kept or shifted
                            // by the inserted count, and a position that no longer fits goes to
                            // the end.
                            if (start == selectionStart && selectionStart <= newText.length()) {
                                if (selectionStart == 7) {
                                    cardEditText.setSelection(6);
                                } else if (selectionStart == 12) {
                                    cardEditText.setSelection(11);
                                } else if (selectionStart == 17) {
                                    cardEditText.setSelection(16);
                                } else {
                                    cardEditText.setSelection(selectionStart);
                                }
                            } else if (selectionStart < newText.length() && selectionStart > start && count > 0
                                    && selectionStart + count < newText.length()) {
                                if (selectionStart != 7 && selectionStart != 12 && selectionStart != 17) {
                                    cardEditText.setSelection(selectionStart - 1 + count);
                                } else {
                                    cardEditText.setSelection(selectionStart + count);
                                }
                            } else {
                                cardEditText.setSelection(newText.length());
                            }
                        }
                    }
                }
            } else {
                isFormatting = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every ID change, formatted or not, reports as typed input to the shared listener.
            if (changeListener != null) {
                changeListener.onInputChanged(VALUE_INPUT_FLAG);
            }
        }

        /**
         * Reset the self-change flag used while reformatting.
         */
        public void resetFormatting() {
            // Needed before a programmatic setText, so that leftover state from a short earlier
            // value does not skip formatting of the new number.
            this.isFormatting = false;
        }
    }

    /**
     * Shows the address clear icon while the field has focus and text, and reports every change as
     * typed input.
     */
    private class AddressInputWatcher implements TextWatcher {
        private EditText addressEditText;
        private ImageView clearIcon;
        private CardInputListener changeListener;

        public AddressInputWatcher(ImageView etAdressClear, EditText addressEditText, CardInputListener changeListener) {

            this.addressEditText = addressEditText;
            this.clearIcon = etAdressClear;
            this.changeListener = changeListener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (addressEditText != null && clearIcon != null) {
                if (s.length() > 0 && addressEditText.hasFocus()) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (changeListener != null) {
                changeListener.onInputChanged(VALUE_INPUT_FLAG);
            }
        }
    }

    /**
     * Text watcher for the name input.
     */
    public static class NameInputWatcher implements TextWatcher {
        /**
         * Shows the name clear icon while the field has focus and text, and reports every change
         * as typed input.
         */
        private EditText nameEditText;
        private ImageView clearIcon;
        private CardInputListener changeListener;

        public NameInputWatcher(ImageView etNameClear, EditText nameEditText, CardInputListener changeListener) {
            this.nameEditText = nameEditText;
            this.clearIcon = etNameClear;
            this.changeListener = changeListener;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (nameEditText != null && clearIcon != null) {
                if (s.length() > 0 && nameEditText.hasFocus()) {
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
            if (changeListener != null) {
                changeListener.onInputChanged(VALUE_INPUT_FLAG);
            }
        }
    }

    /*
     * 异步上传开卡资料
     */
    private class UploadProfileTask extends AsyncTask<Object, Void, HttpUploadUserInfoNewRespDomain> {
        /**
         * Holds a copy of the form taken when submitting, so the upload does not read the fields
         * from the background thread. The photo modes are the exception: doInBackground reads them
         * from the activity.
         */
        private String cardNo;
        private String phoneNo;
        private String idCardName;
        private String idType;
        private String idCardNo;
        private String idCardAddr;
        private Bitmap positiveBitmap;
        private Bitmap backBitmap;
        private String os;
        private String edType;
        private Bitmap avatarBitmap;
        private String devSn;
        private String devMac;
        private String time;
        private Bitmap handBitmap;
        private String remark;
        private String deadLine;

        private UploadProfileTask(String cardNo, String phoneNo, String idCardName, String idType, String idCardNo, String idCardAddr, Bitmap positiveBitmap, Bitmap backBitmap, Bitmap avatarBitmap, String os, String edType, String devSn, String devMac, String time, String remark, String deadLine, Bitmap handBitmap) {
            this.cardNo = cardNo;
            this.phoneNo = phoneNo;
            this.idCardName = idCardName;
            this.idType = idType;
            this.idCardNo = idCardNo;
            this.idCardAddr = idCardAddr;
            this.positiveBitmap = positiveBitmap;
            this.backBitmap = backBitmap;
            this.os = os;
            this.edType = edType;
            this.avatarBitmap = avatarBitmap;
            this.devSn = devSn;
            this.devMac = devMac;
            this.time = time;
            this.handBitmap = handBitmap;
            this.remark = remark;
            this.deadLine = deadLine;

        }

        @Override
        protected HttpUploadUserInfoNewRespDomain doInBackground(Object... arg0) {
            // Each bitmap is encoded only when present and not recycled; otherwise an empty string
            // is sent for it.
            String posPhotoBase64 = positiveBitmap != null && !positiveBitmap.isRecycled() ? bitmapToBase64(positiveBitmap) : "";
            String negPhotoBase64 = backBitmap != null && !backBitmap.isRecycled() ? bitmapToBase64(backBitmap) : "";
            String avatarBase64 = avatarBitmap != null && !avatarBitmap.isRecycled() ? bitmapToBase64(avatarBitmap) : "";
            String posHandPhotoBase64 = handBitmap != null && !handBitmap.isRecycled() ? bitmapToBase64(handBitmap) : "";
            // Joins the front, back and hand-held photo modes; for example, a camera front, an
            // album back and an unset hand-held photo give "0,1,".
            String currPicsMode = currPosPhotoMode + "," + currNegPhotoMode + "," + currPosHandPhotoMode;
            HttpUserProfileCardDomain openCardUploadDomain = new HttpUserProfileCardDomain(cardNo, phoneNo, idCardName,
                    idType, idCardNo, idCardAddr, posPhotoBase64, negPhotoBase64, avatarBase64, os, 2, edType, devSn, devMac,
                    currPicsMode, remark, deadLine, posHandPhotoBase64, PARAM_PLACEHOLDER, PARAM_PLACEHOLDER);
            // The request timestamp is set to the time string the token was generated from.
            openCardUploadDomain.reqTimestamp = time;
            return HttpApi.openCard(openCardUploadDomain);
        }

        @Override
        protected void onPostExecute(HttpUploadUserInfoNewRespDomain result) {
            super.onPostExecute(result);
            // The upload dialog closes whatever the outcome. A null result stops here, with no
            // message sent and no toast shown.
            if (uploadDialog != null && uploadDialog.isShowing()) {
                try {
                    uploadDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (result != null) {
                // Code 200 goes to onUploadSuccess through the handler, and any other code goes to
                // onUploadFailed.
                if (result.code == 200) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = UPLOAD_TRIGGER_FLAG;
                    msg.obj = result;
                    uiHandler.sendMessage(msg);
                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = UPLOAD_FAILED_FLAG;
                    msg.obj = result;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Async task to check the SIM card against the phone number.
     */
    private class CheckSimInfoTask extends BaseAsyncTask {
        /**
         * Runs the SIM check off the main thread. A 200 reply posts SIM_VERIFIED_FLAG, and any
         * other reply posts the domain as SIM_CHECK_FAILED_FLAG. A null reply only closes the
         * dialog.
         */
        private String os;
        private String cardNo;
        private String phoneNo;
        private int idType;
        private String time;

        public CheckSimInfoTask(String os, String cardNo, String phoneNo, int idType, String time) {
            this.os = os;
            this.cardNo = cardNo;
            this.phoneNo = phoneNo;
            this.idType = idType;
            this.time = time;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return HttpApi.checkSimInfo(os, cardNo, phoneNo, idType, time);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The result is cast to the SIM check reply type, so the request must return that type
            // or null.
            HttpCheckSimInfoDomain domain = (HttpCheckSimInfoDomain) result;

            if (checkSimDialog != null && checkSimDialog.isShowing()) {
                try {
                    checkSimDialog.dismiss();
                } catch (IllegalArgumentException ie) {
                    ie.printStackTrace();
                }
            }
            if (domain != null) {
                if (domain.getCode() == 200) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = SIM_VERIFIED_FLAG;
                    uiHandler.sendMessage(msg);

                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = SIM_CHECK_FAILED_FLAG;
                    msg.obj = domain;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * 查询审核中的订单状态
     */
    private class QueryAuditOrderTask extends BaseAsyncTask {
        /**
         * Runs the audit query off the main thread. A 200 reply goes to onAuditOrderStatus and any
         * other reply to onSyncOrderFailed, both through the handler.
         */
        private String os;
        private String editType;
        private String recordId;
        private String time;

        public QueryAuditOrderTask(String os, String editType, String recordId, String time) {
            this.os = os;
            this.editType = editType;
            this.recordId = recordId;
            this.time = time;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return HttpApi.searchOrder(os, editType, recordId, time);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            HttpUpdateAuditingOrderRspDomain domain = (HttpUpdateAuditingOrderRspDomain) result;
            // Cleared before any check, so even a null reply allows the next query to start.
            queryingFlag = false;

            if (domain != null) {
                if (domain.getCode() == 200) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = UPDATE_TRIGGER_FLAG;
                    msg.obj = domain;
                    uiHandler.sendMessage(msg);

                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = RESYNC_FAILED_FLAG;
                    msg.obj = domain;
                    uiHandler.sendMessage(msg);

                }
            }
        }
    }

    /**
     * 流程串联的用Handler来处理
     */
    private static class ActivityHandler extends Handler {
        /**
         * Handles messages on the main thread for the background tasks. The weak reference lets a
         * finished activity be released while messages are still queued.
         */
        private WeakReference<OpenFormalCardActivity> activityRef;

        public ActivityHandler(OpenFormalCardActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity is gone or finishing are dropped, so no
            // dialog is shown on a closing window.
            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                switch (msg.what) {
                    case UPDATE_TRIGGER_FLAG:
                        HttpUpdateAuditingOrderRspDomain data = (HttpUpdateAuditingOrderRspDomain) msg.obj;
                        if (data != null) {
                            activityRef.get().onAuditOrderStatus(data);
                        }
                        break;
                    case SIM_VERIFIED_FLAG:
                        activityRef.get().showCardVerifiedToast();
                        break;
                    case UPLOAD_TRIGGER_FLAG:
                        HttpUploadUserInfoNewRespDomain uploadModel = (HttpUploadUserInfoNewRespDomain) msg.obj;
                        if (uploadModel != null) {
                            activityRef.get().onUploadSuccess(uploadModel);
                        }
                        break;
                    case RESYNC_FAILED_FLAG:
                        activityRef.get().onSyncOrderFailed();
                        break;
                    case SIM_CHECK_FAILED_FLAG:
                        HttpCheckSimInfoDomain infoModel = (HttpCheckSimInfoDomain) msg.obj;
                        if (infoModel != null) {
                            activityRef.get().onCheckSimInfoResult(infoModel);
                        }
                        break;
                    case UPLOAD_FAILED_FLAG:
                        HttpUploadUserInfoNewRespDomain uploadFailModel = (HttpUploadUserInfoNewRespDomain) msg.obj;
                        if (uploadFailModel != null) {
                            activityRef.get().onUploadFailed(uploadFailModel);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

}
