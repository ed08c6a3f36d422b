/*
 * Runs a camera preview and acts on each decoded code in one of two modes, chosen by the
 * IS_PCLOGIN extra. onResume creates a CameraManager and either opens the camera at once or waits
 * for surfaceCreated. initCamera2 then builds the CaptureHandler and maps the on-screen crop view
 * into preview coordinates as cropRect. In plain mode, handleDecode returns a 19-character result
 * to the caller with setResult. In PC-login mode it sends the text through HttpApi.scanQrcode in
 * QrcodeScanTask. A broadcast receiver shows a re-login dialog while the screen is resumed.
 */
package com.solronix.business.zxing.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.domain.http.HttpQrcodeScanReqDomain;
import com.solronix.business.domain.http.HttpQrcodeScanRespDomain;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.LoginActivity;
import com.solronix.business.ui.activity.PCLoginManagerActivity;
import com.solronix.business.zxing.camera.CameraManager;
import com.solronix.business.zxing.utils.AmbientLightManager;
import com.solronix.business.zxing.utils.CaptureHandler;
import com.solronix.business.zxing.utils.InactivityTimer;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Implements SurfaceHolder.Callback so that the preview surface's lifecycle drives camera start-up
 * through the hasSurface flag.
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    /**
     * Returns the CaptureHandler, which is null before the camera opens in the current resume and
     * after onPause.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * Returns the manager created in the latest onResume; it is null before the first onResume.
     */
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    private CameraManager cameraManager;
    private CaptureHandler captureHandler;
    /**
     * Tracks whether the preview surface exists. It is set in surfaceCreated and cleared in
     * surfaceDestroyed, and it decides whether onResume opens the camera directly or waits for the
     * callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private AmbientLightManager ambientLightManager;

    private LoginConflictReceiver alarmReceiver;
    private SurfaceView preview = null;
    private RelativeLayout container;
    private RelativeLayout cropView;
    private ImageView scanLine;
    private TextView scanHint;
    /**
     * Scan area in preview-frame coordinates, computed by calculateCropRect once the camera is
     * open; null until then.
     */
    private Rect cropRect = null;
    /**
     * True only between onResume and onPause, so the conflict receiver ignores broadcasts while
     * the screen is not in front.
     */
    private boolean isResumed = false;
    /**
     * The re-login dialog this screen currently holds, kept so that a second broadcast does not
     * stack another one.
     */
    private Dialog dialog;

    private Context appContext;

    /**
     * Chosen once from the IS_PCLOGIN extra in onCreate; false selects the mode that returns the
     * code to the caller.
     */
    private boolean isPcLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持Activity处于唤醒状态
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_capture);
        preview = (SurfaceView) findViewById(R.id.capture_preview);
        container = (RelativeLayout) findViewById(R.id.capture_container);
        cropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);
        scanHint = (TextView) findViewById(R.id.capture_scan_hint);

        inactivityTimer = new InactivityTimer(this);
        ambientLightManager = new AmbientLightManager(this);

        // Moves the scan line from the top of its parent down to 90% of the parent's height,
        // taking 4500 ms per pass. A repeat count of -1 repeats it without end, restarting from
        // the top each time.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation
                .RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.9f);
        animation.setDuration(4500);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);

        // The receiver is registered here and unregistered in onDestroy, so it lives for the whole
        // activity, while isResumed limits when it reacts.
        registerAlarmReceiver();
        appContext = getApplicationContext();

        Intent intent = getIntent();
        isPcLogin = intent.getBooleanExtra("IS_PCLOGIN", false);
        if (isPcLogin) {
            scanHint.setText("将二维码放入框内，即可自动扫描");
            // Waits for the first layout so the crop view has layout params to change. The
            // listener removes itself first, so the resize runs only once and is not triggered
            // again by the layout it causes.
            cropView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists from API 16; older releases use the
                    // deprecated spelling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        cropView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        cropView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cropView.getLayoutParams();
                    // Forces a 235 dp square crop frame in PC-login mode; calculateCropRect later
                    // reads this view's actual size.
                    layoutParams.width = DisplayUtils.dpToPx(appContext, 235f);
                    layoutParams.height = DisplayUtils.dpToPx(appContext, 235f);
                    cropView.setLayoutParams(layoutParams);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // A new CameraManager is created on each resume because onPause closes the previous
        // camera. The handler is cleared so that initCamera2 builds a fresh one bound to this
        // manager.
        cameraManager = new CameraManager(getApplication());
        captureHandler = null;

        // When the surface survived the pause, the camera can open right away; otherwise
        // surfaceCreated will call initCamera2.
        if (hasSurface) {
            initCamera2(preview.getHolder());
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            preview.getHolder().addCallback(this);
        }

        inactivityTimer.onResume();
    }

    @Override
    protected void onPause() {
        isResumed = false;
        // The handler is stopped and dropped before the camera closes, so getHandler returns null
        // until the next camera start.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }

        inactivityTimer.onPause();

        ambientLightManager.close();
        cameraManager.closeCamera();
        // The callback was added in onResume only when no surface existed, so it is removed in
        // that same case.
        if (!hasSurface) {
            preview.getHolder().removeCallback(this);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        // Pairs with registerAlarmReceiver in onCreate.
        unregisterReceiver(alarmReceiver);
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Prevents a second surfaceCreated from starting the camera again; initCamera2 also
        // returns early if the camera is already open.
        if (!hasSurface) {
            hasSurface = true;
            initCamera2(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume install the callback and wait, instead of
        // opening the camera on a surface that is gone.
        hasSurface = false;

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing

    }

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     *
     * @param rawResult The contents of the barcode.
     * @param bundle    The extras
     */
    public void handleDecode(Result rawResult, Bundle bundle) {
        // Resets the inactivity timer and notifies the light manager before the result is acted
        // on.
        inactivityTimer.onActivity();
        ambientLightManager.onDecodeSuccess();

        // Plain mode checks only the length. A text that is not 19 characters restarts the preview
        // after 1000 ms and shows a toast. A 19-character text is returned with cropRect's width
        // and height through setResult, and the activity finishes.
        if (!isPcLogin) {
            // 不是扫描登录的情况，就需要判断二维码位数了
            if (rawResult.getText().length() != 19) {
                captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
                Toast.makeText(getApplicationContext(), "一维码错误，请重新扫码", Toast.LENGTH_SHORT).show();
            } else {
                // 将结果返回给调用方
                bundle.putInt("width", cropRect.width());
                bundle.putInt("height", cropRect.height());
                bundle.putString("result", rawResult.getText());
                // The bundle passed in is returned with the three added entries as the result
                // extras.
                Intent resultIntent = new Intent();
                resultIntent.putExtras(bundle);
                this.setResult(RESULT_OK, resultIntent);
                this.finish();
            }
        } else {
            String qrcodeData = rawResult.getText();
            HttpQrcodeScanReqDomain params;
            // Without stored registration info, the token stays empty and the request is still
            // sent. With it, the token is derived from the same timestamp that is sent as
            // reqTimestamp.
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            long timestamp = System.currentTimeMillis();
            String token = "";
            if(info != null) {
                token = info.generateToken(timestamp);
            }
            params = new HttpQrcodeScanReqDomain();
            params.setToken(token);
            params.setQrcodeData(qrcodeData);
            params.reqTimestamp = timestamp + "";
            // The request runs off the main thread; handleResponse decides whether scanning
            // restarts.
            new QrcodeScanTask().execute(new HttpQrcodeScanReqDomain[]{params});//请求数据
        }
    }

    /**
     * Initializes the camera and starts the handler to begin previewing.
     *
     * @param surfaceHolder The surface object which the camera will draw preview frames into.
     */
    private void initCamera2(SurfaceHolder surfaceHolder) {
        // Needs a non-null holder and a camera that is not yet open; a repeated call after the
        // camera is open only logs and returns.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openCamera(surfaceHolder);
            // The handler is created only if onResume cleared it. The crop rectangle is computed
            // after openCamera because it reads the preview size.
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this,  cameraManager, 768);
            }
            calculateCropRect();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraError();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraError();
        }
    }

    private void registerAlarmReceiver() {
        alarmReceiver = new LoginConflictReceiver();
        IntentFilter alarmFilter = new IntentFilter("com.solronix.business.broadcast.alarm");
        // From API 33, the receiver is registered with RECEIVER_NOT_EXPORTED so that broadcasts
        // from other apps do not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(alarmReceiver, alarmFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alarmReceiver, alarmFilter);
        }
    }

    private void showCameraError() {
        Dialog dialog = DialogUtils.createIosDialog(this, "相机打开出错，请稍后重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "确定");
        try {
            dialog.show();
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Sizes the dialog to four fifths of the screen width, dividing first: a width of 1080
            // gives 1080 / 5 * 4 = 864. Failures while showing are only logged.
            layoutParams.width = DisplayUtils.screenWidth / 5 * 4;
            dialog.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until initCamera2 has run calculateCropRect.
     */
    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Maps the crop view from window coordinates into preview-frame coordinates by its ratio to
     * the container. The preview's y size scales horizontal values and its x size scales vertical
     * ones. For example, a 1920x1080 preview in a 1080x1920 container maps a 500x500 view at left
     * 200, top 400 to the rect (200, 400)-(700, 900).
     */
    private void calculateCropRect() {
        int imageSize = cameraManager.getPreviewSize().y;
        int previewSize = cameraManager.getPreviewSize().x;

        // 获取扫描框位置
        int[] location = new int[2];
        // 获取view在当前窗口内的绝对坐标
        cropView.getLocationInWindow(location);
        int left = location[0];
        // Subtracts the status bar height so that top is measured from below the bar.
        int top = location[1] - getStatusBarHeight();
        int width = cropView.getWidth();
        int height = cropView.getHeight();

        // 计算扫描框在预览宽中的比例
        int cropWidth = container.getWidth();
        int cropHeight = container.getHeight();

        // 比例换算
        int x = left * imageSize / cropWidth;
        int y = top * previewSize / cropHeight;
        int cropW = width * imageSize / cropWidth;
        int cropH = height * previewSize / cropHeight;
        cropRect = new Rect(x, y, x + cropW, y + cropH);
    }

    /**
     * Looks up the status bar dimension resource id through reflection on the platform's internal
     * R class. Any failure is logged and 0 is returned, leaving top unadjusted.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object obj = clazz.newInstance();
            Field field = clazz.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    private void showLoginConflictDialog(String msg) {
        RegistrationInfo info = RegistrationStore.getInfo(appContext);
        // The dialog is shown only when registration info is stored, that is, to a logged-in user.
        if (info != null) {
            // A dialog that is still showing blocks a new one; a dismissed one is dropped and
            // replaced.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    return;
                } else {
                    dialog = null;
                }
            }

            if (isFinishing()) {
                return;
            }

            // Confirming clears the stored registration and opens LoginActivity in a new task.
            dialog = DialogUtils.createIosDialog(this, msg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegistrationStore.clearInfo(appContext);
                    Intent intent = new Intent();
                    intent.setClass(appContext, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }, "确定");
            try {
                dialog.show();
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = DisplayUtils.screenWidth / 5 * 4;
                dialog.getWindow().setAttributes(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
                // Dropping the reference after a failure lets a later broadcast try again.
                dialog = null;
            }
        }
    }

    /**
     * Sends the scanned PC-login code on a background thread and handles the reply on the main
     * thread.
     */
    private class QrcodeScanTask extends BaseAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // The array built in handleDecode holds one request, which doRequest sends as
            // params[0].
            return doRequest((HttpQrcodeScanReqDomain[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((HttpQrcodeScanRespDomain) result);
        }

        protected HttpQrcodeScanRespDomain doRequest(HttpQrcodeScanReqDomain... params) {
            return HttpApi.scanQrcode(params[0]);
        }

        protected void handleResponse(HttpQrcodeScanRespDomain respDomain) {
            super.onPostExecute(respDomain);
            // The reply is ignored entirely if the activity is finishing.
            if(!isFinishing()) {
                if (respDomain == null) {
                    // A null reply restarts scanning after 1000 ms, but only if the handler still
                    // exists.
                    if (captureHandler != null) captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
                    Toast.makeText(CaptureActivity.this , "未知异常", Toast.LENGTH_LONG).show();
                } else {
                    switch (respDomain.getCode()) {
                        // Code 200 saves any returned UUID into the static pcLoginUuid and opens
                        // PCLoginManagerActivity with IS_SCAN_OR_QUERY set, without restarting the
                        // preview or finishing.
                        case 200:
                            //更新成功且为有效二维码
                            if (respDomain.getData() != null && respDomain.getData().getUuid() != null) {
                                //保存pc端登录返回的UUID
                                setPcLoginUuid(respDomain.getData().getUuid());
                            }
                            Intent intent = new Intent(CaptureActivity.this, PCLoginManagerActivity.class);
                            //扫描登录flag

                            intent.putExtra("IS_SCAN_OR_QUERY", true);
                            startActivity(intent);
                            break;
                        // Code 100500 and all other codes restart scanning after 1000 ms; other
                        // codes show the server message only when it is non-empty.
                        case 100500://错误的二维码
                            if (captureHandler != null) captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
                            Toast.makeText(CaptureActivity.this, "错误的二维码", Toast.LENGTH_LONG).show();
                            break;
                        default:
                            if (captureHandler != null) captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
                            if(!TextUtils.isEmpty(respDomain.getMsg())) {
                                Toast.makeText(CaptureActivity.this, respDomain.getMsg(), Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }
            }
        }
    }

    private class LoginConflictReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while paused are dropped, not queued.
            if (isResumed) {
                String msg = "您的帐号在别处登录，请重新登录！";
                // The intent's msg extra replaces the default re-login text when present.
                if (intent != null) {
                    String extraMsg = intent.getStringExtra("msg");
                    if (extraMsg != null) {
                        msg = extraMsg;
                    }
                }
                if (!isFinishing()) {
                    showLoginConflictDialog(msg);
                }

            }
        }
    }


    /**
     * QR登录的参数
     */
    private static String pcLoginUuid = "0";

    /**
     * The value is held in a static field, so every instance shares it and it outlives this
     * activity. It reads "0" until a successful scan stores a UUID.
     */
    public static String getPcLoginUuid() {
        return pcLoginUuid;
    }

    public static void setPcLoginUuid(String pcLoginUuid) {
        CaptureActivity.pcLoginUuid = pcLoginUuid;
    }
}
