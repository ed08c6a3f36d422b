/*
 * Runs a form for opening a new SIM card for a phone number. Staff enter a phone number and a card
 * number and check them with the server. They pick a plan and optional add-ons on web pages,
 * capture document data by camera recognition, card reader, NFC or typing, attach up to three
 * document photos and submit. On start the activity asks the server for the state of the stored
 * order, and the reply decides whether the form stays empty, is refilled from the stored
 * WhiteCardDataModel, shows a result dialog, or shows a countdown while it polls every ten
 * seconds. The order query, SIM check and upload each run in a background task and post a Message
 * to ActivityHandler, which calls back into the activity while it is still referenced and not
 * finishing. The fill flags, the photo flags and the permission sets from ModePermissionStore all
 * feed updateSubmitButton, which is rerun after every change that affects whether submission is
 * allowed.
 */
package com.solronix.business.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.solronix.business.domain.OptionalPackageInfoDomain;
import com.solronix.business.domain.PackageInfoDomain;
import com.solronix.business.domain.http.HttpCheckSimInfoDomain;
import com.solronix.business.domain.http.HttpUpdateAuditingOrderRspDomain;
import com.solronix.business.domain.http.HttpUploadUserInfoNewRespDomain;
import com.solronix.business.domain.model.WhiteCardDataModel;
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
import com.solronix.business.web.OpenCardHandlerPackageWebActivity;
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
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import dalbelia.idcard.android.AuthService;

/**
 * One onClick switch and one onFocusChange switch serve every view registered with this activity
 * as listener; the document-type options, the agreement checkbox and text, and the list items have
 * their own anonymous listeners instead.
 */
public class OpenWhiteCardActivity extends BaseActivity implements OnClickListener, OnFocusChangeListener{
	/**
	 * These three act as a radio group: each click handler checks its own option, unchecks the
	 * other two, sets docType and calls refreshDocumentType; refreshDocumentType may hide the
	 * passport or military option, and resetAll returns the group to the ID card.
	 */
	private CheckedTextView idCardOption,passportOption,militaryOption;
	private CheckBox agreeCheckBox;
	private TextView nameLabel, numberLabel, addressLabel,agreementText;
	private EditText phoneNumberEdit, cardNumberEdit, idNameEdit, idNumberEdit, idAddressEdit, noteEdit;
	/** 证件信息是否为手动输入 */
	private boolean hasInput = false;
	/**
	 * Each clear icon is visible only while its field has focus and text, driven by the field's
	 * TextWatcher and by onFocusChange; clicking it empties the field through onClick.
	 */
	private ImageView cardNumberClear, phoneNumberClear, idNameClear, idNumberClear, idAddressClear, positiveImage, positiveHandImage, backImage;
	private Button resetButton, commitButton, checkSimButton;
	private LinearLayout cameraScanLayout, machineScanLayout, nfcScanLayout;
	private TextView timerNameText, timerOrderText,changeOrderText,headPackageText,orderPlanText;
	private ListView packageListView;
	private Button timerCloseButton;
	/**
	 * opaqueView covers the plan area until the SIM check succeeds; tapping it only shows a toast,
	 * and any edit that leaves the phone or card number incomplete shows it again, so a changed
	 * number needs a fresh check.
	 */
	private View opaqueView, lineView;
	private TimerView timerView;
	/**
	 * idCardMode holds the numeric source of the last scan reported to inputStateListener, and the
	 * three photo modes hold "0" for a camera shot or "1" for a gallery pick; all of them are
	 * saved in whiteCardData on submit. deviceSn, deviceMac and deadLine come from card-reader or
	 * NFC results, and the NFC path blanks the device fields.
	 */
	private String idCardMode = "", posPhotoMode = "", posHandPhotoMode = "", negPhotoMode = "", docType = "1" ,//1.身份证，2.军官证，3.护照
		deviceSn = "", deviceMac = "", deadLine = "";
	/**
	 * Paths of the photos on disk; for camera shots they are the output targets chosen before the
	 * camera opens, and onSaveInstanceState keeps the three document paths across recreation.
	 */
	private File positivePhotoFile, positiveHandPhotoFile, backPhotoFile, avatarFile;
	/**
	 * Downscaled decodes made by showPhotoFromFile, both shown in the slots and handed to
	 * UploadUserInfoTask for encoding; each one is recycled and nulled before it is replaced or
	 * cleared, and avatarBitmap is never put on screen.
	 */
	private Bitmap positivePhotoBitmap, positiveHandPhotoBitmap, backPhotoBitmap, avatarBitmap;
	private InputMethodManager inputMethodManager;
	/**
	 * The text watchers set phoneFilled and cardFilled true only when the formatted text reaches
	 * 13 and 22 characters, and enable checkSimButton only while both are true. The three photo
	 * flags are set by showPhotoFromFile and read by updateSubmitButton. queryInProgress blocks
	 * overlapping order queries, timeoutFlag asks the next pending reply to restart the countdown,
	 * and firstLoad lets only the first order reply refill the form.
	 */
	private boolean phoneFilled = false, cardFilled = false, positivePhotoSet = false, posHandPhotoSet  = false, backPhotoSet = false, serviceBound = false, pendingScan = false, queryInProgress = false,
			timeoutFlag = false, firstLoad = true;
	/**
	 * The three progress dialogs are built once in initDialogs, while timerDialog is built lazily
	 * by showUploadTimer on its first call.
	 */
	private Dialog orderLoadingDialog, simCheckDialog, uploadDialog, timerDialog;
	/**
	 * Carries the polling and timeout runnables below; onDestroy removes every pending callback so
	 * no query or timeout runs after the screen is gone.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Posted ten seconds after an accepted upload and again after every pending-state reply, so a
	 * pending order is polled about every ten seconds until it is approved, rejected, gone, or the
	 * wait times out.
	 */
	private Runnable queryRunnable = new Runnable() {
		@Override
		public void run() {
			loadOrderStatus();
		}
	}, timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			mainHandler.removeCallbacks(queryRunnable);
			timerNameText.setText("等待时间超时，请重新获取审核结果");
			timerNameText.setTextColor(getResources().getColor(R.color.red_btn));
			timerCloseButton.setTextColor(0xFF007CBC);
			timerCloseButton.setEnabled(true);
		}
	};
	/**
	 * The single InputStateListener shared by the three ID-field watchers and the scan result
	 * handlers. Each call first recomputes the reset button, which is disabled only when the card,
	 * phone, name, number and address fields are all empty and neither the front nor the back
	 * photo is set; otherwise it is enabled and submission is re-evaluated. Mode 0 then marks the
	 * document data as typed, any other mode except -1 clears that mark and becomes idCardMode,
	 * and -1 changes neither.
	 */
	private InputStateListener inputStateListener = new InputStateListener() {
		@Override
		public void onInputStateChanged(int mode) {
			if (cardNumberEdit.length() <= 0 && phoneNumberEdit.length() <= 0 && !backPhotoSet && !positivePhotoSet && idNumberEdit.length() <= 0 && idAddressEdit.length() <= 0
					&& idNameEdit.length() <= 0) {
				resetButton.setTextColor(0xFFA2A2A2);
				resetButton.setEnabled(false);
			} else {
				resetButton.setEnabled(true);
				resetButton.setTextColor(Color.WHITE);
				updateSubmitButton();
			}
			// 记录证件信息的输入方式
			if (mode != -1) {
				// The watchers call with 0 on every text change, including text set by a scan, so
				// a scan handler has to report its own mode after setting the fields for that
				// source to stick.
				if (mode == 0) {
					hasInput = true;
				} else {
					hasInput = false;
					idCardMode = String.valueOf(mode);
				}
			}
		}
	};
	/**
	 * Bound in onResume through bindAuthService. On connection it runs one activation call on the
	 * recognition service with a fixed developer code. A nonzero result or any exception hides the
	 * camera-scan option and shows a long toast, and a nonzero result also starts a file download
	 * from a server path. The finally block unbinds as soon as the attempt is over, so the
	 * connection lasts only for this activation.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			authService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			authService = (dalbelia.idcard.android.AuthService.a_2) service;
			try {
				dalbelia.idcard.android.a_2 info = new dalbelia.idcard.android.a_2();
				info.b = "DALBELIA_DEV_CODE";
				info.f = "";
				// Zero counts as success and leaves the camera option visible; any other value is
				// quoted in the failure toast.
				int temp = authService.a(info);
				if (0 != temp) {
					FileDownloader.download(ServerEndpoints.buildUrl("/omc/file/authmode.lsc", 4, 1));
					String msg = "身份证识别服务激活失败,异常代码:" + temp + ",请联系蓝鲸客服";
					cameraScanLayout.setVisibility(View.GONE);
					SuperToastFactory.makeToast(getApplicationContext(), msg, SuperToast.a_2.h, 5500).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				cameraScanLayout.setVisibility(View.GONE);
				SuperToastFactory.makeToast(getApplicationContext(), "身份证识别服务激活失败,请联系蓝鲸客服", SuperToast.a_2.h, 5500).show();
				return;
			}finally {
				if (authService != null) {
					unbindService(serviceConnection);
				}
			}
		}
	};
	/**
	 * Set while the recognition service is connected and cleared on disconnect; the finally block
	 * in onServiceConnected uses it to decide whether to unbind.
	 */
	private AuthService.a_2 authService;
	/**
	 * Per-user stores keyed by the registered user id. Both stay null when no registration or user
	 * id is found at creation, and every reader in this class checks for null and falls back to
	 * defaults, such as showing the default scan options or requiring all photos.
	 */
	private CardDataStore cardConfig;
	private ModePermissionStore cardModeConfig;
    /**
     * Draft of the current application: loaded from cardConfig or created empty in
     * loadOrderStatus, refilled into the form by fillFromModel, written from the form in
     * submitOpenCard, and saved back to cardConfig only after an upload returns an order number.
     */
    private WhiteCardDataModel whiteCardData;
    private NfcAdapter nfcAdapter;
	private OptionalPackageAdapter packageAdapter;
	/**
	 * Kept as a field so document-type changes can switch its grouping on or off, and so scan
	 * handlers can reset its guard before they set text.
	 */
	private IdCardNumberWatcher idCardWatcher;
	/**
	 * Receives the result Messages from the three background tasks and also runs the scanner
	 * launches posted by the scan methods; it holds the activity only weakly.
	 */
	private final Handler activityHandler = new ActivityHandler(this);
	/**
	 * Each runnable opens one scanner screen with its own request code, and the matching
	 * onActivityResult case parses the result: 65557 for the camera recognizer, 65552 for the code
	 * scanner, 65569 for the card-reader device and 65570 for NFC. The scan methods post them, 400
	 * ms late when a view has focus, so the keyboard can close first.
	 */
	private Runnable cameraRunnable = new Runnable() {
		@Override
		public void run() {
			launchCameraIdScanner();
		}
	}, qrRunnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(OpenWhiteCardActivity.this, CaptureActivity.class);
			startActivityForResult(intent, 65552);
		}
	}, machineRunnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(OpenWhiteCardActivity.this, DeviceIdentificationActivity.class);
			startActivityForResult(intent, 65569);
		}
	}, nfcRunnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(OpenWhiteCardActivity.this, NfcCardReaderActivity.class);
			startActivityForResult(intent, 65570);
		}
	};

	/**
	 * Setup order matters here. initServices creates the per-user stores that initViews and
	 * refreshDocumentType read. initViews creates packageAdapter and initDialogs creates
	 * orderLoadingDialog, and loadOrderStatus uses both on its first run. refreshDocumentType
	 * needs every view and idCardWatcher in place.
	 */
	@SuppressLint("InflateParams")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			StatusBarUtils.init(this);
		}
		setChildContentView(R.layout.activity_open_white_card);
		setDefaultHeadContentView();
        initServices();

        setupTitleBar();
		initViews();
		initDialogs();

		loadOrderStatus();
		refreshDocumentType();
	}

    /**
     * Looks up the keyboard manager and the NFC adapter, which is null on devices without NFC and
     * then keeps the NFC scan option disabled; the two per-user stores are created only when a
     * registration with a non-empty user id exists.
     */
    private void initServices() {
		// 获取输入法管理器
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 获取NFC适配器
		nfcAdapter = NfcAdapter.getDefaultAdapter(appContext);
		RegistrationInfo registration = RegistrationStore.getInfo(appContext);
		if (registration != null && !TextUtils.isEmpty(registration.getUserId())) {
			cardConfig = CardDataStore.getInstance(appContext, registration.getUserId());
			cardModeConfig = ModePermissionStore.getInstance(appContext, registration.getUserId());
		}
	}

    /**
     * Starts one order-state query for the stored order number, used at start-up, by the polling
     * runnable and by the timer's close button. It returns at once while a query is in flight,
     * sends the user to the login screen when no registration is stored, and only shows a warning
     * when offline. The reply reaches onAuditingOrderUpdate or showSyncFailure through
     * activityHandler.
     */
    private void loadOrderStatus() {
	    if (queryInProgress) {
	        return;
        }
		// 获取注册对象
		RegistrationInfo registration = RegistrationStore.getInfo(appContext);
		// Without a registration the stored login info is cleared, the login screen opens in a new
		// task and this screen closes.
		if (registration == null) {
			SuperToastFactory.makeToast(appContext, "登录超时，请重新登录！", SuperToast.a_2.f, 4500).show();
			Intent intent = new Intent();
			intent.setClass(OpenWhiteCardActivity.this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			RegistrationStore.clearInfo(appContext);
			finish();
			return;
		}
		// 网络异常
		if (!NetworkUtils2.isNetworkConnected(appContext)) {
			SuperToastFactory.makeToast(appContext, getString(R.string.common_net_discnnect_show_notice), SuperToast.a_2.f, 5500).show();
			return;
		}
		// A fresh model is used when there is no store or no stored draft, so the code below can
		// read the model without null checks.
		if (cardConfig == null || cardConfig.getWhiteCard() == null) {
            whiteCardData = new WhiteCardDataModel();
		} else {
            whiteCardData = cardConfig.getWhiteCard();
		}
		// Only the first query shows the blocking progress dialog; the ten-second polls that
		// follow run silently.
		if (firstLoad) {
			try {
				orderLoadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // Pushes the stored add-on list into the adapter, which also switches the header text; a
        // null list leaves the adapter as it is.
        List<OptionalPackageInfoDomain> list = whiteCardData.getOptionalPackageInfoDomainList();
        packageAdapter.setPackages(list);
		// One timestamp feeds both the signed token and the request, so the token and the request
		// time always match.
		long currentTime = System.currentTimeMillis();
		String signature = registration.generateToken(currentTime);
		// Set just before the task starts; AuditingOrderTask clears it in onPostExecute whatever
		// the reply, so a failed query does not block later ones.
		queryInProgress = true;
		new AuditingOrderTask(signature, "2", whiteCardData.getOrderNo(), String.valueOf(currentTime)).execute();
    }

    /**
     * Builds the title bar: the back button repeats the exit check of onKeyDown, the help icon
     * opens a help page in a web screen, and the title comes from resources.
     */
    private void setupTitleBar() {
	    new TitleBarHelper(this).setBackButton(R.drawable.cceim_ic_return_title, null, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaves at once only when card number, phone, ID name, ID number and address
					// are empty and neither the front nor the back photo is set; otherwise the
					// user has to confirm giving up.
					if (cardNumberEdit.length() <= 0 && phoneNumberEdit.length() <= 0 && !backPhotoSet && !positivePhotoSet && idNumberEdit.length() <= 0
							&& idAddressEdit.length() <= 0 && idNameEdit.length() <= 0) {
						finish();
					} else {
						Dialog dialog = DialogUtils.createCommonDialog(OpenWhiteCardActivity.this, "提示", "您确定要放弃本次开白卡操作？", "我要放弃", "我再想想",
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										finish();
									}
								}, null);
						dialog.setCanceledOnTouchOutside(false);
						try {
							dialog.show();
							WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
							// Dialog width is four fifths of the screen width with integer
							// division first, e.g. 1080 px gives 1080 / 5 * 4 = 864 px.
							params.width = DisplayUtils.screenWidth / 5 * 4;
							dialog.getWindow().setAttributes(params);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).setContactNameClick(0, null).setTitleInfoImage(0, R.drawable.title_btn_help, new OnClickListener() {
				@Override
				public void onClick(View v) {
					//打开网页
					Intent intent3 = new Intent(appContext, OpenCardHelperWeb.class);
					// Appending the current millisecond time makes each help URL distinct.
					String url = ServerEndpoints.buildUrl("/eas/verified/baikahelp/help02.html", 3, 1) + "?time=" + System.currentTimeMillis();
					intent3.putExtra("titleContent", getString(R.string.ymeng_open_white_card_title_help));
					intent3.putExtra("url", url);
					Log.d("Opencard help url:", url);
					startActivity(intent3);
				}
			}).setTitle(getString(R.string.ymeng_open_card_uninit_title));
    }

	/**
	 * Applies the same exit check to the back key and always consumes it, so the system never
	 * finishes the activity on back by itself; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cardNumberEdit.length() <= 0 && phoneNumberEdit.length() <= 0 && !backPhotoSet && !positivePhotoSet && idNumberEdit.length() <= 0
					&& idAddressEdit.length() <= 0 && idNameEdit.length() <= 0) {
				finish();
			} else {
				Dialog dialog = DialogUtils.createCommonDialog(OpenWhiteCardActivity.this, "提示", "您确定要放弃本次开白卡操作？", "我要放弃", "我再想想",
						new OnClickListener() {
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
     * Finds every view, wires the click and focus listeners, sets up the list header and adapter,
     * the text watchers and the document-type options. The ID fields start non-focusable;
     * refreshDocumentType, called later in onCreate, enables typing only when typed input is
     * permitted.
     */
    @SuppressLint("InflateParams")
    private void initViews() {
        idCardOption = (CheckedTextView)findViewById(R.id.ctv_id_card);
        passportOption = (CheckedTextView)findViewById(R.id.ctv_passport);
        militaryOption = (CheckedTextView)findViewById(R.id.ctv_military_id);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_open_white_card_agree);


		nameLabel = (TextView) findViewById(R.id.tv_lisense_name);
        numberLabel = (TextView)findViewById(R.id.tv_lisense_number);
        addressLabel = (TextView)findViewById(R.id.tv_lisense_address);
        agreementText = (TextView)findViewById(R.id.tv_open_white_card_agree);
        cardNumberEdit = (EditText) findViewById(R.id.et_open_white_card_card_num);
        phoneNumberEdit = (EditText) findViewById(R.id.et_open_white_card_phone_num);
		cardNumberClear = (ImageView) findViewById(R.id.iv_open_white_card_card_num_clear);
		phoneNumberClear = (ImageView) findViewById(R.id.iv_open_white_card_phone_num_clear);
		idNameClear = (ImageView) findViewById(R.id.iv_identity_card_name_clear);
		idNumberClear = (ImageView) findViewById(R.id.iv_identity_card_num_clear);
		idAddressClear = (ImageView) findViewById(R.id.iv_identity_card_addr_clear);
		idNameEdit = (EditText) findViewById(R.id.et_identity_card_name);
		idNumberEdit = (EditText) findViewById(R.id.et_identity_card_num);
		idAddressEdit = (EditText) findViewById(R.id.et_identity_card_addr);
		positiveImage = (ImageView) findViewById(R.id.iv_identity_card_img_positive);
		positiveHandImage = (ImageView) findViewById(R.id.iv_identity_card_img_positive_hand);
		backImage = (ImageView) findViewById(R.id.iv_identity_card_img_back);
		noteEdit = (EditText) findViewById(R.id.et_open_white_card_note);

		resetButton = (Button) findViewById(R.id.btn_open_white_card_reset);
		commitButton = (Button) findViewById(R.id.btn_open_white_card_commit);
		checkSimButton = (Button) findViewById(R.id.btn_check_sim_info_no_effect);
		cameraScanLayout = (LinearLayout) findViewById(R.id.ll_open_white_card_scan_id_card_by_camera);
		machineScanLayout = (LinearLayout) findViewById(R.id.ll_open_white_card_scan_id_card_by_machine);
		nfcScanLayout = (LinearLayout) findViewById(R.id.ll_open_white_card_scan_id_card_by_nfc);
		opaqueView = findViewById(R.id.view_opaque);
		lineView = findViewById(R.id.view_line);
		changeOrderText = (TextView)findViewById(R.id.tv_open_white_card_change_order);
		orderPlanText = (TextView)findViewById(R.id.tv_open_white_card_order_plan);
		packageListView = (ListView)findViewById(R.id.lv_open_white_card_choosable_order);
		findViewById(R.id.tv_open_white_card_change_order).setOnClickListener(this);
		findViewById(R.id.iv_open_white_card_scan_code).setOnClickListener(this);
		// 输入框
		cardNumberClear.setOnClickListener(this);
		phoneNumberClear.setOnClickListener(this);
		idNameClear.setOnClickListener(this);
		idNumberClear.setOnClickListener(this);
		idAddressClear.setOnClickListener(this);
		positiveImage.setOnClickListener(this);
		positiveHandImage.setOnClickListener(this);
		backImage.setOnClickListener(this);
		cardNumberEdit.setOnFocusChangeListener(this);
		phoneNumberEdit.setOnFocusChangeListener(this);
		idNameEdit.setOnFocusChangeListener(this);
		idNumberEdit.setOnFocusChangeListener(this);
		idAddressEdit.setOnFocusChangeListener(this);
		// Typing into the ID fields stays off until refreshDocumentType or applyScanModes allows
		// it.
		setIdFieldsFocusable(false);

		resetButton.setOnClickListener(this);
		commitButton.setOnClickListener(this);
        checkSimButton.setOnClickListener(this);
		cameraScanLayout.setOnClickListener(this);
		machineScanLayout.setOnClickListener(this);
		nfcScanLayout.setOnClickListener(this);
		opaqueView.setOnClickListener(this);

		//现在用于listview的headview
		View headview =LayoutInflater.from(this).inflate(R.layout.head_open_white_card, null);

		headPackageText = (TextView)headview.findViewById(R.id.head_open_white_card2_tv);
		// The header takes list position 0 and is added before the adapter is set, as older
		// platform versions require; item clicks at position 0 open the add-on picker, while the
		// rows below only show the chosen add-ons.
		packageListView.addHeaderView(headview);
		packageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the header reacts to clicks; taps on add-on rows do nothing.
				if(position == 0){
					Intent intent1 = new Intent(appContext, OpenCardHandlerPackageWebActivity.class);
					String url = ServerEndpoints.buildUrl("/eas/whiteCard/list_package.html", 3, 1) + "?time=" + System.currentTimeMillis();
					intent1.putExtra("titleContent", "选择可选包");
					intent1.putExtra("detailTitleContent","可选包详情");
					// Reads the chosen plan from the model; the list, and so this header, is made
					// visible only by fillFromModel and the plan result handler, both after a plan
					// is stored.
					String packageId =whiteCardData.getPackageInfoDomain().getPackageId();
					String feeType = whiteCardData.getPackageInfoDomain().getFeeType();
					// Joins the selected add-on ids with commas and no trailing comma, e.g. ids
					// 11, 12 and 13 give "11,12,13"; a null or empty list gives an empty string.
					StringBuilder packageIds = new StringBuilder();
					List<OptionalPackageInfoDomain> list =whiteCardData.getOptionalPackageInfoDomainList();
					if((list != null)&&(list.size() > 0)){
						for(int i=0;i<list.size();i++){
							if(i == list.size()-1){
								packageIds.append(list.get(i).getPackageId());
							}else{
								packageIds.append(list.get(i).getPackageId()).append(",");
							}
						}
					}
					// Gives the web page its starting state as a JSON text built by concatenation:
					// plan id, fee type, add-on ids and both numbers with the display spaces
					// removed, e.g. "138 0013 8000" becomes "13800138000".
					String jsData = "{\"mealId\":\"" + packageId+"\",\"feeType\":\""+feeType+"\",\"packageIds\":\""+packageIds.toString()+"\",\"phoneNumber\":\""+phoneNumberEdit.getText().toString().replaceAll(" ", "")+"\",\"cardNumber\":\""+cardNumberEdit.getText().toString().replaceAll(" ", "")+"\"}";  //组装
					intent1.putExtra("option", jsData);
					intent1.putExtra("url", url);
					// The chosen add-ons come back under request code 65560 in onActivityResult.
					startActivityForResult(intent1, 65560);
				}
			}
		});
		packageAdapter = new OptionalPackageAdapter(this);
		packageListView.setAdapter(packageAdapter);

		setupTextWatchers();


		/** 选择证件类型 */
		idCardOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the option that is already checked does nothing, so
				// refreshDocumentType and the field clearing it causes run only on a real change.
				if(!idCardOption.isChecked()){
					idCardOption.setChecked(true);
					idCardOption.setTextColor(getResources().getColor(R.color.orange_text_color));
					Drawable nav_up=getResources().getDrawable(R.drawable.ic_choose_documents);
					if(nav_up!=null){
						// setCompoundDrawables draws a drawable at its existing bounds, so the
						// bounds are set to the icon's minimum size first.
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
					}
					idCardOption.setCompoundDrawables(nav_up, null, null,null);

					passportOption.setChecked(false);
					passportOption.setTextColor(getResources().getColor(R.color.textColorBlack));
					passportOption.setCompoundDrawables(null, null, null,null);

					militaryOption.setChecked(false);
					militaryOption.setTextColor(getResources().getColor(R.color.textColorBlack));
					militaryOption.setCompoundDrawables(null, null, null,null);

					// Type codes are 1 for ID card, 2 for military ID and 3 for passport;
					// refreshDocumentType then swaps labels, hints, placeholders and scan options
					// and empties the three ID fields.
					docType = "1";
					refreshDocumentType();
				}
			}
		});
		passportOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!passportOption.isChecked()){
					passportOption.setChecked(true);
					passportOption.setTextColor(getResources().getColor(R.color.orange_text_color));
					Drawable nav_up=getResources().getDrawable(R.drawable.ic_choose_documents);
					if(nav_up!=null){
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
					}
					passportOption.setCompoundDrawables(nav_up, null, null,null);

					idCardOption.setChecked(false);
					idCardOption.setTextColor(getResources().getColor(R.color.textColorBlack));
					idCardOption.setCompoundDrawables(null, null, null,null);

					militaryOption.setChecked(false);
					militaryOption.setTextColor(getResources().getColor(R.color.textColorBlack));
					militaryOption.setCompoundDrawables(null, null, null,null);

					docType = "3";
					refreshDocumentType();
				}
			}
		});
		militaryOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!militaryOption.isChecked()){
					militaryOption.setChecked(true);
					militaryOption.setTextColor(getResources().getColor(R.color.orange_text_color));
					Drawable nav_up=getResources().getDrawable(R.drawable.ic_choose_documents);
					if(nav_up!=null){
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
					}
					militaryOption.setCompoundDrawables(nav_up, null, null,null);

					passportOption.setChecked(false);
					passportOption.setTextColor(getResources().getColor(R.color.textColorBlack));
					passportOption.setCompoundDrawables(null, null, null,null);

					idCardOption.setChecked(false);
					idCardOption.setTextColor(getResources().getColor(R.color.textColorBlack));
					idCardOption.setCompoundDrawables(null, null, null,null);

					docType = "2";
					refreshDocumentType();
				}
			}
		});


		// The agreement is the last rule in updateSubmitButton, so ticking or unticking it can
		// enable or disable submission.
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateSubmitButton();
			}
		});

		agreementText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent(appContext, SolronixAgreementWeb.class);
				startActivity(intent2);
			}
		});
	}

	/**
	 * The camera writes to a file whose path lives only in a field. If the system recreates the
	 * activity while the camera is open, these saved paths let the resolve methods find the shot
	 * afterwards; bitmaps and flags are not saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 保存照片路径
		if (positivePhotoFile != null) {
			outState.putString("PositiveFile", positivePhotoFile.getAbsolutePath());
		}
		if (positiveHandPhotoFile != null) {
			outState.putString("PositiveHandFile", positiveHandPhotoFile.getAbsolutePath());
		}
		if (backPhotoFile != null) {
			outState.putString("BackFile", backPhotoFile.getAbsolutePath());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only paths that were saved and are non-empty are restored; the photos themselves are
		// decoded again when the camera result arrives.
		if (savedInstanceState != null) {
			// 恢复照片路径
			String path = savedInstanceState.getString("PositiveFile");
			if (!TextUtils.isEmpty(path)) {
				positivePhotoFile = new File(path);
			}
			path = savedInstanceState.getString("PositiveHandFile");
			if (!TextUtils.isEmpty(path)) {
				positiveHandPhotoFile = new File(path);
			}
			path = savedInstanceState.getString("BackFile");
			if (!TextUtils.isEmpty(path)) {
				backPhotoFile = new File(path);
			}
		}
	}

	private void setupTextWatchers() {

		// Shows the card number in blocks of five digits separated by spaces. Calling setText
		// inside onTextChanged runs this watcher again, so guard marks that nested call: it skips
		// formatting and clears the flag. Example: the 19 digits 8986011234567890123 become "89860
		// 11234 56789 0123", 22 characters long.
		cardNumberEdit.addTextChangedListener(new TextWatcher() {
			private boolean guard = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 卡号删除按钮是否显示
				if (s.length() > 0 && cardNumberEdit.hasFocus()) {
					cardNumberClear.setVisibility(View.VISIBLE);
				} else {
					cardNumberClear.setVisibility(View.GONE);
				}

				if (guard) {
					guard = false;
				} else {
					guard = true;
					int index = cardNumberEdit.getSelectionStart();

					String text = s.toString().replaceAll(" ", "");
					String src = "";
					int i = 0;
					// The loop stops while at least one digit remains, so no trailing space
					// appears: 10 digits give "12345 67890" and 11 give "12345 67890 1".
					while (i + 5 < text.length()) {
						src += text.substring(i, i + 5) + " ";
						i += 5;
					}

					src += text.substring(i, text.length());
					cardNumberEdit.setText(src);

					// index is the cursor position before reformatting. When it equals start the
					// change was a deletion; if the cursor would sit just after a space, at 6, 12
					// or 18, it moves one left to before that space, otherwise it stays where it
					// was.
					if (start == index && index <= src.length()) {
						if (index == 6) {
							cardNumberEdit.setSelection(5);
						} else if (index == 12) {
							cardNumberEdit.setSelection(11);
						} else if (index == 18) {
							cardNumberEdit.setSelection(17);
						} else {
							cardNumberEdit.setSelection(index);
						}
					} else if (index < src.length() && index > start && count > 0 && index + count < src.length()) {
						if (index == 6 || index == 12 || index == 18) {
							cardNumberEdit.setSelection(index + count);
						} else {
							cardNumberEdit.setSelection(index - 1 + count);
						}
					} else {
						cardNumberEdit.setSelection(src.length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 确定按钮是否能按
				if (!guard) {
					// By now the nested call has cleared guard, so these checks see the formatted
					// text; the -1 report only refreshes the reset and submit buttons.
					inputStateListener.onInputStateChanged(-1);
					// 22 characters are 19 digits plus three spaces. The check button turns on
					// only when the phone number is also complete; otherwise the overlay comes
					// back and the button is greyed.
					if (cardNumberEdit.length() == 22) {
						cardFilled = true;
						if (phoneFilled) {
							checkSimButton.setEnabled(true);
							checkSimButton.setTextColor(getResources().getColor(R.color.white));
						} else {
							opaqueView.setVisibility(View.VISIBLE);
							checkSimButton.setEnabled(false);
							checkSimButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
						}
					} else {
						cardFilled = false;
						opaqueView.setVisibility(View.VISIBLE);
						checkSimButton.setEnabled(false);
						checkSimButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
					}
				}
			}
		});
		// 手机号码输入监听器
		phoneNumberEdit.addTextChangedListener(new TextWatcher() {
			// Same guard scheme as the card watcher, grouping the phone number 3-4-4: the 11
			// digits 13800138000 become "138 0013 8000", 13 characters long.
			private boolean guard = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 手机号码的删除按钮是否显示
				if (s.length() > 0 && phoneNumberEdit.hasFocus()) {
					phoneNumberClear.setVisibility(View.VISIBLE);
				} else {
					phoneNumberClear.setVisibility(View.GONE);
				}

				if (guard) {
					guard = false;
				} else {
					guard = true;
					int index = phoneNumberEdit.getSelectionStart();

					String text = s.toString().replaceAll(" ", "");
					String src = "";
					int i = 0;
					// The first group of three gets its space only once a fourth digit exists, so
					// typing the fourth digit turns "1380" into "138 0".
					if (3 < text.length()) {
						src = text.substring(0, 3) + " ";
						i = 3;
					}

					while (i + 4 < text.length()) {
						src += text.substring(i, i + 4) + " ";
						i += 4;
					}

					src += text.substring(i, text.length());
					phoneNumberEdit.setText(src);

					// A deletion that leaves the cursor just after a space at 4 or 9 moves it back
					// to before that space, to 3 or 8.
					if (start == index && index <= src.length()) {
						if (index == 4) {
							phoneNumberEdit.setSelection(3);
						} else if (index == 9) {
							phoneNumberEdit.setSelection(8);
						} else {
							phoneNumberEdit.setSelection(index);
						}
					} else if (index < src.length() && index > start && count > 0 && index + count < src.length()) {
						if (index == 3 || index == 9) {
							phoneNumberEdit.setSelection(index + count);
						} else {
							phoneNumberEdit.setSelection(index - 1 + count);
						}
					} else {
						phoneNumberEdit.setSelection(src.length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 确定按钮是否能按
				if (!guard) {
					inputStateListener.onInputStateChanged(-1);
					// 13 characters are 11 digits plus two spaces; as with the card, the check
					// button needs both numbers complete.
					if (phoneNumberEdit.length() == 13) {
						phoneFilled = true;
						if (cardFilled) {
							checkSimButton.setEnabled(true);
							checkSimButton.setTextColor(getResources().getColor(R.color.white));
						} else {
							opaqueView.setVisibility(View.VISIBLE);
							checkSimButton.setEnabled(false);
							checkSimButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
						}
					} else {
						phoneFilled = false;
						opaqueView.setVisibility(View.VISIBLE);
						checkSimButton.setEnabled(false);
						checkSimButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
					}
				}
			}
		});
		// All three ID-field watchers report mode 0 after every change, so even text set by code
		// is first recorded as typed; scan handlers report their own mode afterwards.
		idCardWatcher = new IdCardNumberWatcher(idNumberClear, idNumberEdit, inputStateListener);
		idNameEdit.addTextChangedListener(new IdNameClearWatcher(idNameClear, idNameEdit, inputStateListener));
		idNumberEdit.addTextChangedListener(idCardWatcher);

		idAddressEdit.addTextChangedListener(new IdAddressClearWatcher(idAddressClear, idAddressEdit, inputStateListener));

		cardNumberEdit.setHint("请输入卡片上的卡号或者扫一扫");
	}

	private void initDialogs(){
		// 带进度条对话框
		orderLoadingDialog = DialogUtils.createProgressDialog(this, null, "正在获取订单数据，请稍等...", false);
		// Reused for each run: loading during the first order query, SIM check until
		// CheckSimInfoTask finishes, upload until UploadUserInfoTask finishes.
		simCheckDialog = DialogUtils.createProgressDialog(this, null, "正在查询SIM信息，请稍等...", false);
		uploadDialog = DialogUtils.createProgressDialog(this, null, "正在上传资料，请稍等...", false);
	}

	/**
	 * Runs on every resume; serviceBound stops a second bind, and a failed bindService leaves it
	 * false so the next resume tries again.
	 */
	private void bindAuthService() {
		if (serviceBound) {
			return;
		}
		Intent intent = new Intent(this, AuthService.class);
		serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

    /**
     * Refills the form from the stored draft when the server reports the same pending or rejected
     * order. Setting the numbers and ID fields runs their watchers, which reformat the text and
     * update the flags. Photos come back only when their files still exist, and the saved input
     * modes are restored last so they replace the mode-0 reports that the setText calls make.
     */
    private void fillFromModel() {
        if (whiteCardData == null) {
            return;
        }
        // Only an 11-digit stored phone number is used; it is the raw form that the watcher
        // reformats into 13 characters.
        if (!TextUtils.isEmpty(whiteCardData.getPhoneNo()) && whiteCardData.getPhoneNo().length() == 11) {
            phoneNumberEdit.setText(whiteCardData.getPhoneNo());
        }
        if (!TextUtils.isEmpty(whiteCardData.getCardNo())) {
            cardNumberEdit.setText(whiteCardData.getCardNo());
        }
        // A stored plan is shown with its add-on list, and the overlay is removed so the plan can
        // be changed without a new SIM check.
        if (whiteCardData.getPackageInfoDomain() != null) {
	        orderPlanText.setText(whiteCardData.getPackageInfoDomain().getPackageName());
			orderPlanText.setVisibility(View.VISIBLE);
			changeOrderText.setText("更改套餐");
			changeOrderText.setTextColor(getResources().getColor(R.color.orange));
			opaqueView.setVisibility(View.GONE);
			packageListView.setVisibility(View.VISIBLE);
			updateSubmitButton();
        }
        List<OptionalPackageInfoDomain> list = whiteCardData.getOptionalPackageInfoDomainList();
        if (list != null) {
            packageAdapter.setPackages(list);
        }
        if (!TextUtils.isEmpty(whiteCardData.getIdCardName())) {
            idNameEdit.setText(whiteCardData.getIdCardName());
        }
        if (!TextUtils.isEmpty(whiteCardData.getIdCardNo())) {
			idNumberEdit.setText(whiteCardData.getIdCardNo());
        }
        if (!TextUtils.isEmpty(whiteCardData.getIdCardAddr())) {
            idAddressEdit.setText(whiteCardData.getIdCardAddr());
        }
		if (!TextUtils.isEmpty(whiteCardData.getDevSN())) {
			deviceSn = whiteCardData.getDevSN();
		}
		if (!TextUtils.isEmpty(whiteCardData.getDevMac())) {
			deviceMac = whiteCardData.getDevMac();
		}
		if (!TextUtils.isEmpty(whiteCardData.getDeadLine())) {
			deadLine = whiteCardData.getDeadLine();
		}
        // Type codes for showPhotoFromFile: 8196 avatar, 8193 front, 8194 hand-held, 8195 back.
        if (!TextUtils.isEmpty(whiteCardData.getAvatarPath())) {
            File file = new File(whiteCardData.getAvatarPath());
            if (file.exists()) {
                avatarFile = file;
                showPhotoFromFile(8196, avatarFile.getAbsolutePath());
            }
        }
        if (!TextUtils.isEmpty(whiteCardData.getPosPhotoPath())) {
            File file = new File(whiteCardData.getPosPhotoPath());
            if (file.exists()) {
                positivePhotoFile = file;
                showPhotoFromFile(8193, positivePhotoFile.getAbsolutePath());
            }
        }
        if (!TextUtils.isEmpty(whiteCardData.getPosHandPhotoPath())) {
            File file = new File(whiteCardData.getPosHandPhotoPath());
            if (file.exists()) {
                positiveHandPhotoFile = file;
                showPhotoFromFile(8194, positiveHandPhotoFile.getAbsolutePath());
            }
        }
        if (!TextUtils.isEmpty(whiteCardData.getNegPhotoPath())) {
            File file = new File(whiteCardData.getNegPhotoPath());
            if (file.exists()) {
                backPhotoFile = file;
                showPhotoFromFile(8195, backPhotoFile.getAbsolutePath());
            }
        }
        // Restored after the ID fields were set, so the watchers' mode-0 reports cannot overwrite
        // the saved value.
        hasInput = whiteCardData.isHasInput();
        if (!TextUtils.isEmpty(whiteCardData.getCurrIdCardMode())) {
            idCardMode = whiteCardData.getCurrIdCardMode();
        }
        if (!TextUtils.isEmpty(whiteCardData.getCurrPosPhotoMode())) {
            posPhotoMode = whiteCardData.getCurrPosPhotoMode();
        }
        if (!TextUtils.isEmpty(whiteCardData.getCurrNegPhotoMode())) {
            negPhotoMode = whiteCardData.getCurrNegPhotoMode();
        }
		if (!TextUtils.isEmpty(whiteCardData.getCurrPosHandPhotoMode())) {
			posHandPhotoMode = whiteCardData.getCurrPosHandPhotoMode();
		}
        updateSubmitButton();
    }
    /**
     * Used when the server's order differs from the stored draft: copies the phone number only
     * when it has 11 characters, and the card number only when it has exactly 4.
     */
    private void applyOrderData(HttpUpdateAuditingOrderRspDomain data) {
        if (!TextUtils.isEmpty(data.getData().getPhoneNumber()) && data.getData().getPhoneNumber().length() == 11) {
            phoneNumberEdit.setText(data.getData().getPhoneNumber());
        }
        if (!TextUtils.isEmpty(data.getData().getCardNumber()) && data.getData().getCardNumber().length() == 4) {
            cardNumberEdit.setText(data.getData().getCardNumber());
        }
    }
    /**
     * Both focus flags change together; with them off the fields cannot take focus or typing, so
     * only scan results can fill them.
     */
    private void setIdFieldsFocusable(boolean enabled) {
        if (enabled) {
            idAddressEdit.setFocusable(true);
            idAddressEdit.setFocusableInTouchMode(true);
            idNameEdit.setFocusable(true);
            idNameEdit.setFocusableInTouchMode(true);
            idNumberEdit.setFocusable(true);
            idNumberEdit.setFocusableInTouchMode(true);
        } else {
            idAddressEdit.setFocusable(false);
            idAddressEdit.setFocusableInTouchMode(false);
            idNameEdit.setFocusable(false);
            idNameEdit.setFocusableInTouchMode(false);
            idNumberEdit.setFocusable(false);
            idNumberEdit.setFocusableInTouchMode(false);
        }
    }

	/**
	 * Enables submission only when every rule holds, checked in this order: full phone (13) and
	 * card (22) numbers, required photos, non-empty ID name, address and number, a chosen plan and
	 * the agreement ticked. The first failing rule disables the button, and the button's colour
	 * and state change only when its state actually changes.
	 */
	private void updateSubmitButton() {

		if(phoneNumberEdit.length() < 13){
			disableSubmitButton();
		}else if(cardNumberEdit.length() < 22){
			// Photo rules read getPicsNeededPerms as front, back and hand-held at indexes 0, 1 and
			// 2. A photo is optional only when that entry exists and is not "2"; with no store or
			// no array it is required. E.g. ["2","1","1"] without a front photo disables
			// submission, while ["1","1","1"] lets it pass with no photos at all.
			disableSubmitButton();
		// 配置为"2"的照片必须已提供
		}else if(!(cardModeConfig != null && cardModeConfig.getPicsNeededPerms() != null&&!TextUtils.equals(cardModeConfig.getPicsNeededPerms()[0], "2") || positivePhotoSet)) {
			if (commitButton.isEnabled()) {
				commitButton.setTextColor(0xFFA2A2A2);
				commitButton.setEnabled(false);
			}
		}else if(!(cardModeConfig != null && cardModeConfig.getPicsNeededPerms() != null &&!TextUtils.equals(cardModeConfig.getPicsNeededPerms()[1], "2")||backPhotoSet)){
			if (commitButton.isEnabled()) {
				commitButton.setTextColor(0xFFA2A2A2);
				commitButton.setEnabled(false);
			}
		}else if(!(cardModeConfig != null&&cardModeConfig.getPicsNeededPerms() != null&&!TextUtils.equals(cardModeConfig.getPicsNeededPerms()[2], "2") || posHandPhotoSet)){
			if (commitButton.isEnabled()) {
				commitButton.setTextColor(0xFFA2A2A2);
				commitButton.setEnabled(false);
			}
		} else if (idNameEdit.length() < 1) {
			if (commitButton.isEnabled()) {
				commitButton.setTextColor(0xFFA2A2A2);
				commitButton.setEnabled(false);
			}
		} else if (idAddressEdit.length() < 1) {
			if (commitButton.isEnabled()) {
				commitButton.setTextColor(0xFFA2A2A2);
				commitButton.setEnabled(false);
			}
		} else if (idNumberEdit.length() < 1) {
			if (commitButton.isEnabled()) {
				commitButton.setTextColor(0xFFA2A2A2);
				commitButton.setEnabled(false);
			}
		}else if(orderPlanText.getVisibility()!=View.VISIBLE){
			if (commitButton.isEnabled()) {
				commitButton.setTextColor(0xFFA2A2A2);
				commitButton.setEnabled(false);
			}
		}else if(!agreeCheckBox.isChecked()){
			if (commitButton.isEnabled()) {
				commitButton.setTextColor(0xFFA2A2A2);
				commitButton.setEnabled(false);
			}
		} else {
			if (!commitButton.isEnabled()) {
				commitButton.setEnabled(true);
				commitButton.setTextColor(Color.WHITE);
			}
		}
	}
	/**
	 * Greys out and disables submission only if it is currently enabled.
	 */
	private void disableSubmitButton() {
		if (commitButton.isEnabled()) {
			commitButton.setTextColor(0xFFA2A2A2);
			commitButton.setEnabled(false);
		}
	}

	/**
	 * Returns the whole form to its starting state with the ID card as document type; the reset
	 * button and the buttons of the approved and rejected dialogs use it. refreshDocumentType runs
	 * first so labels and placeholders match the ID card before the fields and photos are cleared.
	 */
	private void resetAll() {

		docType = "1";
		idCardOption.setChecked(true);
		idCardOption.setTextColor(getResources().getColor(R.color.orange_text_color));
		Drawable nav_up = getResources().getDrawable(R.drawable.ic_choose_documents);
		if (nav_up != null) {
			nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
		}
		idCardOption.setCompoundDrawables(nav_up, null, null, null);

		passportOption.setChecked(false);
		passportOption.setTextColor(getResources().getColor(R.color.textColorBlack));
		passportOption.setCompoundDrawables(null, null, null, null);

		militaryOption.setChecked(false);
		militaryOption.setTextColor(getResources().getColor(R.color.textColorBlack));
		militaryOption.setCompoundDrawables(null, null, null, null);

		refreshDocumentType();
		clearPhoneAndCard();
		clearPackageSelection();
		clearIdCardFields();
		noteEdit.setText("");
        noteEdit.setFocusable(true);
        noteEdit.setFocusableInTouchMode(true);
	}

	/**
	 * Emptying both fields runs their watchers, which clear phoneFilled and cardFilled, disable
	 * the check button and bring back the overlay; focus then moves to the phone field.
	 */
	private void clearPhoneAndCard() {
		phoneNumberEdit.setText("");
		phoneNumberEdit.setFocusable(true);
		phoneNumberEdit.setFocusableInTouchMode(true);
		cardNumberEdit.setText("");
		cardNumberEdit.setFocusable(true);
		cardNumberEdit.setFocusableInTouchMode(true);
		phoneNumberEdit.requestFocusFromTouch();
	}

	/**
	 * Clears the chosen plan and add-ons in the model too, so a later submit or restore cannot
	 * reuse them, and shows the plan and add-on headers in their unselected green state.
	 */
	private void clearPackageSelection() {
		if (whiteCardData != null) {
			whiteCardData.setPackageInfoDomain(null);
			whiteCardData.setOptionalPackageInfoDomainList(null);
		}
		orderPlanText.setVisibility(View.GONE);
		packageListView.setVisibility(View.GONE);
		changeOrderText.setText("选择套餐");
		changeOrderText.setTextColor(getResources().getColor(R.color.dial_green));
		headPackageText.setText("选择可选包");
		headPackageText.setTextColor(getResources().getColor(R.color.dial_green));
	}

	private void clearIdCardFields() {
		idAddressEdit.setText("");
		idNameEdit.setText("");
		idNumberEdit.setText("");
		hasInput = false;
		clearPhotos();
	}

	/**
	 * Drops all four photos: the slots get the ID-card placeholder images, the flags, modes and
	 * files are cleared, and every bitmap is recycled.
	 */
	private void clearPhotos() {
		// 清除已拍照片
		positiveImage.setImageResource(R.drawable.pic_card_new_f);
		positiveHandImage.setImageResource(R.drawable.pic_card_new_t);
		backImage.setImageResource(R.drawable.pic_card_new_s);
		positivePhotoSet = false;
		posHandPhotoSet = false;
		backPhotoSet = false;
        idCardMode = "";
        posPhotoMode = "";
		posHandPhotoMode = "";
		negPhotoMode = "";
        positivePhotoFile = null;
		positiveHandPhotoFile = null;
        backPhotoFile = null;
		avatarFile = null;
		if (backPhotoBitmap != null && !backPhotoBitmap.isRecycled()) {
			backPhotoBitmap.recycle();
			backPhotoBitmap = null;
		}
		if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
			positivePhotoBitmap.recycle();
			positivePhotoBitmap = null;
		}
		if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
			positiveHandPhotoBitmap.recycle();
			positiveHandPhotoBitmap = null;
		}
		if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
			avatarBitmap.recycle();
			avatarBitmap = null;
		}
		disableSubmitButton();
        // Resets the ID-number watcher's guard so a stale flag cannot make the next text set there
        // skip formatting.
        idCardWatcher.resetFormatGuard();
	}

	/**
	 * Checks the typed card and phone numbers with the server. The progress dialog doubles as a
	 * busy flag, so a second tap while it shows is ignored, and the keyboard is hidden first.
	 * Display spaces are removed, and the outcome reaches showSimCheckPassed or showSimCheckResult
	 * through activityHandler.
	 */
	private void submitSimCheck() {
		RegistrationInfo registration = RegistrationStore.getInfo(appContext);
		if (registration == null) {
			SuperToastFactory.makeToast(appContext, "登录超时，请重新登录！", SuperToast.a_2.f, 4500).show();
			Intent intent = new Intent();
			intent.setClass(OpenWhiteCardActivity.this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			RegistrationStore.clearInfo(appContext);
			finish();
			return;
		}
		if (!NetworkUtils2.isNetworkConnected(appContext)) {
			SuperToastFactory.makeToast(appContext, getString(R.string.common_net_discnnect_show_notice), SuperToast.a_2.f, 5500).show();
			return;
		}
		if (simCheckDialog.isShowing()) {
			return;
		}
		boolean active = inputMethodManager.isActive();
		// 如果卡号获取焦点
		if (cardNumberEdit.isFocused() && active) {
			inputMethodManager.hideSoftInputFromWindow(cardNumberEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// 如果手机号码获取焦点
		if (phoneNumberEdit.isFocused() && active) {
			inputMethodManager.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		simCheckDialog.show();

		String phoneNumber = phoneNumberEdit.getText().toString().replaceAll(" ", "");
		String cardNumber = cardNumberEdit.getText().toString().replaceAll(" ", "");
		long currentTime = System.currentTimeMillis();
		String signature = registration.generateToken(currentTime);
		new CheckSimInfoTask(signature, cardNumber, phoneNumber, 1, String.valueOf(currentTime)).execute();

	}

	/**
	 * Collects the form, copies it into whiteCardData and starts the upload. The submit button is
	 * enabled only while a plan is shown, so the plan read below is expected to be set. Device
	 * serial and MAC go out only when the permission store maps the input state to mode "1" or
	 * "5"; otherwise both are blanked.
	 */
	private void submitOpenCard() {
		RegistrationInfo registration = RegistrationStore.getInfo(appContext);
		if (registration == null) {
			SuperToastFactory.makeToast(appContext, "登录超时，请重新登录！", SuperToast.a_2.f, 4500).show();
			Intent intent = new Intent();
			intent.setClass(OpenWhiteCardActivity.this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			RegistrationStore.clearInfo(appContext);
			finish();
			return;
		}
		if (!NetworkUtils2.isNetworkConnected(appContext)) {
			SuperToastFactory.makeToast(appContext, getString(R.string.common_net_discnnect_show_notice), SuperToast.a_2.f, 5500).show();
			return;
		}
		// Shown before the task starts and dismissed in UploadUserInfoTask.onPostExecute.
		uploadDialog.show();
		String cardNumber = cardNumberEdit.getText().toString().replaceAll(" ", "");
		String phoneNumber = phoneNumberEdit.getText().toString().replaceAll(" ", "");
		String idName = idNameEdit.getText().toString();
		String idNumber = idNumberEdit.getText().toString().replaceAll(" ", "");
		String idAddress = idAddressEdit.getText().toString();
		String note = noteEdit.getText().toString().trim();
		long currentTime = System.currentTimeMillis();
		String signature = registration.generateToken(currentTime);
		// Stays null without a permission store; String.valueOf then sends the text "null".
		String modeSelect = null;
		if (cardModeConfig != null) {
			modeSelect = cardModeConfig.adaptPerm(hasInput, idCardMode);
		}
		if (!TextUtils.equals(modeSelect, "1") && !TextUtils.equals(modeSelect, "5")) {
			deviceSn = "";
			deviceMac = "";
		}
        // 保存开白卡资料
        whiteCardData.setPhoneNo(phoneNumber);
        // The draft is written only to the in-memory model here; onUploadSuccess saves it once the
        // server returns an order number.
        whiteCardData.setCardNo(cardNumber);
        whiteCardData.setIdCardName(idName);
        whiteCardData.setIdCardNo(idNumber);
        whiteCardData.setIdCardAddr(idAddress);
		whiteCardData.setDevSN(deviceSn);
		whiteCardData.setDevMac(deviceMac);
        whiteCardData.setHasInput(hasInput);
        whiteCardData.setCurrIdCardMode(idCardMode);
        whiteCardData.setCurrPosPhotoMode(posPhotoMode);
		whiteCardData.setCurrPosHandPhotoMode(posHandPhotoMode);
        whiteCardData.setCurrNegPhotoMode(negPhotoMode);
		// The model keeps the deadline as received, possibly null, while the upload gets an empty
		// string in that case.
		whiteCardData.setDeadLine(deadLine);
		if(deadLine==null){
			deadLine="";
		}

		// Plan and add-ons travel as one comma list each, plan first: plan P with add-ons A and B
		// gives the ids "P,A,B", and the names are joined the same way.
		String packageIds = whiteCardData.getPackageInfoDomain().getPackageId();
		String packageNames =whiteCardData.getPackageInfoDomain().getPackageName();
		List<OptionalPackageInfoDomain> packageInfos = whiteCardData.getOptionalPackageInfoDomainList();
		if((packageInfos != null) && (packageInfos.size() > 0)){
			for(int i=0;i<packageInfos.size();i++){
				packageIds += ","+packageInfos.get(i).getPackageId();
				packageNames += ","+packageInfos.get(i).getPackageName();
			}
		}
		// The bitmaps are passed as references and encoded later on the background thread.
		new UploadUserInfoTask(cardNumber,
				phoneNumber,
				idName,
				docType,
				idNumber,
				idAddress,
				positivePhotoBitmap,
				backPhotoBitmap,
				avatarBitmap,
				signature,
				String.valueOf(modeSelect),
				deviceSn,
				deviceMac,
				String.valueOf(currentTime),
				note,
				deadLine,
				positiveHandPhotoBitmap,
				packageIds,packageNames).execute();
	}

	/**
	 * Checks the camera output for the front photo after request 65553. The preset file is used
	 * when it exists; otherwise the path behind the returned data URI is tried. Each failure
	 * clears the slot and shows a toast, and the method returns true only when positivePhotoFile
	 * points to an existing file.
	 */
	private boolean resolvePositivePhoto(Intent data) {
		boolean existing = false;
		if (positivePhotoFile == null) {
			clearPositivePhoto();
		} else if (!positivePhotoFile.exists()) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					String path = getFilePathFromUri(appContext, uri);
					if (!TextUtils.isEmpty(path)) {
						positivePhotoFile = new File(path);
						if (!positivePhotoFile.exists()) {
							clearPositivePhoto();
						} else {
							existing = true;
						}
					} else {
						clearPositivePhoto();
					}
				} else {
					clearPositivePhoto();
				}
			} else {
				clearPositivePhoto();
			}
		} else {
			existing = true;
		}
		return existing;
	}

	/**
	 * Resets the front slot to the placeholder of the current document type, drops its bitmap and
	 * mode, re-evaluates submission and asks the user to shoot again.
	 */
	private void clearPositivePhoto() {
		positivePhotoFile = null;
		positivePhotoSet = false;
		if (TextUtils.equals(docType, "1")) {
			positiveImage.setImageResource(R.drawable.pic_card_new_f);
		} else if (TextUtils.equals(docType, "3")) {
			positiveImage.setImageResource(R.drawable.pic_passport_f);
		} else if (TextUtils.equals(docType, "2")) {
			positiveImage.setImageResource(R.drawable.pic_officers_f);
		}
		posPhotoMode = "";
		if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
			positivePhotoBitmap.recycle();
			positivePhotoBitmap = null;
		}

		updateSubmitButton();
		SuperToastFactory.makeToast(appContext, "无法找到指定的照片，请重新拍照！", SuperToast.a_2.h, 5000).show();
	}

	/**
	 * Same steps as resolvePositivePhoto, for the hand-held slot after request 65809.
	 */
	private boolean resolvePosHandPhoto(Intent data) {
		boolean existing = false;
		if (positiveHandPhotoFile == null) {
			clearPosHandPhoto();
		} else if (!positiveHandPhotoFile.exists()) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					String path = getFilePathFromUri(appContext, uri);
					if (!TextUtils.isEmpty(path)) {
						positiveHandPhotoFile = new File(path);
						if (!positiveHandPhotoFile.exists()) {
							clearPosHandPhoto();
						} else {
							existing = true;
						}
					} else {
						clearPosHandPhoto();
					}
				} else {
					clearPosHandPhoto();
				}
			} else {
				clearPosHandPhoto();
			}
		} else {
			existing = true;
		}
		return existing;
	}

	/**
	 * Hand-held counterpart of clearPositivePhoto, with the hand-held placeholders.
	 */
	private void clearPosHandPhoto() {
		positiveHandPhotoFile = null;
		posHandPhotoSet = false;
		if (TextUtils.equals(docType, "1")) {
			positiveHandImage.setImageResource(R.drawable.pic_card_new_t);
		} else if (TextUtils.equals(docType, "3")) {
			positiveHandImage.setImageResource(R.drawable.pic_illustration_passport);
		} else if (TextUtils.equals(docType, "2")) {
			positiveHandImage.setImageResource(R.drawable.pic_illustration_officers);
		}
		posHandPhotoMode = "";
		if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
			positiveHandPhotoBitmap.recycle();
			positiveHandPhotoBitmap = null;
		}

		updateSubmitButton();
		SuperToastFactory.makeToast(appContext, "无法找到指定的照片，请重新拍！", SuperToast.a_2.h, 5000).show();
	}

	/**
	 * Same steps as resolvePositivePhoto, for the back slot after request 65554.
	 */
	private boolean resolveBackPhoto(Intent data) {
		boolean existing = false;
		if (backPhotoFile == null) {
			clearBackPhoto();
		} else if (!backPhotoFile.exists()) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					String path = getFilePathFromUri(appContext, uri);
					if (!TextUtils.isEmpty(path)) {
						backPhotoFile = new File(path);
						if (!backPhotoFile.exists()) {
							clearBackPhoto();
						} else {
							existing = true;
						}
					} else {
						clearBackPhoto();
					}
				} else {
					clearBackPhoto();
				}
			} else {
				clearBackPhoto();
			}
		} else {
			existing = true;
		}
		return existing;
	}

	/**
	 * Back-slot counterpart of clearPositivePhoto, with the back placeholders.
	 */
	private void clearBackPhoto() {
		backPhotoFile = null;
		backPhotoSet = false;
		if (TextUtils.equals(docType, "1")) {
			backImage.setImageResource(R.drawable.pic_card_new_s);
		} else if (TextUtils.equals(docType, "3")) {
			backImage.setImageResource(R.drawable.pic_passport_s);
		} else if (TextUtils.equals(docType, "2")) {
			backImage.setImageResource(R.drawable.pic_officers_s);
		}
		negPhotoMode = "";
		if (backPhotoBitmap != null && !backPhotoBitmap.isRecycled()) {
			backPhotoBitmap.recycle();
			backPhotoBitmap = null;
		}

		updateSubmitButton();
		SuperToastFactory.makeToast(appContext, "无法找到指定的照片，请重新拍照！", SuperToast.a_2.h, 5000).show();
	}

	/**
	 * Opens the camera recognizer for the current document type, passing 2 for ID cards and any
	 * other type and 13 for passports. With a permission set, the values "4", "3" and "2" switch
	 * on the three flags passed to the recognizer; with no set all three are on. Example: the set
	 * {"2","9"} turns on only the last flag.
	 */
	private void launchCameraIdScanner() {
		Intent intent;
		int mode;
		Set<String> validModes;
		if (TextUtils.equals(docType, "1")) {
			mode = 2;
			if (cardModeConfig == null) {
				validModes = null;
			} else {
				validModes = cardModeConfig.getIdCardPerms();
			}
		} else if (TextUtils.equals(docType, "3")) {
			mode = 13;
			if (cardModeConfig == null) {
				validModes = null;
			} else {
				validModes = cardModeConfig.getPassportPerms();
			}
		} else {
			// Military IDs and any other type use mode 2 with no permission filtering.
			mode = 2;
			validModes = null;
		}

		if (validModes == null) {
			intent = CameraActivity.newIntent(this, mode, "DALBELIA_DEV_CODE", true, true, true);
		} else {
			boolean autopermit = false;
			boolean multiport = false;
			boolean carport = false;
			for (String dat : validModes) {
				if (TextUtils.equals("4", dat)) {
					autopermit = true;
				} else if (TextUtils.equals("3", dat)) {
					multiport = true;
				} else if (TextUtils.equals("2", dat)) {
					carport = true;
				}
			}
			intent = CameraActivity.newIntent(this, mode, "DALBELIA_DEV_CODE", autopermit, multiport, carport);
		}
		startActivityForResult(intent, 65557);
	}

	/**
	 * Returns while pendingScan is set; onActivityResult clears it on every result. With a focused
	 * view the keyboard is hidden and the camera recognizer opens 400 ms later; without one the
	 * launch is posted at once.
	 */
	private void scanIdCardByCamera() {
		if (pendingScan) {
			return;
		}
		Runnable postCameraScreenTask;
		if (inputMethodManager.isActive()) {
			View view = getWindow().getCurrentFocus();
			if (view == null) {
				postCameraScreenTask = cameraRunnable;
				activityHandler.post(postCameraScreenTask);
			} else {
				inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				postCameraScreenTask = cameraRunnable;
				activityHandler.postDelayed(postCameraScreenTask, 400L);
			}
		} else {
			postCameraScreenTask = cameraRunnable;
			activityHandler.post(postCameraScreenTask);
		}
	}

	/**
	 * Same keyboard handling as the camera scan, then opens the card-reader screen.
	 */
	private void scanIdCardByMachine() {
		if (pendingScan) {
			return;
		}
		Runnable postMachineScreenTask;
		if (inputMethodManager.isActive()) {
			View view = getWindow().getCurrentFocus();
			if (view == null) {
				postMachineScreenTask = machineRunnable;
				activityHandler.post(postMachineScreenTask);
			} else {
				inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				postMachineScreenTask = machineRunnable;
				activityHandler.postDelayed(postMachineScreenTask, 400L);
			}
		} else {
			postMachineScreenTask = machineRunnable;
			activityHandler.post(postMachineScreenTask);
		}
	}

	/**
	 * Same keyboard handling as the camera scan, then opens the NFC reader screen; onClick has
	 * already checked that NFC is switched on.
	 */
	private void scanIdCardByNfc() {
		if (pendingScan) {
			return;
		}
		Runnable postNfcScreenTask;
		if (inputMethodManager.isActive()) {
			View view = getWindow().getCurrentFocus();
			if (view == null) {
				postNfcScreenTask = nfcRunnable;
				activityHandler.post(postNfcScreenTask);
			} else {
				inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				postNfcScreenTask = nfcRunnable;
				activityHandler.postDelayed(postNfcScreenTask, 400L);
			}
		} else {
			postNfcScreenTask = nfcRunnable;
			activityHandler.post(postNfcScreenTask);
		}
	}

	/**
	 * Opens the code scanner, hiding the keyboard first; the delayed launch is posted only when a
	 * view holds focus while the keyboard is active.
	 */
	private void scanQrCode() {
		if (inputMethodManager.isActive()) {
			View view = getWindow().getCurrentFocus();
			if (view != null) {
				inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				activityHandler.postDelayed(qrRunnable, 400L);
			}
		} else {
			activityHandler.post(qrRunnable);
		}
	}

	/**
	 * Turns a picker or camera URI into a file path. No scheme or a file scheme uses the URI path
	 * directly, and a content URI is looked up in its media DATA column. Any other scheme, an
	 * empty cursor or a missing column gives null, and the cursor is closed after the lookup.
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		String path = null;
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme == null) {
				path = uri.getPath();
			} else if (ContentResolver.SCHEME_FILE.equals(scheme))
				path = uri.getPath();
			else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
						if (index > -1) {
							path = cursor.getString(index);
						}
					}
					cursor.close();
				}
			}
		}
		return path;
	}

	// camera
	private void launchCameraForPhoto(int type) {
		// Opens the system camera for one photo slot without the source dialog. A new file under
		// DCIM/Camera, named from the pattern img_yyyyMMdd_HHmmss.jpg, becomes the camera's output
		// target. The slot's flag, placeholder and bitmap are reset first, so a cancelled shot
		// leaves the slot empty. Type 8193 uses request 65553, 8194 uses 65809, and any other type
		// the back slot with 65554.
		File dir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
		dir.mkdirs();
		Intent intent;
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'img'_yyyyMMdd_HHmmss", Locale.getDefault());
		String cardImageName = dateFormat.format(date) + ".jpg";
		int code;
		intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		if (type == 8193) {
			positivePhotoSet = false;
			if (TextUtils.equals(docType, "1")) {
				positiveImage.setImageResource(R.drawable.pic_card_new_f);
			} else if (TextUtils.equals(docType, "3")) {
				positiveImage.setImageResource(R.drawable.pic_passport_f);
			} else if (TextUtils.equals(docType, "2")) {
				positiveImage.setImageResource(R.drawable.pic_officers_f);
			}
			if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
				positivePhotoBitmap.recycle();
				positivePhotoBitmap = null;
			}
			code = 65553;
			positivePhotoFile = new File(dir, cardImageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(positivePhotoFile));
		} else if (type == 8194) {
			posHandPhotoSet = false;
			if (TextUtils.equals(docType, "1")) {
				positiveHandImage.setImageResource(R.drawable.pic_card_new_t);
			} else if (TextUtils.equals(docType, "3")) {
				positiveHandImage.setImageResource(R.drawable.pic_illustration_passport);
			} else if (TextUtils.equals(docType, "2")) {
				positiveHandImage.setImageResource(R.drawable.pic_illustration_officers);
			}
			if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
				positiveHandPhotoBitmap.recycle();
				positiveHandPhotoBitmap = null;
			}
			code = 65809;
			positiveHandPhotoFile = new File(dir, cardImageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(positiveHandPhotoFile));
		} else {
			backPhotoSet = false;
			if (TextUtils.equals(docType, "1")) {
				backImage.setImageResource(R.drawable.pic_card_new_s);
			} else if (TextUtils.equals(docType, "3")) {
				backImage.setImageResource(R.drawable.pic_passport_s);
			} else if (TextUtils.equals(docType, "2")) {
				backImage.setImageResource(R.drawable.pic_officers_s);
			}
			if (backPhotoBitmap != null && !backPhotoBitmap.isRecycled()) {
				backPhotoBitmap.recycle();
				backPhotoBitmap = null;
			}

			code = 65554;
			backPhotoFile = new File(dir, cardImageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(backPhotoFile));
		}

		// A device without a camera app throws ActivityNotFoundException, which is answered with a
		// toast.
		try {
			startActivityForResult(intent, code);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			SuperToastFactory.makeToast(appContext, "手机上没有可使用的图片，请重新选择！", SuperToast.a_2.h, 5000).show();
		}
	}

	/**
	 * Lets the user take the photo for a slot from the gallery or the camera. The gallery choice
	 * sets that slot's mode to "1" and opens the image picker with request 65555, 65811 or 65556.
	 * The camera choice sets mode "0" and repeats the steps of launchCameraForPhoto inline. Type
	 * 8193 is front, 8194 hand-held and anything else back.
	 */
	private void showPhotoSourceDialog(final int type) {
		final Dialog dialog = new Dialog(this, R.style.DisableDialogBorder);
		LayoutInflater inflater = LayoutInflater.from(appContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View dv = inflater.inflate(R.layout.pocketoffice_camera_dailog, null);
		dv.findViewById(R.id.tv_info_image).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type == 8193) {
					posPhotoMode = "1";
					Intent picker = ImagePickerActivity.createIntent(OpenWhiteCardActivity.this, 1, false);
					startActivityForResult(picker, 65555);
				} else if (type == 8194) {
					posHandPhotoMode = "1";
					Intent picker = ImagePickerActivity.createIntent(OpenWhiteCardActivity.this, 1, false);
					startActivityForResult(picker, 65811);
				} else {
					negPhotoMode = "1";
					Intent intent = ImagePickerActivity.createIntent(OpenWhiteCardActivity.this, 1, false);
					startActivityForResult(intent, 65556);
				}
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
		dv.findViewById(R.id.tv_info_camera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				File dir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
				dir.mkdirs();
				Intent intent;
				Date date = new Date(System.currentTimeMillis());
				SimpleDateFormat dateFormat = new SimpleDateFormat("'img'_yyyyMMdd_HHmmss", Locale.getDefault());
				String cardImageName = dateFormat.format(date) + ".jpg";
				int code;
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
				if (type == 8193) {
					posPhotoMode = "0";
					positivePhotoSet = false;
					if (TextUtils.equals(docType, "1")) {
						positiveImage.setImageResource(R.drawable.pic_card_new_f);
					} else if (TextUtils.equals(docType, "3")) {
						positiveImage.setImageResource(R.drawable.pic_passport_f);
					} else if (TextUtils.equals(docType, "2")) {
						positiveImage.setImageResource(R.drawable.pic_officers_f);
					}
					if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
						positivePhotoBitmap.recycle();
						positivePhotoBitmap = null;
					}
					code = 65553;
					positivePhotoFile = new File(dir, cardImageName);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(positivePhotoFile));
				} else if (type == 8194) {
					posHandPhotoMode = "0";
					posHandPhotoSet = false;
					if (TextUtils.equals(docType, "1")) {
						positiveHandImage.setImageResource(R.drawable.pic_card_new_t);
					} else if (TextUtils.equals(docType, "3")) {
						positiveHandImage.setImageResource(R.drawable.pic_illustration_passport);
					} else if (TextUtils.equals(docType, "2")) {
						positiveHandImage.setImageResource(R.drawable.pic_illustration_officers);
					}
					if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
						positiveHandPhotoBitmap.recycle();
						positiveHandPhotoBitmap = null;
					}
					code = 65809;
					positiveHandPhotoFile = new File(dir, cardImageName);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(positiveHandPhotoFile));
				} else {
					negPhotoMode = "0";
					backPhotoSet = false;
					if (TextUtils.equals(docType, "1")) {
						backImage.setImageResource(R.drawable.pic_card_new_s);
					} else if (TextUtils.equals(docType, "3")) {
						backImage.setImageResource(R.drawable.pic_passport_s);
					} else if (TextUtils.equals(docType, "2")) {
						backImage.setImageResource(R.drawable.pic_officers_s);
					}
					if (backPhotoBitmap != null && !backPhotoBitmap.isRecycled()) {
						backPhotoBitmap.recycle();
						backPhotoBitmap = null;
					}
					code = 65554;
					backPhotoFile = new File(dir, cardImageName);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(backPhotoFile));
				}
				try {
					startActivityForResult(intent, code);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					SuperToastFactory.makeToast(appContext, "手机上没有可使用的图片，请重新选择！", SuperToast.a_2.h, 5000).show();
				}
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
		dialog.setContentView(dv);
		try {
			dialog.show();
			WindowManager.LayoutParams par = dialog.getWindow().getAttributes();
			// This chooser takes three fifths of the screen width, e.g. 1080 / 5 * 3 = 648 px.
			par.width = DisplayUtils.screenWidth / 5 * 3;
			dialog.getWindow().setAttributes(par);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the countdown dialog for a pending order. The dialog and its views are built on the
	 * first call and reused, and while it is already showing a call does nothing. duration is in
	 * milliseconds and TimerView gets seconds, e.g. 300000 becomes 300.
	 */
	@SuppressLint("InflateParams")
    private void showUploadTimer(String status, String orderno, int duration) {
		if (timerDialog == null || !timerDialog.isShowing()) {
			LayoutInflater inflater = LayoutInflater.from(OpenWhiteCardActivity.this);
			View v = inflater.inflate(R.layout.dialog_timer, null);
			// The buttons are wired only once, when the dialog is first built.
			if (timerDialog == null) {
				timerDialog = new Dialog(this, R.style.DisableDialogBorder);
				timerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
				timerDialog.setCancelable(false);
				// 点击外部无反应
				timerDialog.setCanceledOnTouchOutside(false);
				timerNameText = (TextView) v.findViewById(R.id.tv_name);
				timerOrderText = (TextView) v.findViewById(R.id.tv_order);
				timerCloseButton = (Button) v.findViewById(R.id.btn_close);
				timerCloseButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The close button, enabled only after a timeout, restarts the five-minute
						// wait: it re-posts timeoutRunnable, restores the waiting text, queries at
						// once, and sets timeoutFlag so the next pending reply restarts the
						// countdown at 300 s.
						try {
							// 继续拉取状态
							mainHandler.postDelayed(timeoutRunnable, 300000L);
							timerNameText.setText("资料已上传，等待审核中");
							timerNameText.setTextColor(getResources().getColor(R.color.black));
							timerCloseButton.setTextColor(getResources().getColor(R.color.default_text_color));
							timerCloseButton.setEnabled(false);
							timeoutFlag = true;
							loadOrderStatus();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				});
				v.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// OK stops the countdown, closes the dialog and leaves the screen;
						// onDestroy then removes any poll still scheduled.
						try {
							timerView.reset();
							timerDialog.dismiss();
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

			timerNameText.setText(status);
			timerOrderText.setText(orderno);
			timerView.setLess(duration / 1000);
			timerView.reset();
			timerView.start();
			timerDialog.show();
		}
	}
	/**
	 * Encodes a bitmap for upload as Base64 JPEG. A first pass at quality 100 only measures the
	 * size. From 200 KB up both sides shrink by the square root of size / 200, so the area shrinks
	 * by that factor, and the final encode uses quality 80. Example: 800 KB at 1600x1200 gives a
	 * factor of 4 and a root of 2, so 800x600. Any exception yields an empty string, and
	 * synchronized lets only one call per activity run at a time.
	 */
	public synchronized String toBase64(Bitmap bitmap) {
		try {
			// 压缩
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, 100, baos);
			byte[] bits = baos.toByteArray();
			// Whole kilobytes, rounded down: 204799 bytes count as 199 and are not scaled.
			int length = bits.length / 1024;
			// 如果所得的文件大于200k
			if (length >= 200) {
				double scale = length / 200.0;
				double sqr = Math.sqrt(scale);
				double widthRate = bitmap.getWidth() / sqr;
				double heightRate = bitmap.getHeight() / sqr;

				bitmap = scaleBitmap(bitmap, widthRate, heightRate);
			}
			baos = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, 80, baos);
			bits = baos.toByteArray();
			String tmp = Base64.encodeToString(bits, Base64.DEFAULT);
			return (tmp != null) ? tmp : "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	private Bitmap scaleBitmap(Bitmap bitmap, double widthRate, double heightRate) {
		// 创建操作图片用的矩阵对象
		Matrix matrix = new Matrix();
		// 执行图片的缩放
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		// widthRate and heightRate hold the wanted width and height in pixels, so the matrix
		// scales by wanted / current, e.g. 800 / 1600 = 0.5, and createBitmap with filtering
		// builds the smaller copy.
		matrix.postScale((float) widthRate / width, (float) heightRate / height);
		return Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
	}
	/**
	 * Decodes a photo file for a slot at reduced size. A bounds-only decode reads the height, then
	 * the sample size is that height divided by 450, truncated and at least 1; a 4000-pixel-high
	 * photo gets 8 and decodes about 500 pixels high, and the decoder may round other values down
	 * to a power of two. The type picks the slot, the old bitmap is recycled and the slot flag
	 * set, and then the submit and reset buttons are refreshed.
	 */
	private void showPhotoFromFile(int type, String filepath) {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, bmpFactoryOptions);
		bmpFactoryOptions.inJustDecodeBounds = false;

		float targetHeight = 450.0F;
		int rate = (int) (bmpFactoryOptions.outHeight / targetHeight);
		if (rate <= 0) {
			rate = 1;
		}
		bmpFactoryOptions.inSampleSize = rate;
		Bitmap bmp = BitmapFactory.decodeFile(filepath, bmpFactoryOptions);
		if (type == 8193) {
			if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
				positivePhotoBitmap.recycle();
				positivePhotoBitmap = null;
			}
			positivePhotoBitmap = bmp;
			positiveImage.setImageBitmap(bmp);
			positivePhotoSet = true;
		} else if (type == 8194) {
			if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
				positiveHandPhotoBitmap.recycle();
				positiveHandPhotoBitmap = null;
			}
			positiveHandPhotoBitmap = bmp;
			positiveHandImage.setImageBitmap(bmp);
			posHandPhotoSet = true;
		} else if (type == 8195) {
			if (backPhotoBitmap != null && !backPhotoBitmap.isRecycled()) {
				backPhotoBitmap.recycle();
				backPhotoBitmap = null;
			}
			backPhotoBitmap = bmp;
			backImage.setImageBitmap(bmp);
			backPhotoSet = true;
		} else if (type == 8196) {
			if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
				avatarBitmap.recycle();
				avatarBitmap = null;
			}
			avatarBitmap = bmp;
		}

		updateSubmitButton();

		resetButton.setEnabled(true);
		resetButton.setTextColor(Color.WHITE);
	}
	/**
	 * Saves the scan-permission lists from an upload reply and applies them again; the
	 * refreshDocumentType call also empties the three ID fields.
	 */
	private void applyModes(ArrayList<String> idModes, ArrayList<String> passportModes , ArrayList<String> militaryModes) {
		if (cardModeConfig != null) {
			cardModeConfig.saveIdCardPerms(idModes);
			cardModeConfig.savePassportPerms(passportModes);
			cardModeConfig.saveMilitaryIdPerms(militaryModes);
		}
		refreshDocumentType();
	}

	/**
	 * Applies the current document type to the screen. An option whose permission set exists but
	 * is empty is hidden; if it was selected, the type falls back to ID card and the method
	 * restarts once, and the ID card option is never hidden. It then empties the ID fields, picks
	 * scan options from the permission set or fixed defaults, and sets labels, hints, number
	 * formatting and the placeholders of empty slots.
	 */
	private void refreshDocumentType() {
		// region 自动切换 CheckedTextView 可见性与选中状态

		// 护照, 当护照不在权限列表时, 隐藏护照选项
		if(cardModeConfig!=null&&cardModeConfig.getPassportPerms()!=null &&cardModeConfig.getPassportPerms().isEmpty()){
			passportOption.setVisibility(View.GONE);
			// 未显示时如果刚好选择了护照，则快速切换成身份证
			if (TextUtils.equals(docType, "3")) {
				// 1.身份证
				docType = "1";
				refreshDocumentType();
				return;
			}
		}else{
			passportOption.setVisibility(View.VISIBLE);
		}

		// 军官证, 当军官证不在权限列表时, 隐藏军官证选项
		if(cardModeConfig!=null&&cardModeConfig.getMilitaryIdPerms()!=null&&cardModeConfig.getMilitaryIdPerms().isEmpty()){
			militaryOption.setVisibility(View.GONE);
			// 未显示时如果刚好选择了军官证，则快速切换成身份证
			if (TextUtils.equals(docType, "2")) {
				// 1.身份证
				docType = "1";
				refreshDocumentType();
				return;
			}
		}else{
			militaryOption.setVisibility(View.VISIBLE);
		}

		// endregion

		hasInput = false;
		// Clearing the mode here and the three fields below means data scanned earlier has to be
		// scanned or typed again after a type change.
		idCardMode = "";
		// 清空 OCR 信息填充值
		idNameEdit.setText("");
		idNumberEdit.setText("");
		idAddressEdit.setText("");

		/** 身份证 */
		if (TextUtils.equals(docType, "1")) {
			Set<String> validModes;
			if (cardModeConfig == null) {
				validModes = null;
			} else {
				validModes = cardModeConfig.getIdCardPerms();
			}
			// Without a permission set an ID card allows typing, card reader, camera and NFC, with
			// NFC enabled only when an adapter exists.
			if (validModes == null) {
				setIdFieldsFocusable(true);
				machineScanLayout.setVisibility(View.VISIBLE);
				cameraScanLayout.setVisibility(View.VISIBLE);
				nfcScanLayout.setVisibility(View.VISIBLE);
				if (nfcAdapter != null) {
					nfcScanLayout.setEnabled(true);
				} else {
					nfcScanLayout.setEnabled(false);
				}
			} else {
				applyScanModes(validModes);
			}
			nameLabel.setText("姓名");
			numberLabel.setText("身份证号");
			addressLabel.setText("证件地址");

			idNameEdit.setHint("请保持与证件姓名一致");
			idNumberEdit.setHint("请输入18位证件号码");
			idAddressEdit.setHint("请输入证件上的住址");
			// Only ID-card numbers are grouped 6-4-4-4; passport and military numbers are kept as
			// entered.
			idCardWatcher.setFormatEnabled(true);

			// Placeholders replace only slots without a bitmap, so photos already taken stay
			// visible across type changes.
			if (positivePhotoBitmap == null) {
				positiveImage.setImageResource(R.drawable.pic_card_new_f);
			}
			if (positiveHandPhotoBitmap == null) {
				positiveHandImage.setImageResource(R.drawable.pic_card_new_t);
			}
			if (backPhotoBitmap == null) {
				backImage.setImageResource(R.drawable.pic_card_new_s);
			}
		/** 护照 */
		} else if (TextUtils.equals(docType, "3")) {
			Set<String> validModes;
			if (cardModeConfig == null) {
				validModes = null;
			} else {
				validModes = cardModeConfig.getPassportPerms();
			}
			// Default for passports without a permission set: typing and camera only.
			if (validModes == null) {
				setIdFieldsFocusable(true);
				machineScanLayout.setVisibility(View.GONE);
				cameraScanLayout.setVisibility(View.VISIBLE);
				nfcScanLayout.setVisibility(View.GONE);
			} else {
				applyScanModes(validModes);
			}
			nameLabel.setText("姓名");
			numberLabel.setText("护照号码");
			addressLabel.setText("签发地点");

			idNameEdit.setHint("请保持与证件姓名一致");
			idNumberEdit.setHint("请输入护照号码");
			idAddressEdit.setHint("请输入证件上的签发地点");
			idCardWatcher.setFormatEnabled(false);

			if (positivePhotoBitmap == null) {
				positiveImage.setImageResource(R.drawable.pic_passport_f);
			}
			if (positiveHandPhotoBitmap == null) {
				positiveHandImage.setImageResource(R.drawable.pic_illustration_passport);
			}
			if (backPhotoBitmap == null) {
				backImage.setImageResource(R.drawable.pic_passport_s);
			}
		/** 军官证 */
		} else if (TextUtils.equals(docType, "2")) {
			Set<String> validModes;
			if (cardModeConfig == null) {
				validModes = null;
			} else {
				validModes = cardModeConfig.getMilitaryIdPerms();
			}
			// Default for military IDs without a permission set: typing only, with no scan
			// options.
			if (validModes == null) {
				setIdFieldsFocusable(true);
				machineScanLayout.setVisibility(View.GONE);
				cameraScanLayout.setVisibility(View.GONE);
				nfcScanLayout.setVisibility(View.GONE);
			} else {
				applyScanModes(validModes);
			}
			nameLabel.setText("姓名");
			numberLabel.setText("军官证号");
			addressLabel.setText("发证机关");

			idNameEdit.setHint("请保持与证件姓名一致");
			idNumberEdit.setHint("请输入军官证编号");
			idAddressEdit.setHint("请输入证件上的发证机关");
			idCardWatcher.setFormatEnabled(false);

			if (positivePhotoBitmap == null) {
				positiveImage.setImageResource(R.drawable.pic_officers_f);
			}
			if (positiveHandPhotoBitmap == null) {
				positiveHandImage.setImageResource(R.drawable.pic_illustration_officers);
			}
			if (backPhotoBitmap == null) {
				backImage.setImageResource(R.drawable.pic_officers_s);
			}
		}
	}
	/** 0.手动输入 1.机具扫描 2/3/4.相机扫描 9.NFC扫描 */
	private void applyScanModes(Set<String> validModes) {
		// "0" allows typing, "1" shows the card-reader option, any of "2", "3" or "4" shows the
		// camera option, and "9" shows NFC, enabled only with an adapter; empty and unknown values
		// are skipped. Example: {"0","9"} gives typing and NFC only. A null set changes nothing.
		boolean idinput = false;
		boolean cardmachine = false;
		boolean camera = false;
		boolean nfc = false;
		if (validModes != null) {
			for (String dat : validModes) {
				if (!TextUtils.isEmpty(dat)) {
					if (TextUtils.equals("0", dat)) {
						idinput = true;
					} else if (TextUtils.equals("1", dat)) {
						cardmachine = true;
					} else if (TextUtils.equals("3", dat)
							|| TextUtils.equals("2", dat)
							|| TextUtils.equals("4", dat)) {
						camera = true;
					} else if (TextUtils.equals("9", dat)) {
						nfc = true;
					}
				}
			}
			if (idinput) {
				setIdFieldsFocusable(true);
			} else {
				setIdFieldsFocusable(false);
			}
			if (camera) {
				cameraScanLayout.setVisibility(View.VISIBLE);
			} else {
				cameraScanLayout.setVisibility(View.GONE);
			}
			if (cardmachine) {
				machineScanLayout.setVisibility(View.VISIBLE);
			} else {
				machineScanLayout.setVisibility(View.GONE);
			}
			if (nfc) {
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
	 * The stored photo permission decides in onClick whether the user may pick from the gallery
	 * (value "1" or none) or must use the camera; empty values are not stored.
	 */
	private void saveDocMode(String mode) {
		if (!TextUtils.isEmpty(mode) && cardModeConfig != null) {
			cardModeConfig.savePhotoPerm(mode);
		}
	}
	/**
	 * Stores the needed-photos setting that updateSubmitButton reads; empty values are ignored.
	 */
	private void savePhotoMode(String mode) {
		if (!TextUtils.isEmpty(mode) && cardModeConfig != null) {
			cardModeConfig.savePicsNeededPerms(mode);
		}
	}
	/**
	 * The pattern also accepts an empty string, so the caller checks for emptiness itself.
	 */
	private boolean isDigits(String value) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(value).matches();
	}
	@Override
	protected void onResume() {
		super.onResume();
		bindAuthService();
	}

	/**
	 * Routes clicks from the views registered in initViews by their id.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_open_white_card_scan_code:
				scanQrCode();
				break;
			case R.id.iv_open_white_card_card_num_clear:
				cardNumberEdit.setText("");
				break;
			case R.id.iv_open_white_card_phone_num_clear:
				phoneNumberEdit.setText("");
				break;
			// Opens the plan picker page with the current plan id, empty when none, and both
			// numbers without spaces; the choice comes back under request 65559.
			case R.id.tv_open_white_card_change_order:
				Intent intent2 = new Intent(appContext, OpenCardHandlerPackageWebActivity.class);
				String url = ServerEndpoints.buildUrl("/eas/whiteCard/list_meal.html", 3, 1) + "?time=" + System.currentTimeMillis();
				intent2.putExtra("titleContent", "选择套餐");
				String packageId ="";
				if(whiteCardData !=null&&whiteCardData.getPackageInfoDomain()!=null){
					packageId = whiteCardData.getPackageInfoDomain().getPackageId();//套餐id
				}
				String jsData = "{\"mealId\":\"" + packageId+"\",\"phoneNumber\":\""+
						phoneNumberEdit.getText().toString().replaceAll(" ", "")+"\",\"cardNumber\":\""+
						cardNumberEdit.getText().toString().replaceAll(" ", "")+"\"}";
				intent2.putExtra("option", jsData);
				intent2.putExtra("url", url);
				intent2.putExtra("detailTitleContent","套餐详情");
				startActivityForResult(intent2, 65559);
				break;
			case R.id.ll_open_white_card_scan_id_card_by_machine:
				scanIdCardByMachine();
				break;
			case R.id.ll_open_white_card_scan_id_card_by_camera:
				scanIdCardByCamera();
				break;
			case R.id.ll_open_white_card_scan_id_card_by_nfc:
				// The NFC row is enabled only when an adapter exists, so an adapter is expected
				// here; with NFC switched off in settings the user is told to enable it.
				if (!nfcAdapter.isEnabled()) { //检测是否开启了NFC
					Toast.makeText(appContext, "NFC功能未启用，请在系统设置中先启用NFC功能！", Toast.LENGTH_LONG).show();
				} else {
					scanIdCardByNfc();
				}
				break;
			case R.id.iv_identity_card_img_positive:
				// No store, no photo permission or permission "1" lets the user choose gallery or
				// camera; any other value goes straight to the camera with mode "0".
				if (cardModeConfig == null ||cardModeConfig.getPhotoPerm() == null ||TextUtils.equals(cardModeConfig.getPhotoPerm(), "1")) {
					showPhotoSourceDialog(8193);
				} else {
					posPhotoMode = "0";
					launchCameraForPhoto(8193);
				}
				break;
			case R.id.iv_identity_card_img_positive_hand:
				if (cardModeConfig == null ||cardModeConfig.getPhotoPerm() == null ||TextUtils.equals(cardModeConfig.getPhotoPerm(), "1")) {
					showPhotoSourceDialog(8194);
				} else {
					posHandPhotoMode = "0";
					launchCameraForPhoto(8194);
				}
				break;
			case R.id.iv_identity_card_img_back:
				if (cardModeConfig == null ||cardModeConfig.getPhotoPerm() == null ||TextUtils.equals(cardModeConfig.getPhotoPerm(), "1")) {
					showPhotoSourceDialog(8195);
				} else {
					negPhotoMode = "0";
					launchCameraForPhoto(8195);
				}
				break;
			case R.id.iv_identity_card_name_clear:
				idNameEdit.setText("");
				break;
			case R.id.iv_identity_card_num_clear:
				idNumberEdit.setText("");
				break;
			case R.id.iv_identity_card_addr_clear:
				idAddressEdit.setText("");
				break;
			// Resetting and submitting both ask for confirmation, and only the confirm button
			// carries a listener.
			case R.id.btn_open_white_card_reset:
				Dialog dialog2 = DialogUtils.createCommonDialog(OpenWhiteCardActivity.this, "提示", "您确定要清除所有填写信息？", "我要清除", "我再想想", new OnClickListener() {
					@Override
					public void onClick(View v) {
						resetAll();
					}
				}, null);
				dialog2.setCanceledOnTouchOutside(false);
				try {
					dialog2.show();
					WindowManager.LayoutParams params = dialog2.getWindow().getAttributes();
					params.width = DisplayUtils.screenWidth / 5 * 4;
					dialog2.getWindow().setAttributes(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.btn_open_white_card_commit:
				Dialog dialog1 = DialogUtils.createCommonDialog(OpenWhiteCardActivity.this, "提示", "是否提交开卡申请？", "我要提交", "我再想想", new OnClickListener() {
					@Override
					public void onClick(View v) {
						submitOpenCard();
					}
				}, null);
				dialog1.setCanceledOnTouchOutside(false);
				try {
					dialog1.show();
					WindowManager.LayoutParams params = dialog1.getWindow().getAttributes();
					params.width = DisplayUtils.screenWidth / 5 * 4;
					dialog1.getWindow().setAttributes(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.btn_check_sim_info_no_effect:
				submitSimCheck();
				break;
			// The overlay catches taps on the plan area until the SIM check passes.
			case R.id.view_opaque:
				SuperToastFactory.makeToast(appContext, "请先完成号卡校验", SuperToast.a_2.f, 5000).show();
				break;
		}
	}

	/**
	 * Handles every screen started for a result, and clears pendingScan for any request, cancelled
	 * ones included. Most cases check for null data first, so a cancelled picker or scanner
	 * changes nothing, while camera shots go through the resolve methods, which clear the slot
	 * when no file is found.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		pendingScan = false;
		switch (requestCode) {
			// Camera recognizer result: parallel arrays of field names and values. Values are
			// matched by label text: for ID cards name, address and citizen number, for passports
			// native name, place of issue and passport number. Other document types and labels are
			// ignored.
			case 65557:
				if (data != null) {
					boolean success = data.getBooleanExtra("Success", false);
					if (!success) {
						String error = data.getStringExtra("Exception");
						if (error != null) {
							SuperToastFactory.makeToast(appContext, error, SuperToast.a_2.h, 5000).show();
						}
					} else {
						String[] field = (String[]) data.getSerializableExtra("GetFieldName");
						String[] result = (String[]) data.getSerializableExtra("GetRecogResult");
						if (field != null) {
							int length = field.length;
							String dat;
							if (TextUtils.equals(docType, "1")) {
								for (int i = 0; i < length; i++) {
									if (field[i] != null && result[i] != null) {
										if (field[i].contains("姓名")) { // 姓名
											dat = result[i].replace("'|\"", "");
											idNameEdit.setText(dat);
										} else if (field[i].contains("住址")) { // 身份证地址
											dat = result[i].replace("'|\"", "");
											idAddressEdit.setText(dat);
										} else if (field[i].contains("公民身份号码")) { // 身份证号
											// The guard is reset and formatting set to match the
											// type, so this setText is grouped for ID cards and
											// left raw for passports.
											idCardWatcher.resetFormatGuard();
											idCardWatcher.setFormatEnabled(true);
											idNumberEdit.setText(result[i]);
										}
									}
								}
							} else if (TextUtils.equals(docType, "3")) {
								for (int i = 0; i < length; i++) {
									if (field[i] != null && result[i] != null) {
										if (field[i].contains("本国姓名")) { // 姓名
											dat = result[i].replace("'|\"", "");
											idNameEdit.setText(dat);
										} else if (field[i].contains("签发地点")) { // 签发地点
											dat = result[i].replace("'|\"", "");
											idAddressEdit.setText(dat);
										} else if (field[i].contains("护照号码")) { // 护照号码
											idCardWatcher.resetFormatGuard();
											idCardWatcher.setFormatEnabled(false);
											idNumberEdit.setText(result[i]);
										}
									}
								}
							}
						}
					}
					// If any of the three fields is still empty the scan counts as failed;
					// otherwise the user is asked to review the data, and the dialog's button
					// focuses the name field with the cursor at the end.
					if (idNameEdit.length() <= 0 || idAddressEdit.length() <= 0 || idNumberEdit.length() <= 0) {
						final Dialog alert = DialogUtils.createStatusDialog(OpenWhiteCardActivity.this, 1, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定", null, null, null);
						alert.setCanceledOnTouchOutside(false);
						try {
							alert.show();
							WindowManager.LayoutParams params = alert.getWindow().getAttributes();
							params.width = DisplayUtils.screenWidth / 5 * 4;
							alert.getWindow().setAttributes(params);
						} catch (Exception e) {
							e.printStackTrace();
						}
						updateSubmitButton();
					} else {
						final Dialog alert = DialogUtils.createStatusDialog(OpenWhiteCardActivity.this, 3, "请核实您的身份证相关信息是否正确，如果有误，请修改，然后再提交！", "确定", null,
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										idNameEdit.requestFocusFromTouch();
										idNameEdit.requestFocus();
										// 设置光标位置到文本末尾(光标默认在0位置)
										idNameEdit.setSelection(idNameEdit.length());
									}
								}, null);
						alert.setCanceledOnTouchOutside(false);
						try {
							alert.show();
							WindowManager.LayoutParams params = alert.getWindow().getAttributes();
							params.width = DisplayUtils.screenWidth / 5 * 4;
							alert.getWindow().setAttributes(params);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reported after the setText calls so it replaces the watchers' mode-0
						// reports; a missing extra gives -1, which only refreshes the buttons.
						int from = data.getIntExtra("From", -1);
						inputStateListener.onInputStateChanged(from);
						updateSubmitButton();
					}
					resetButton.setEnabled(true);
					resetButton.setTextColor(Color.WHITE);
				}
				break;
			// Card-reader result: id, name, address, avatar path, deadLine and the reader's serial
			// and MAC. If any of the three text values is empty the fields are cleared and a toast
			// follows; otherwise they are filled, and the avatar is decoded and its path stored
			// when the file exists.
			case 65569:
				if (data != null) {
					String id = data.getStringExtra("id");
					String name = data.getStringExtra("name");
					name = name.replace("'|\"", "");
					String addrs = data.getStringExtra("addrs");
					addrs = addrs.replace("'|\"", "");
					String avatarPath = data.getStringExtra("avatar");
					deadLine = data.getStringExtra("deadLine");
					deviceSn = data.getStringExtra("devName"); // 蓝牙机具序列号
					deviceMac = data.getStringExtra("devAddr"); // 蓝牙mac
					if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name) || TextUtils.isEmpty(addrs)) {
						idNameEdit.setText("");
						idAddressEdit.setText("");
						idCardWatcher.resetFormatGuard();
						idNumberEdit.setText("");
						SuperToastFactory.makeToast(appContext, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", SuperToast.a_2.h, 5000).show();
					} else {
						idNameEdit.setText(name);
						idAddressEdit.setText(addrs);
						idCardWatcher.resetFormatGuard();
						idNumberEdit.setText(id);
						avatarFile = new File(avatarPath);
						if (avatarFile.exists()) {
							showPhotoFromFile(8196, avatarFile.getAbsolutePath());
							// 保存头像路径
							whiteCardData.setAvatarPath(avatarFile.getAbsolutePath());
						}
					}
					if (idNameEdit.length() <= 0 || idAddressEdit.length() <= 0 || idNumberEdit.length() <= 0) {
						final Dialog alert = DialogUtils.createStatusDialog(OpenWhiteCardActivity.this, 1, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定", null, null, null);
						alert.setCanceledOnTouchOutside(false);
						try {
							alert.show();
							WindowManager.LayoutParams params = alert.getWindow().getAttributes();
							params.width = DisplayUtils.screenWidth / 5 * 4;
							alert.getWindow().setAttributes(params);
						} catch (Exception e) {
							e.printStackTrace();
						}
						updateSubmitButton();
					} else {
						// Mode 1 records the card reader as source, reported after the setText
						// calls.
						inputStateListener.onInputStateChanged(1);
						updateSubmitButton();
					}
					resetButton.setEnabled(true);
					resetButton.setTextColor(Color.WHITE);
				}
				break;
			case 65570:
				if (data != null) {
					String id = data.getStringExtra("id");
					String name = data.getStringExtra("name");
					name = name.replace("'|\"", "");
					String addrs = data.getStringExtra("addrs");
					addrs = addrs.replace("'|\"", "");
					String avatarPath = data.getStringExtra("avatar");
					deadLine = data.getStringExtra("deadLine");
					// NFC reads carry no reader device, so serial and MAC are blanked.
					deviceSn = ""; // 蓝牙机具序列号
					deviceMac = ""; // 蓝牙mac
					if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name) || TextUtils.isEmpty(addrs)) {
						idNameEdit.setText("");
						idAddressEdit.setText("");
						idCardWatcher.resetFormatGuard();
						idNumberEdit.setText("");
						SuperToastFactory.makeToast(appContext, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", SuperToast.a_2.h, 5000).show();
					} else {
						idNameEdit.setText(name);
						idAddressEdit.setText(addrs);
						idCardWatcher.resetFormatGuard();
						idNumberEdit.setText(id);
						avatarFile = new File(avatarPath);
						if (avatarFile.exists()) {
							showPhotoFromFile(8196, avatarFile.getAbsolutePath());
							// 保存头像路径
							whiteCardData.setAvatarPath(avatarFile.getAbsolutePath());
						}
					}
					if (idNameEdit.length() <= 0 || idAddressEdit.length() <= 0 || idNumberEdit.length() <= 0) {
						final Dialog alert = DialogUtils.createStatusDialog(OpenWhiteCardActivity.this, 1, "身份证相关信息识别失败，请重新识别或选择其他识别方式！", "确定", null, null, null);
						alert.setCanceledOnTouchOutside(false);
						try {
							alert.show();
							WindowManager.LayoutParams params = alert.getWindow().getAttributes();
							params.width = DisplayUtils.screenWidth / 5 * 4;
							alert.getWindow().setAttributes(params);
						} catch (Exception e) {
							e.printStackTrace();
						}
						updateSubmitButton();
					} else {
						// Mode 9 records NFC as source, the same value that applyScanModes uses
						// for the NFC option.
						inputStateListener.onInputStateChanged(9);
						updateSubmitButton();
					}
					resetButton.setEnabled(true);
					resetButton.setTextColor(Color.WHITE);
				}
				break;
			// Gallery result for the back slot: the first path in the "data" list is decoded and
			// saved in the model; the front and hand-held cases below do the same.
			case 65556:
				if (data != null) {
					Serializable extra = data.getSerializableExtra("data");
					if (extra != null && extra instanceof ArrayList) {
						String imagePath = ((ArrayList<String>) extra).get(0);
						backPhotoFile = new File(imagePath);
						showPhotoFromFile(8195, backPhotoFile.getAbsolutePath());
						whiteCardData.setNegPhotoPath(backPhotoFile.getAbsolutePath());
					}
				}
				break;
			case 65555:
				if (data != null) {
					Serializable extra = data.getSerializableExtra("data");
					if (extra != null && extra instanceof ArrayList) {
						String imagePath = ((ArrayList<String>) extra).get(0);
						positivePhotoFile = new File(imagePath);
						showPhotoFromFile(8193, positivePhotoFile.getAbsolutePath());
						whiteCardData.setPosPhotoPath(positivePhotoFile.getAbsolutePath());
					}
				}
				break;
			case 65811:
				if (data != null) {
					Serializable extra = data.getSerializableExtra("data");
					if (extra != null && extra instanceof ArrayList) {
						String imagePath = ((ArrayList<String>) extra).get(0);
						positiveHandPhotoFile = new File(imagePath);
						showPhotoFromFile(8194, positiveHandPhotoFile.getAbsolutePath());
						whiteCardData.setPosHandPhotoPath(positiveHandPhotoFile.getAbsolutePath());
					}
				}
				break;
			// Camera results: the slot is shown and its path saved only when the resolve method
			// finds the file.
			case 65553:
				if (resolvePositivePhoto(data)) {
					showPhotoFromFile(8193, positivePhotoFile.getAbsolutePath());
					whiteCardData.setPosPhotoPath(positivePhotoFile.getAbsolutePath());
				}
				break;
			case 65809:
				if (resolvePosHandPhoto(data)) {
					showPhotoFromFile(8194, positiveHandPhotoFile.getAbsolutePath());
					whiteCardData.setPosHandPhotoPath(positiveHandPhotoFile.getAbsolutePath());
				}
				break;
			case 65554:
				if (resolveBackPhoto(data)) {
					showPhotoFromFile(8195, backPhotoFile.getAbsolutePath());
					whiteCardData.setNegPhotoPath(backPhotoFile.getAbsolutePath());
				}
				break;
			// Code scanner result: only a 19-digit string is accepted, which the card watcher
			// groups into 22 characters; anything else, including an empty string, shows a toast,
			// and a null result does nothing.
			case 65552:
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String result = bundle.getString("result");
						if (result != null) {
							if (!result.isEmpty() && isDigits(result) && result.length() == 19) {
								cardNumberEdit.setText(result);
								cardNumberEdit.setSelection(cardNumberEdit.length());
								cardNumberEdit.requestFocusFromTouch();
							} else {
								SuperToastFactory.makeToast(appContext, "请扫描正确的一维码！", SuperToast.a_2.f, 5000).show();
							}
						}
					}
				}
				break;
			// Plan picker result: info is split on "&"; element 1 is shown as the plan name and
			// all three elements build the PackageInfoDomain. A new plan empties the add-on list
			// in both the model and the adapter.
			case 65559:

				if (data != null) {
					String info =data.getStringExtra("info");
					// The split runs inside try, so a missing info extra leaves s null and nothing
					// changes.
					String []s = null;
					try {
					    s= info.split("&");
                    } catch (Exception e){
					    e.printStackTrace();
                    }

					if(s!=null){

						orderPlanText.setText(s[1]);
						changeOrderText.setText("更改套餐");
						changeOrderText.setTextColor(getResources().getColor(R.color.orange));
						lineView.setVisibility(View.VISIBLE);
						orderPlanText.setVisibility(View.VISIBLE);
						packageListView.setVisibility(View.VISIBLE);

						PackageInfoDomain packageInfoDomain = new PackageInfoDomain(s[1],s[0],s[2]);
						whiteCardData.setPackageInfoDomain(packageInfoDomain);
						whiteCardData.setOptionalPackageInfoDomainList(new ArrayList<OptionalPackageInfoDomain>());
						packageAdapter.setPackages(new ArrayList<OptionalPackageInfoDomain>());
						updateSubmitButton();
					}
				}
				break;
			// Add-on picker result: entries are separated by ";" and each holds two "&"-separated
			// parts; entries without exactly two parts are skipped. Example: "x&y;bad;z&w" yields
			// two add-ons. The new list replaces the old one in both the model and the adapter.
			case 65560:
				if (data != null) {
					String info =data.getStringExtra("info");
					String [] s = null;
					try {
						 s = info.split(";");
                    } catch (Exception e){
					    e.printStackTrace();
                    }
					if(s != null){
						List<OptionalPackageInfoDomain> optionalPackageInfoDomains = new ArrayList<>();
						for(int i =0;i < s.length;i++){
							String [] split = null;
							try {
								 split = s[i].split("&");
                            } catch (Exception e){
								e.printStackTrace();
                            }
							if((split !=null )&&(split.length ==2)) {
                                optionalPackageInfoDomains.add(new OptionalPackageInfoDomain(split[1], split[0]));
                            }
						}

						whiteCardData.setOptionalPackageInfoDomainList(optionalPackageInfoDomains);
						packageAdapter.setPackages(optionalPackageInfoDomains);
					}
				}
				break;
		}
	}

	/**
	 * Clear icons show only while a field has focus and text, and losing focus hides them.
	 */
	@Override
	public void onFocusChange(View view, boolean hasfocus) {
		switch (view.getId()) {
			case R.id.et_open_white_card_card_num:
				if (hasfocus) {
                    if (cardNumberEdit.length() > 0) {
						cardNumberClear.setVisibility(View.VISIBLE);
					}
				} else {
					cardNumberClear.setVisibility(View.GONE);
				}
				break;
			case R.id.et_open_white_card_phone_num:
				if (hasfocus) {
					if (phoneNumberEdit.length() > 0) {
						phoneNumberClear.setVisibility(View.VISIBLE);
					}
				} else {
					phoneNumberClear.setVisibility(View.GONE);
				}
				break;
			case R.id.et_identity_card_name:
				if (hasfocus) {
					if (idNameEdit.length() > 0) {
						idNameClear.setVisibility(View.VISIBLE);
					}
				} else {
					idNameClear.setVisibility(View.GONE);
				}
				break;
			case R.id.et_identity_card_num:
				if (hasfocus) {
					if (idNumberEdit.length() > 0) {
						idNumberClear.setVisibility(View.VISIBLE);
					}
				} else {
					idNumberClear.setVisibility(View.GONE);
				}
				break;
			case R.id.et_identity_card_addr:
				if (hasfocus) {
					if (idAddressEdit.length() > 0) {
						idAddressClear.setVisibility(View.VISIBLE);
					}
				} else {
					idAddressClear.setVisibility(View.GONE);
				}
				break;
		}
	}
	/**
	 * Releases the photo bitmaps and removes every pending runnable and message from both
	 * handlers, so no scanner launch, poll or timeout runs after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		backPhotoFile = null;
		positivePhotoFile = null;
		positiveHandPhotoFile = null;
		if (backPhotoBitmap != null && !backPhotoBitmap.isRecycled()) {
			backPhotoBitmap.recycle();
			backPhotoBitmap = null;
		}
		if (positivePhotoBitmap != null && !positivePhotoBitmap.isRecycled()) {
			positivePhotoBitmap.recycle();
			positivePhotoBitmap = null;
		}
		if (positiveHandPhotoBitmap != null && !positiveHandPhotoBitmap.isRecycled()) {
			positiveHandPhotoBitmap.recycle();
			positiveHandPhotoBitmap = null;
		}
		if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
			avatarBitmap.recycle();
			avatarBitmap = null;
		}
		activityHandler.removeCallbacksAndMessages(null);
		mainHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Callback for how the document data was entered; inputStateListener is its implementation
	 * here, called by the ID watchers with 0 and by scan handlers with their source.
	 */
	public static interface InputStateListener {
		/**
		 * @param mode
		 *            -1:重置，不改变输入方式 0:手动修改证件信息 其他:证件信息的识别方式
		 */
		public void onInputStateChanged(int mode);
	}
	/**
	 * Shows the address clear icon while the focused field has text, and reports every change as
	 * typed input (mode 0).
	 */
	private class IdAddressClearWatcher implements TextWatcher {
		private EditText addressEditText;
		private ImageView addressClearIcon;
		private InputStateListener addressListener;

		public IdAddressClearWatcher(ImageView clearIcon, EditText editText, InputStateListener listener) {
			this.addressEditText = editText;
			this.addressClearIcon = clearIcon;
			this.addressListener = listener;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (addressEditText != null && addressClearIcon != null) {
				if (s.length() > 0 && addressEditText.hasFocus()) {
					addressClearIcon.setVisibility(View.VISIBLE);
				} else {
					addressClearIcon.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (addressListener != null) {
				addressListener.onInputStateChanged(0);
			}
		}
	}
	/**
	 * Groups ID numbers 6-4-4-4 with the same self-triggered guard as the card and phone watchers,
	 * but only while format is on. Example: the 18 characters 123456789012345678 become "123456
	 * 7890 1234 5678", 21 characters long; six or fewer characters are left alone. Every change is
	 * reported as typed input.
	 */
	private static class IdCardNumberWatcher implements TextWatcher {
		private EditText cardEditText;
		private ImageView cardClearIcon;
		private InputStateListener stateListener;
		private boolean guard = false;
		private boolean changedByUser = false;
		private boolean format = true;

		public IdCardNumberWatcher(ImageView clearIcon, EditText editText, InputStateListener listener) {
			this.cardEditText = editText;
			this.cardClearIcon = clearIcon;
			this.stateListener = listener;
		}

		/**
		 * Switched by refreshDocumentType and the camera scan result; with formatting off the
		 * guard is neither set nor cleared, which is why scan handlers reset it before setting
		 * text.
		 */
		public void setFormatEnabled(boolean enable) {
			this.format = enable;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (cardEditText != null && cardClearIcon != null) {
				// 身份证的删除按钮是否显示
				if (s.length() > 0 && cardEditText.hasFocus()) {
					cardClearIcon.setVisibility(View.VISIBLE);
				} else {
					cardClearIcon.setVisibility(View.GONE);
				}

				if (!changedByUser) {
					changedByUser = true;
				}
				// 不需要格式化时不处理
				if (!format) {
					return;
				}
				if (guard) { // 为真则说明当前文本改变是由格式化 setText 发起的
					guard = false;
				} else {
					guard = true;
					int index = cardEditText.getSelectionStart();

					String text = s.toString().replaceAll(" ", "");
					// 超过6位时按 6-4-4-4 分组
					if (6 < text.length()) {
						String src = text.substring(0, 6) + " ";
						int i = 6;

						while (i + 4 < text.length()) {
							src += text.substring(i, i + 4) + " ";
							i += 4;
						}
						src += text.substring(i, text.length());
						cardEditText.setText(src);
						// A deletion that leaves the cursor just after a space at 7, 12 or 17
						// moves it one left, to before that space.
						if (start == index && index <= src.length()) {
							if (index == 7) {
								cardEditText.setSelection(6); // 格式化后的索引缩小
							} else if (index == 12) {
								cardEditText.setSelection(11);
							} else if (index == 17) {
								cardEditText.setSelection(16);
							} else {
								cardEditText.setSelection(index);
							}
						} else if (index < src.length() && index > start && count > 0 && index + count < src.length()) {
							if (index == 7 || index == 12 || index == 17) {
								cardEditText.setSelection(index + count);
							} else {
								cardEditText.setSelection(index - 1 + count);
							}
						} else {
							cardEditText.setSelection(src.length());
						}
					}
				}
			} else {
				guard = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (stateListener != null) {
				stateListener.onInputStateChanged(0);
			}
		}

		/**
		 * Called before code sets the ID number, so a guard left set by an earlier change cannot
		 * make that setText skip formatting.
		 */
		public void resetFormatGuard() {
			guard = false;
		}
	}
	/**
	 * Name counterpart of IdAddressClearWatcher: clear icon while focused with text, and mode 0 on
	 * every change.
	 */
	public static class IdNameClearWatcher implements TextWatcher {
		private EditText nameEditText;
		private ImageView nameClearIcon;
		private InputStateListener nameListener;

		public IdNameClearWatcher(ImageView clearIcon, EditText editText, InputStateListener listener) {
			this.nameEditText = editText;
			this.nameClearIcon = clearIcon;
			this.nameListener = listener;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (nameEditText != null && nameClearIcon != null) {
				if (s.length() > 0 && nameEditText.hasFocus()) {
					nameClearIcon.setVisibility(View.VISIBLE);
				} else {
					nameClearIcon.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (nameListener != null) {
				nameListener.onInputStateChanged(0);
			}
		}
	}
	/**
	 * Lists the chosen add-ons under the header row. setPackages ignores null, copies the list,
	 * switches the header between its change and choose texts, and resizes the list to fit every
	 * row.
	 */
	private class OptionalPackageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<OptionalPackageInfoDomain> packages;
		private ItemHolder itemHolder;

		public OptionalPackageAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.packages = new ArrayList<>();
		}

		public void setPackages(List<OptionalPackageInfoDomain> list) {
			if (list != null) {
				if(list.size()>0){
					headPackageText.setText("更改可选包");
					headPackageText.setTextColor(getResources().getColor(R.color.orange));
				}else{
					headPackageText.setText("选择可选包");
					headPackageText.setTextColor(getResources().getColor(R.color.dial_green));
				}
				packages.clear();
				packages.addAll(list);
				updateListHeight();
				notifyDataSetChanged();
			}
		}

		/**
		 * Sets the list height to the sum of its rows plus dividers, so it shows all rows without
		 * scrolling itself. The adapter read from the ListView wraps this one and includes the
		 * header, so the header is measured too. Example: a header and two rows of 60 px with 1 px
		 * dividers give 180 + 2 = 182 px.
		 */
		public void updateListHeight() {
			ListAdapter listAdapter = packageListView.getAdapter();
			if (listAdapter != null) {
				int listHeight = 0;
				final int itemCount = listAdapter.getCount();
				for (int i = 0; i < itemCount; i++) {
					View itemView = listAdapter.getView(i, null, packageListView);
					itemView.measure(0, 0);
					listHeight += itemView.getMeasuredHeight();
				}
				ViewGroup.LayoutParams params = packageListView.getLayoutParams();
				params.height = packageListView.getDividerHeight() * (listAdapter.getCount() - 1) + listHeight;
				packageListView.setLayoutParams(params);
			}
		}

		@Override
		public int getCount() {
			return packages.size();
		}

		@Override
		public Object getItem(int position) {
			return packages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row view and its holder when the list passes one back, and inflates a new row
		 * only when it does not.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_open_white_card, null);
				itemHolder = new ItemHolder(convertView);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}
			itemHolder.packageNameView.setText(packages.get(position).getPackageName());
			return convertView;
		}

		class ItemHolder {
			public TextView packageNameView;
			public ItemHolder(View view) {
				packageNameView = (TextView) view.findViewById(R.id.item_open_white_card_tv);
			}
		}
	}

	/**
	 * Applies an order-state reply. A missing order, an empty order number or state "0" means no
	 * order: dialogs close, polling stops and the form stays as it is. Otherwise the draft is
	 * reloaded from the store and takes the server's order number, and the state picks approved,
	 * rejected or pending handling; any other state only clears firstLoad.
	 */
	private void onAuditingOrderUpdate(HttpUpdateAuditingOrderRspDomain searchOrderRsp) {
        // 订单状态 1.审核通过 2.被驳回 3.待审核
        if (searchOrderRsp.getData() == null || TextUtils.isEmpty(searchOrderRsp.getData().getOrderNo()) || TextUtils.equals(searchOrderRsp.getData().getOrderState(), "0")) {
            // 无订单
            if (orderLoadingDialog != null && orderLoadingDialog.isShowing()) {
                try {
                    orderLoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (timerDialog != null && timerDialog.isShowing()) {
                mainHandler.removeCallbacks(timeoutRunnable);// 移除超时提示任务
                mainHandler.removeCallbacks(queryRunnable);// 移除定时查询
                try {
                    timerDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            firstLoad = false;
            timeoutFlag = false;
            return;
        }

        if (cardConfig != null) {
			whiteCardData = cardConfig.getWhiteCard();
		}
        if (whiteCardData == null) {
            whiteCardData = new WhiteCardDataModel();
        }
        // The stored number is kept before it is overwritten, so a rejected or pending order can
        // be compared with the draft.
        String storedOrderNo = whiteCardData.getOrderNo();
        whiteCardData.setOrderNo(searchOrderRsp.getData().getOrderNo());

        // Approved: the loading dialog, polling, timeout and countdown all stop, and the result
        // dialog's button resets the form for a new application.
        if (TextUtils.equals(searchOrderRsp.getData().getOrderState(), "1")) { // 审核通过
            if (orderLoadingDialog != null && orderLoadingDialog.isShowing()) {
                try {
                    orderLoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mainHandler.removeCallbacks(queryRunnable);
            mainHandler.removeCallbacks(timeoutRunnable);// 移除超时提示任务
            if (timerDialog != null && timerDialog.isShowing()) {
                timerView.reset();// 关闭timer的定时器
                try {
                    timerDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Dialog alert = DialogUtils.createAuditDialog(OpenWhiteCardActivity.this, 2, whiteCardData.getOrderNo(), searchOrderRsp.getData().getReason(), "", "知道了", null,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
							resetAll();
                        }
                    }, null, 2);
            alert.setCanceledOnTouchOutside(false);
            try {
                alert.show();
                WindowManager.LayoutParams params = alert.getWindow().getAttributes();
                params.width = DisplayUtils.screenWidth / 5 * 4;
                alert.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (TextUtils.equals(searchOrderRsp.getData().getOrderState(), "2")) { // 被驳回
            mainHandler.removeCallbacks(queryRunnable);
            mainHandler.removeCallbacks(timeoutRunnable);// 移除超时提示任务
            if (timerDialog != null && timerDialog.isShowing()) {
                timerView.reset();// 关闭timer的定时器
                try {
                    timerDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (firstLoad) {
                if (cardConfig == null || cardConfig.getWhiteCard() == null) {
                    applyOrderData(searchOrderRsp);
                } else {
                    if (!TextUtils.equals(storedOrderNo, searchOrderRsp.getData().getOrderNo())) {
                        applyOrderData(searchOrderRsp);
                    } else {
                        fillFromModel();
                    }
                }
            }

            if (orderLoadingDialog != null && orderLoadingDialog.isShowing()) {
                try {
                    orderLoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Dialog alert = DialogUtils.createAuditDialog(OpenWhiteCardActivity.this, 1, whiteCardData.getOrderNo(), searchOrderRsp.getData().getReason(),
                    searchOrderRsp.getData().getRemark(), "重新开卡", "修改资料", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
							resetAll();
                        }
                    }, null, 2);
            alert.setCanceledOnTouchOutside(false);
            try {
                alert.show();
                WindowManager.LayoutParams params = alert.getWindow().getAttributes();
                params.width = DisplayUtils.screenWidth / 5 * 4;
                alert.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (TextUtils.equals(searchOrderRsp.getData().getOrderState(), "3")) { // 待审核
            if (firstLoad) {
                if (cardConfig == null || cardConfig.getWhiteCard() == null) {
                    applyOrderData(searchOrderRsp);
                } else {
                    if (!TextUtils.equals(storedOrderNo, searchOrderRsp.getData().getOrderNo())) {
                        applyOrderData(searchOrderRsp);
                    } else {
                        fillFromModel();
                    }
                }
            }

            if (orderLoadingDialog != null && orderLoadingDialog.isShowing()) {
                try {
                    orderLoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mainHandler.postDelayed(queryRunnable, 10000L);
            String orderno = "订单号：" + whiteCardData.getOrderNo();
            // When the countdown is already on screen only the next poll is scheduled, and after a
            // restarted wait the countdown begins again at 300 s.
            if (timerDialog != null && timerDialog.isShowing()) {
                queryInProgress = false;
                if (timeoutFlag) {
                    timerView.setLess(300);
                    timerView.start();
                }
                timeoutFlag = false;
                return;
            } else {
                // With no recorded upload time the full five minutes are used.
                if (whiteCardData.getReqTime() == 0) {
                    mainHandler.postDelayed(timeoutRunnable, 300000L); // 超过等待时间如果还是待审核则提示重新获取结果
                    showUploadTimer("资料已上传，等待审核中", orderno, 300000);
                } else {
                    // Remaining wait is five minutes minus the time since upload: an upload 120 s
                    // ago gives 300000 - 120000 = 180000 ms. A wait that is already over starts a
                    // full five minutes again.
                    int time = 300000 - (int) (System.currentTimeMillis() - whiteCardData.getReqTime()); // 计算剩余等待时间
                    if (time > 0) {
                        mainHandler.postDelayed(timeoutRunnable, time);// 超过等待时间如果还是待审核则提示重新获取结果
                        showUploadTimer("资料已上传，等待审核中", orderno, time);
                    } else {
                        mainHandler.postDelayed(timeoutRunnable, 300000);// 超过等待时间如果还是待审核则提示重新获取结果
                        showUploadTimer("资料已上传，等待审核中", orderno, 300000);
                    }
                }
	            // The waiting state shows black text and a disabled close button until
	            // timeoutRunnable enables it.
	            timerNameText.setTextColor(getResources().getColor(R.color.black));
	            timerCloseButton.setTextColor(getResources().getColor(R.color.default_text_color));
	            timerCloseButton.setEnabled(false);
            }
        }
        // Once a reply with an order has been handled, later polls never refill the form.
        firstLoad = false;
    }

    /**
     * Reached when the order query answers with a non-200 code; it closes the loading dialog,
     * shows a toast and closes the screen.
     */
    private void showSyncFailure() {
        if (orderLoadingDialog != null && orderLoadingDialog.isShowing()) {
            try {
                orderLoadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SuperToastFactory.makeToast(appContext, "同步订单数据失败，无法进行开白卡操作，请检查您的网络是否正常！", SuperToast.a_2.f, 3500).show();
        finish();
    }

    /**
     * Removes the overlay so a plan can be chosen, and shows the plan area unselected with its
     * add-on list hidden.
     */
    private void showSimCheckPassed() {
        opaqueView.setVisibility(View.GONE);
        SuperToastFactory.makeToast(appContext, "号卡校验成功，可以继续进行开卡操作！", SuperToast.a_2.b, 6500).show();
		changeOrderText.setText("选择套餐");
		changeOrderText.setTextColor(getResources().getColor(R.color.dial_green));
		orderPlanText.setVisibility(View.GONE);
		packageListView.setVisibility(View.GONE);
        updateSubmitButton();
    }

    /**
     * Code 444 gets a modal dialog and empties both numbers so they must be entered again; other
     * codes get a toast. The texts come from ErrorMessages for the code and the server message.
     */
    private void showSimCheckResult(HttpCheckSimInfoDomain checkSimRsp) {
		if (checkSimRsp.code != 444) {
			SuperToastFactory.makeToast(this, ErrorMessages.getInstance().getMessage(checkSimRsp.code, checkSimRsp.msg), SuperToast.a_2.f, 3500).show();
		} else {
			Dialog alert = DialogUtils.createStatusDialog(this, 1, ErrorMessages.getInstance().getMessage(checkSimRsp.code, checkSimRsp.msg), "确定", null, null, null);
			alert.setCanceledOnTouchOutside(false);
			try {
				alert.show();
				WindowManager.LayoutParams params = alert.getWindow().getAttributes();
				params.width = DisplayUtils.screenWidth / 5 * 4;
				alert.getWindow().setAttributes(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			clearPhoneAndCard();
		}
    }

    /**
     * Handles an accepted upload. It records the request time, schedules the first poll in ten
     * seconds and the five-minute timeout, and stores any permission settings the server sent.
     * When an order number came back, it also saves the draft and shows the countdown.
     */
    private void onUploadSuccess(HttpUploadUserInfoNewRespDomain uploadUserInfoRsp) {
        // Saved with the draft below, this lets a later visit work out how much of the five-minute
        // wait is left.
        whiteCardData.setReqTime(System.currentTimeMillis());
        mainHandler.postDelayed(queryRunnable, 10000L); // 10秒后拉取订单结果
        mainHandler.postDelayed(timeoutRunnable, 300000L); // 超过等待时间如果还是待审核则提示重新获取结果
        // applyModes applies the document type again, which empties the three ID fields.
        if (uploadUserInfoRsp.getData() != null) {
			applyModes(uploadUserInfoRsp.getData().getModes(), uploadUserInfoRsp.getData().getPassportModes(), uploadUserInfoRsp.getData().getMilitaryIdModes());
			saveDocMode(uploadUserInfoRsp.getData().getPhotoMode());
			savePhotoMode(uploadUserInfoRsp.getData().getPicsIsNeededMode());
        }
        updateSubmitButton();
        // Without an order number the draft is not saved and no countdown is shown.
        if (uploadUserInfoRsp.getData() == null || TextUtils.isEmpty(uploadUserInfoRsp.getData().getOrderNo())) {
            return;
        }
        whiteCardData.setOrderNo(uploadUserInfoRsp.getData().getOrderNo());
        if (cardConfig != null) {
            cardConfig.saveWhiteCard(whiteCardData);
        }
        String orderno = "订单号：" + whiteCardData.getOrderNo();
        showUploadTimer("资料已上传，等待审核中", orderno, 300000);
	    timerNameText.setTextColor(getResources().getColor(R.color.black));
	    timerCloseButton.setTextColor(getResources().getColor(R.color.default_text_color));
	    timerCloseButton.setEnabled(false);
    }

    /**
     * Handles a rejected upload. Server permission settings are stored first, as on success, then
     * the code picks the reaction: 502501 and 811 get a dialog, 811 and 200100 also clear the
     * photos, 401 shows a toast, starts a re-login task and closes the screen, 444 gets a dialog
     * and clears both numbers, and any other code gets a toast.
     */
    private void onUploadResponse(HttpUploadUserInfoNewRespDomain uploadUserInfoRsp) {
        String msg;
        if (uploadUserInfoRsp.getData() != null) {
			applyModes(uploadUserInfoRsp.getData().getModes(), uploadUserInfoRsp.getData().getPassportModes(), uploadUserInfoRsp.getData().getMilitaryIdModes());
			saveDocMode(uploadUserInfoRsp.getData().getPhotoMode());
			savePhotoMode(uploadUserInfoRsp.getData().getPicsIsNeededMode());
        }
        updateSubmitButton();
        if (uploadUserInfoRsp.code == 502501) {
            msg = ErrorMessages.getInstance().getMessage(uploadUserInfoRsp.code, uploadUserInfoRsp.msg);
            Dialog alert = DialogUtils.createStatusDialog(this, 1, msg, "知道了", null, null, null);
            alert.setCanceledOnTouchOutside(false);
            try {
                alert.show();
                WindowManager.LayoutParams params = alert.getWindow().getAttributes();
                params.width = DisplayUtils.screenWidth / 5 * 4;
                alert.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (uploadUserInfoRsp.code == 811) {
            msg = ErrorMessages.getInstance().getMessage(uploadUserInfoRsp.code, uploadUserInfoRsp.msg);
            Dialog alert = DialogUtils.createStatusDialog(this, 1, msg, "知道了", null, null, null);
            alert.setCanceledOnTouchOutside(false);
            try {
                alert.show();
                WindowManager.LayoutParams params = alert.getWindow().getAttributes();
                params.width = DisplayUtils.screenWidth / 5 * 4;
                alert.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            clearPhotos();
        } else if (uploadUserInfoRsp.code == 200100) {
            SuperToastFactory.makeToast(appContext, ErrorMessages.getInstance().getMessage(uploadUserInfoRsp.code, uploadUserInfoRsp.msg), SuperToast.a_2.f, 3500).show();
            clearPhotos();
        } else if (uploadUserInfoRsp.code == 401) {
            SuperToastFactory.makeToast(appContext, ErrorMessages.getInstance().getMessage(uploadUserInfoRsp.code, uploadUserInfoRsp.msg), SuperToast.a_2.f, 3500).show();
            ReLoginTask task = new ReLoginTask(this, false);
            task.execute();
            finish();
        } else if (uploadUserInfoRsp.code == 444) {
            msg = ErrorMessages.getInstance().getMessage(uploadUserInfoRsp.code, uploadUserInfoRsp.msg);
            Dialog alert = DialogUtils.createStatusDialog(this, 1, msg, "确定", null, null, null);
            alert.setCanceledOnTouchOutside(false);
            try {
                alert.show();
                WindowManager.LayoutParams params = alert.getWindow().getAttributes();
                params.width = DisplayUtils.screenWidth / 5 * 4;
                alert.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            clearPhoneAndCard();
        } else {
            SuperToastFactory.makeToast(appContext, ErrorMessages.getInstance().getMessage(uploadUserInfoRsp.code, uploadUserInfoRsp.msg), SuperToast.a_2.f, 3500).show();
        }
    }
	/**
	 * Queries the order state in the background. onPostExecute clears queryInProgress, then sends
	 * 4097 with the reply for code 200 or 8193 for any other code; a null reply sends nothing.
	 */
	private class AuditingOrderTask extends BaseAsyncTask<Void, Void, HttpUpdateAuditingOrderRspDomain> {
		private String signature, type, orderNo, timestamp;
		public AuditingOrderTask(String signature, String type, String orderNo, String timestamp) {
			this.signature = signature;
			this.type = type;
			this.orderNo = orderNo;
			this.timestamp = timestamp;
		}
		@Override
		protected HttpUpdateAuditingOrderRspDomain doInBackground(Void... params) {
			return HttpApi.searchOrder(signature, type, orderNo, timestamp);
		}
		@Override
		protected void onPostExecute(HttpUpdateAuditingOrderRspDomain response) {
			super.onPostExecute(response);
			queryInProgress = false;
			if (response != null) {
				if (response.getCode() == 200) {
					Message msg = activityHandler.obtainMessage();
					msg.what = 4097;
					msg.obj = response;
					activityHandler.sendMessage(msg);
				} else {
					Message msg = activityHandler.obtainMessage();
					msg.what = 8193;
					msg.obj = response;
					activityHandler.sendMessage(msg);
				}
			}
		}
	}
	/**
	 * Runs the SIM check in the background. onPostExecute closes the progress dialog, then sends
	 * 4099 for code 200 or 8195 with the reply; a null reply sends nothing.
	 */
	private class CheckSimInfoTask extends BaseAsyncTask<Void, Void, HttpCheckSimInfoDomain> {
		private String signature, cardNumber, phoneNumber, timestamp;
		private int mode;
		public CheckSimInfoTask(String signature, String cardNumber, String phoneNumber, int mode, String timestamp) {
			this.signature = signature;
			this.cardNumber = cardNumber;
			this.phoneNumber = phoneNumber;
			this.mode = mode;
			this.timestamp = timestamp;
		}
		@Override
		protected HttpCheckSimInfoDomain doInBackground(Void... params) {
			return HttpApi.checkSimInfo(signature, cardNumber, phoneNumber, mode, timestamp);
		}
		@Override
		protected void onPostExecute(HttpCheckSimInfoDomain response) {
			super.onPostExecute(response);
			if (simCheckDialog != null && simCheckDialog.isShowing()) {
				try {
					simCheckDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			if (response != null) {
				if (response.getCode() == 200) {
					Message msg = activityHandler.obtainMessage();
					msg.what = 4099;
					activityHandler.sendMessage(msg);
				} else {
					Message msg = activityHandler.obtainMessage();
					msg.what = 8195;
					msg.obj = response;
					activityHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Encodes the photos and uploads the whole application. The bitmaps are fixed when the task is
	 * built, but the photo modes are read from the activity fields when doInBackground runs. After
	 * the progress dialog closes, the reply goes to activityHandler as 4100 for code 200 or 8196
	 * otherwise, and a null reply sends nothing.
	 */
	private class UploadUserInfoTask extends AsyncTask<Object, Void, HttpUploadUserInfoNewRespDomain> {
		private String cardNumber, phoneNumber, idName, docType, idNumber, idAddress, signature, timestamp, modeSelect, note, deviceSn, deviceMac, deadLine,packageId,packageName;
		private Bitmap avatarPhoto, positivePhoto, backPhoto,posHandPhoto;

		public UploadUserInfoTask(String cardNumber, String phoneNumber, String idName, String docType, String idNumber, String idAddress, Bitmap positivePhoto, Bitmap backPhoto, Bitmap avatarPhoto, String signature, String modeSelect, String deviceSn, String deviceMac, String timestamp, String note, String deadLine,Bitmap posHandPhoto,String packageId,String packageName) {
			this.cardNumber = cardNumber;
			this.phoneNumber = phoneNumber;
			this.idName = idName;
			this.docType = docType;
			this.idNumber = idNumber;
			this.idAddress = idAddress;
			this.positivePhoto = positivePhoto;
			this.backPhoto = backPhoto;
			this.avatarPhoto = avatarPhoto;
			this.signature = signature;
			this.modeSelect = modeSelect;
			this.deviceSn = deviceSn;
			this.deviceMac = deviceMac;
			this.timestamp = timestamp;
			this.note = note;
			this.deadLine = deadLine;
			this.posHandPhoto = posHandPhoto;
			this.packageId = packageId;
			this.packageName = packageName;
		}


		@Override
		protected HttpUploadUserInfoNewRespDomain doInBackground(Object... params) {
			// A missing or recycled bitmap is sent as an empty string.
			String positiveBase64 = positivePhoto == null || positivePhoto.isRecycled() ? "" : toBase64(positivePhoto);
			String negativeBase64 = backPhoto == null || backPhoto.isRecycled() ? "" : toBase64(backPhoto);
            String avatarBase64 = avatarPhoto == null || avatarPhoto.isRecycled() ? "" : toBase64(avatarPhoto);
			String posHandBase64 = posHandPhoto == null || posHandPhoto.isRecycled() ? "" : toBase64(posHandPhoto);
			// Photo sources in the order front, back, hand-held, e.g. "0,1,0" for a front camera
			// shot, a back image from the gallery and a hand-held camera shot; unset modes leave
			// empty parts such as ",,".
			String photoMode = posPhotoMode + "," + negPhotoMode+","+posHandPhotoMode; // 照片获取方式
			HttpUserProfileCardDomain openCardUploadDomain = new HttpUserProfileCardDomain(cardNumber, phoneNumber, idName, docType, idNumber, idAddress, positiveBase64, negativeBase64, avatarBase64, signature, 1, modeSelect, deviceSn, deviceMac, photoMode, note, deadLine,posHandBase64,packageId,packageName);
			// The request carries the same timestamp the signature was made with.
			openCardUploadDomain.reqTimestamp = timestamp;
			return HttpApi.openCard(openCardUploadDomain);
		}

		@Override
		protected void onPostExecute(HttpUploadUserInfoNewRespDomain response) {
			super.onPostExecute(response);
			if (uploadDialog != null && uploadDialog.isShowing()) {
				try {
					uploadDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (response != null) {
				if (response.code == 200) {
					Message msg = activityHandler.obtainMessage();
					msg.what = 4100;
					msg.obj = response;
					activityHandler.sendMessage(msg);
				} else {
					Message msg = activityHandler.obtainMessage();
					msg.what = 8196;
					msg.obj = response;
					activityHandler.sendMessage(msg);
				}
			}
		}
	}
	/**
	 * Delivers task results on the main thread. The activity is held weakly, and messages are
	 * dropped once it is gone or finishing. Codes: 4097 and 8193 for order query success and
	 * failure, 4100 and 8196 for upload success and failure, 4099 and 8195 for SIM check success
	 * and failure.
	 */
	private static class ActivityHandler extends Handler {
		private WeakReference<OpenWhiteCardActivity> activityRef;

		public ActivityHandler(OpenWhiteCardActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null || activityRef.get().isFinishing()) {
				return;
			} else {
				switch (msg.what) {
					case 4097: { // 订单查询成功
						HttpUpdateAuditingOrderRspDomain rsp = (HttpUpdateAuditingOrderRspDomain) msg.obj;
						if (rsp != null) {
							activityRef.get().onAuditingOrderUpdate(rsp);
						}
						break;
					}
					case 8193: { // 订单查询失败
						activityRef.get().showSyncFailure();//同步订单失败
						break;
					}
					case 4100: { // 上传资料成功
                        HttpUploadUserInfoNewRespDomain rsp = (HttpUploadUserInfoNewRespDomain) msg.obj;
						if (rsp != null) {
							activityRef.get().onUploadSuccess(rsp);
						}
						break;
					}
					case 8196: { // 上传资料失败
                        HttpUploadUserInfoNewRespDomain rsp = (HttpUploadUserInfoNewRespDomain) msg.obj;
						if (rsp != null) {
							activityRef.get().onUploadResponse(rsp);
						}
						break;
					}
					case 4099: { // 号卡校验成功
						activityRef.get().showSimCheckPassed();
						break;
					}
                case 8195: { // 号卡校验失败
                        HttpCheckSimInfoDomain rsp = (HttpCheckSimInfoDomain) msg.obj;
						if (rsp != null) {
							activityRef.get().showSimCheckResult(rsp);
						}
						break;
					}
				}
			}
		}
	}
}
