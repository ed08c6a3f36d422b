/*
 * Runs a full-screen camera screen that captures an identity document in one of three ways: by
 * scanning preview frames, by a manual shot, or from a picked gallery image. It then hands the
 * image to a bound recognition service and returns the outcome to the caller. Callers build the
 * launching Intent with newIntent, and onStart reads its extras to decide which modes are allowed.
 * surfaceCreated opens the camera and starts a repeating autofocus task, and surfaceChanged sizes
 * and starts the preview that feeds onPreviewFrame. Each capture path sets picPath and the paiZhao
 * flag and binds the service, and onServiceConnected reads that shared state, runs recognition and
 * finishes through setResult.
 */
package com.solronix.business.dalbelia.passportreader.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.photopiker.ImagePickerActivity;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;
import com.solronix.business.dalbelia.passport.sdk.view.ViewfinderView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import dalbelia.idcard.android.IDCardAPI;
import dalbelia.idcard.android.RecogService;
import dalbelia.idcard.android.ResultMessage;
import dalbelia.idcard.android.b;

/**
 * 拍摄界面
 */
@SuppressLint("NewApi")
public class CameraActivity extends Activity implements Callback, OnClickListener, PreviewCallback
{
    /**
     * Static, so every instance shares it; onStart loads it from the MainId extra, the MRZ branch
     * overwrites it with 1034, 1036 or 1033, and onServiceConnected reads whatever value it holds
     * at bind time.
     */
    public static int documentType; // 证件类型
    private DisplayMetrics dm = new DisplayMetrics(); // 屏幕分辨率容器
    private ViewfinderView viewfinderView; // 边框view
    private SurfaceView surfaceView; // 预览窗口
    private ImageButton imbtnFlash; // 闪光灯按钮
    private ImageButton imbtnBack; // 返回按钮
    private boolean flashFlag = false; // true代表闪光灯已打开
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private IDCardAPI idcard = new IDCardAPI(); // 初始化IDCardAPI
    /**
     * JPEG quality for scan and MRZ saves; the manual photo path encodes at 70 instead.
     */
    private int quality = 100; // 保存图像质量
    private String picPath = ""; // 照片保存地址
    /**
     * Folder for all saved frames; it ends in a slash because file names are appended to it
     * directly.
     */
    public String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YMImage/";
    private String headPicPath = imagePath + "head.jpg"; // 头像照片地址
    private TextView tvHint; // 提示字样
    /**
     * Filled by ConfirmSideLine and forwarded to the viewfinder in the order left, top, right,
     * bottom.
     */
    private int[] checkSideLineBounds = new int[4]; // 保存检测边线的四个结果值
    /**
     * Set once a capture path has started recognition; each path checks it first, so a later frame
     * or tap cannot bind the service a second time.
     */
    private boolean paiZhao = false; // 是否正在拍照识别，是防止用户连续点击拍照按钮

    private String picNameTime = ""; // 照片名称时间部分;
    /**
     * Preview size chosen in surfaceChanged; the non-MRZ scan branches of onServiceConnected pass
     * these on to recognition.
     */
    private int PreviewWidth, PreviewHeight;
    private String devcode = "";
    /**
     * Every YuvImage in this class is built with this format, so preview frames are treated as
     * NV21.
     */
    private int format = ImageFormat.NV21;
    private TextView tvTitle;
    private boolean checkEdge = true; // 是否检测边线
    private int index = 0; // 检测边线的返回值
    private ImageButton imbtnPhoto; // 拍照识别按钮
    private byte[] onPreViewData; // 预览帧数据data
    /**
     * Crop band for MRZ scanning, recomputed from the preview size on each MRZ frame and read
     * again by onServiceConnected.
     */
    private int mrzLeft, mrzRight, mrzTop, mrzBottom, mrzExtra;
    private TimerTask mTask;
    /**
     * Reset to false by the timer task before each focus request and set true only by a successful
     * focus callback; non-MRZ scanning checks edges only while it is true.
     */
    private boolean isFocusSuccess = false;// true代表对焦成功
    private boolean pauseScan = false; // true时不处理预览帧
    /**
     * Makes onPreviewFrame read the preview size only on the first frame it receives.
     */
    private boolean first = true;
    /**
     * Cached by the first preview frame; the scan logic and the one-shot photo callback both size
     * their YuvImage and crop rectangles from it, so at least one preview frame must have arrived
     * before either runs.
     */
    private Size previewSize;
    private ImageButton imbtnSwicthType;
    private ImageButton imbtnPick;
    /**
     * Capture options copied from the launching Intent; each defaults to true when its extra is
     * absent.
     */
    private boolean supportPicker = true;
    private boolean supportPhoto = true;
    private boolean supportScan = true;

    /**
     * Selects how frames are handled and which parameters onServiceConnected fills. It starts in
     * photo mode, the switch button toggles between photo and scan, and a picked image sets pick
     * mode.
     */
    private CaptureMode captureMode = CaptureMode.onPhoto;

    /**
     * The extra keys written here must match those read in onStart; the outcome comes back through
     * setResult, so the caller should start this for a result.
     */
    public static Intent newIntent(Context context, int idcardtype, String devcode, boolean pick, boolean photo, boolean scan) {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("MainId", idcardtype);
        intent.putExtra("Devcode", devcode);
        intent.putExtra("CanPick", pick);
        intent.putExtra("CanPhoto", photo);
        intent.putExtra("CanScan", scan);
        return intent;
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(19)
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must run before setContentView, because Android refuses a feature
        // request once content has been added.
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 隐藏顶上的状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setContentView(R.layout.dalbelia_demo_carmera);
        // Stored here because initViews, called later from onStart, sizes the preview surface from
        // screenHeight, and surfaceChanged compares the screen ratio.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // 获取屏幕的尺寸:
        double wi = dm.widthPixels / dm.xdpi;
        double hi = dm.heightPixels / dm.ydpi;
        // Diagonal in inches from pixels over dots per inch. For example, 1080 px / 420 dpi ≈ 2.57
        // and 1920 px / 420 dpi ≈ 4.57 give √(2.57² + 4.57²) ≈ 5.24; the value is only printed.
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        System.out.println("Screen inches : " + screenInches);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        RecogService.c = false;
        // Views are looked up before the holder is taken, since surfaceView is assigned inside
        // initViews.
        initViews(); // 初始化控件
        // 得到holde对象
        surfaceHolder = surfaceView.getHolder();
        // 增加holder对象的Callback
        surfaceHolder.addCallback(this);
        // 设置此holder对象为PUSH模式
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // 获取传过来的参数
        Intent intent = getIntent();
        // Missing extras fall back to document type 2 and to all three options enabled.
        documentType = intent.getIntExtra("MainId", 2);
        devcode = intent.getStringExtra("Devcode");
        supportPhoto = intent.getBooleanExtra("CanPhoto", true);
        supportPicker = intent.getBooleanExtra("CanPick", true);
        supportScan = intent.getBooleanExtra("CanScan", true);

        // Closes at once when both the photo and picker options are off, whatever the scan option
        // says.
        if (!supportPicker && !supportPhoto) {
            finish();
        } else {
            // Only the single-option cases are set here; with both scan and photo allowed, the
            // mode stays as it was and the switch button keeps its layout visibility. The guard
            // keeps an already chosen pick mode.
            if(!supportScan && supportPhoto){
                if(captureMode != captureMode.onPick) captureMode = captureMode.onPhoto;

                imbtnPhoto.setVisibility(View.VISIBLE);
                imbtnSwicthType.setImageResource(R.drawable.scan_ic_scan);
                imbtnSwicthType.setVisibility(View.GONE);
                tvTitle.setText("正在拍摄证件...");
                tvHint.setText("将证件置于方框内需要手动进行拍照识别");
            }else if(supportScan && !supportPhoto){
                if(captureMode != captureMode.onPick) captureMode = captureMode.onScan;

                imbtnPhoto.setVisibility(View.GONE);
                imbtnSwicthType.setImageResource(R.drawable.scan_ic_swicth);
                imbtnSwicthType.setVisibility(View.GONE);
                tvTitle.setText("正在扫描证件...");
                tvHint.setText("将证件置于方框内系统会自动进行扫描识别");
            }

            if(supportPicker){
                imbtnPick.setVisibility(View.VISIBLE);
            }else{
                imbtnPick.setVisibility(View.GONE);
            }

            viewfinderView.setIdcardType(documentType);
            tvTitle.setTextColor(Color.rgb(243, 153, 18));
        }
    }

    /**
     * Wires every button to this activity's onClick, passes the display rotation to the
     * viewfinder, and stretches the preview surface to full width and screenHeight, which onCreate
     * must have set first.
     */
    public void initViews()
    {
        // 获取surfaceview，viewfinderview，闪光灯按钮，返回按钮
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceViwe);
        imbtnFlash = (ImageButton) findViewById(R.id.imbtn_flash);
        imbtnBack = (ImageButton) findViewById(R.id.imbtn_camera_back);
        imbtnBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_camera_doctype);

        imbtnFlash.setOnClickListener(this);

        // 获取屏幕分辨率
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        viewfinderView.setDirecttion(rotation);

        tvHint = (TextView) findViewById(R.id.tv_camera_desc);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, screenHeight);
        surfaceView.setLayoutParams(layoutParams);// 满屏显示
        imbtnSwicthType = (ImageButton) findViewById(R.id.imbtn_scan_or_photograph);
        imbtnSwicthType.setOnClickListener(this);

        // 图片选择
        imbtnPick = (ImageButton) findViewById(R.id.imbtn_pick);
        imbtnPick.setOnClickListener(this);

        // 拍照识别按钮
        imbtnPhoto = (ImageButton) findViewById(R.id.imbtn_photograph);
        imbtnPhoto.setOnClickListener(this);
    }

    /**
     * surface改变时触发
     */
    @Override
    @SuppressLint("NewApi")
    @TargetApi(14)
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Runs only when surfaceCreated managed to open the camera; it picks a preview size, sets
        // focus and format, attaches the holder and starts the preview that drives onPreviewFrame.
        if (null != camera) {
            Camera.Parameters parameters = camera.getParameters();
            List<Size> Sizes = parameters.getSupportedPreviewSizes();
            // 640x480 is the starting size; a list entry replaces it only when it is wider.
            int PreviewWidth = 640;
            int PreviewHeight = 480;
            // A 4:3 or 3:4 screen takes the else branch, which keeps to 4:3 preview sizes.
            if ((float) screenWidth / screenHeight != (float) 4 / 3 && (float) screenWidth / screenHeight != (float) 3 / 4) {
                // Non-4:3 screen: take the widest size that is not both taller than 960 and wider
                // than 1280. Given 1920x1080, 1280x720 and 640x480, the first is skipped and
                // 1280x720 wins.
                int len = Sizes.size();
                // A single supported size is taken as it is, even past the size limits.
                if (len == 1) {
                    Size cs = Sizes.get(0);
                    PreviewWidth = cs.width;
                    PreviewHeight = cs.height;
                } else {
                    for (int i = 0; i < len; i++) {
                        Size cs = Sizes.get(i);
                        // A size is skipped only when both limits are exceeded, so 1920x960 still
                        // qualifies because its height is not above 960.
                        if (cs.height > 960 && cs.width > 1280) {

                        } else if (PreviewWidth < cs.width) {
                            PreviewWidth = cs.width;
                            PreviewHeight = cs.height;
                        }
                    }
                }
            } else {
                int len = Sizes.size();
                if (len == 1) {
                    Size cs = Sizes.get(0);
                    PreviewWidth = cs.width;
                    PreviewHeight = cs.height;
                } else {
                    // 4:3 screen: the same limit applies, but only sizes whose float ratio equals
                    // exactly 4:3 or 3:4 are candidates. Of 1600x1200, 1280x960 and 1280x720, the
                    // first exceeds both limits and the last is not 4:3, so 1280x960 is chosen.
                    for (int i = 0; i < len; i++) {
                        Size cs = Sizes.get(i);
                        if ((cs.height > 960 && cs.width > 1280)) {

                        } else if ((float) cs.width / cs.height == (float) 4 / 3
                                || (float) cs.width / cs.height == (float) 3 / 4) {
                            if (PreviewWidth < cs.width) {
                                PreviewWidth = cs.width;
                                PreviewHeight = cs.height;
                            }
                        }
                    }
                }
            }
            // The locals hide the fields of the same name, so the chosen size is copied out here
            // for onServiceConnected.
            this.PreviewWidth = PreviewWidth;
            this.PreviewHeight = PreviewHeight;
            // Auto focus is set only when the device supports it; the timer from surfaceCreated
            // keeps calling autoFocus either way.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setExposureCompensation(0);
            parameters.setPreviewSize(PreviewWidth, PreviewHeight);
            System.out.println("WIDTH:" + PreviewWidth + "---HEIGHT:" + PreviewHeight);

            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The callback is registered before startPreview, so the very first frame already
            // reaches onPreviewFrame and caches previewSize.
            camera.setPreviewCallback(this);
            camera.setParameters(parameters);
            try {
                // If the preview cannot start, the screen closes.
                camera.startPreview();
            } catch (RuntimeException e) {
                SuperToastFactory.create(getApplicationContext(), "无法生成相机预览", SuperToast.ToastStyle.ERROR, 5000);
                finish();
            }
        }
    }

    /**
     * surface被创建时触发
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Opens the default camera unless one is still held. At most one repeating focus task is
        // started per activity: first after 200 ms, then every 2500 ms on the Timer's own thread.
        // Any exception here shows the open-error dialog.
        try {
            if (camera == null)
                camera = Camera.open();
            //自动聚焦
            if (mTask == null) {
                Timer timer = new Timer();
                mTask = new TimerTask() {

                    @Override
                    public void run() {
                        if (camera != null) {
                            try {
                                // Cleared before each request, so the scan branch waits for a
                                // fresh successful focus.
                                isFocusSuccess = false;
                                autoFocus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                timer.schedule(mTask, 200, 2500);
            }

            System.out.println("Build.MODEL:" + android.os.Build.MODEL);

        } catch (Exception e) {
            showOpenError();
        }
    }

    /**
     * Dialog whose button closes the screen; its width is set to four fifths of the screen after
     * show, for example 1080 / 5 * 4 = 864 px with integer division.
     */
    private void showOpenError(){
        final Dialog dialog = DialogUtils.createIosDialog(this, "相机打开出错，请稍后重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "确定");
        try {
            dialog.show();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = DisplayUtils.screenWidth / 5 * 4;
            dialog.getWindow().setAttributes(params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * surface被销毁时触发
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Clears the preview callback before stopping, so no more frames reach onPreviewFrame,
        // then nulls the field so every null check elsewhere treats the camera as gone.
        synchronized (this) {
            try {
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                Log.i("TAG", e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the focus task so it no longer touches the camera once the screen is gone.
        if (mTask != null) {
            mTask.cancel();
        }
    }

    /**
     * Same release steps as surfaceDestroyed, used by the back paths and after recognition; a
     * second call does nothing because camera is then null.
     */
    public void releaseCamera()
    { // 释放相机
        synchronized (this) {
            try {
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                Log.i("TAG", e.getMessage());
            }
        }
    }

    public void autoFocus() {
        if (camera != null){
            // Support for auto focus is checked on every call; the success flag is set from the
            // callback, which can arrive after this method has returned.
            synchronized (camera){
                try {
                    if(camera.getParameters().getSupportedFocusModes() != null &&
                            camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                if (success) {
                                    isFocusSuccess = true;
                                    System.out.println("isFocusSuccess:" + isFocusSuccess);
                                }
                            }
                        });
                    }else{
                        SuperToastFactory.create(getApplicationContext(),getString(R.string.unsupport_auto_focus), SuperToast.ToastStyle.ERROR, 5000).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    camera.stopPreview();
                    try {
                        camera.startPreview();
                    }catch (RuntimeException re){
                        SuperToastFactory.create(getApplicationContext(), "无法生成相机预览", SuperToast.ToastStyle.ERROR,5000).show();
                        finish();
                    }
                    SuperToastFactory.create(getApplicationContext(), getString(R.string.toast_autofocus_failure), SuperToast.ToastStyle.ERROR, 5000).show();
                }
            }
        }
    }

    // 返回键释放相机并关闭界面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bool = true;
        // Only the first back event releases the camera and finishes; repeats of a held back key,
        // and all other keys, go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            releaseCamera();
            finish();
        } else {
            bool = super.onKeyDown(keyCode, event);
        }
        return bool;
    }

    // 监视每一帧data
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // The preview size is read once, from the first frame, and kept for later frames and for
        // the one-shot photo callback.
        if (first) {
            first = false;
            Parameters parameters = camera.getParameters();
            previewSize = parameters.getPreviewSize();
        }
        // With pauseScan true, every frame is ignored.
        if (!pauseScan) {
            switch (captureMode) {
                // Pick and photo modes do no detection; they give the viewfinder 1 on all four
                // edges each frame, whereas scan mode passes 0 when no set of edges is found.
                case onPick:
                    //选图不进行扫描识别
                    viewfinderView.setCheckLeftFrame(1);
                    viewfinderView.setCheckTopFrame(1);
                    viewfinderView.setCheckRightFrame(1);
                    viewfinderView.setCheckBottomFrame(1);
                    break;
                case onPhoto:
                    viewfinderView.setCheckLeftFrame(1);
                    viewfinderView.setCheckTopFrame(1);
                    viewfinderView.setCheckRightFrame(1);
                    viewfinderView.setCheckBottomFrame(1);
                    break;
                case onScan:
                    // MRZ scan: the band spans the middle third of the height and 15% to 85% of
                    // the width. For a 1280x720 preview that is left 192, right 1088, top 240 and
                    // bottom 480.
                    if (documentType == 3000) { // MRZ扫描
                        onPreViewData = data;
                        frameWidth = previewSize.width;
                        frameHeight = previewSize.height;
                        mrzLeft = (int) (previewSize.width * 0.15);
                        mrzRight = (int) (previewSize.width * 0.85);
                        mrzTop = (int) (previewSize.height / 3);
                        mrzBottom = (int) (previewSize.height * 2 / 3);
                        int type = idcard.GetAcquireMRZSignalEx(onPreViewData, previewSize.width, previewSize.height, mrzLeft, mrzRight,
                                mrzTop, mrzBottom, 0);
                        System.out.println("returnType:" + type);
                        // Return values 1, 2 and 3 each retype documentType, crop the band into a
                        // JPEG and bind the recognition service; any other value changes nothing,
                        // so the next frame tries again.
                        switch (type) {
                            case 1:
                                // Only the first matching frame starts a capture; later frames
                                // still run the MRZ check but take no action.
                                if (!paiZhao) {
                                    documentType = 1034;
                                    paiZhao = true;
                                    // The same timestamp names both the photo and the head image,
                                    // so the two files pair up.
                                    picNameTime = buildTimestamp(); // 获取照片名称时间
                                    picPath = imagePath + "YMIDCard_" + picNameTime + ".jpg"; // 照片保存路径
                                    headPicPath = imagePath + "head_" + picNameTime + ".jpg"; // 头像保存路径
                                    // Saves only the band, not the whole frame, under the name
                                    // just placed in picPath.
                                    saveFrameAsJpeg(onPreViewData, "YMIDCard_" + picNameTime + ".jpg", imagePath, frameWidth,
                                            frameHeight, mrzLeft, mrzTop, mrzRight, mrzBottom);

                                    // Binding leads to onServiceConnected, which reads
                                    // documentType and the band fields set above.
                                    Intent recogIntent = new Intent(CameraActivity.this, RecogService.class);
                                    bindService(recogIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                                }
                                break;

                            case 2:
                                if (!paiZhao) {
                                    documentType = 1036;
                                    paiZhao = true;
                                    picNameTime = buildTimestamp(); // 获取照片名称时间
                                    picPath = imagePath + "YMIDCard_" + picNameTime + ".jpg"; // 照片保存路径
                                    headPicPath = imagePath + "head_" + picNameTime + ".jpg"; // 头像保存路径
                                    saveFrameAsJpeg(onPreViewData, "YMIDCard_" + picNameTime + ".jpg", imagePath, frameWidth,
                                            frameHeight, mrzLeft, mrzTop, mrzRight, mrzBottom);
                                    Intent recogIntent = new Intent(CameraActivity.this, RecogService.class);
                                    bindService(recogIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                                }
                                break;
                            case 3:
                                if (!paiZhao) {
                                    documentType = 1033;
                                    paiZhao = true;
                                    picNameTime = buildTimestamp(); // 获取照片名称时间
                                    picPath = imagePath + "YMIDCard_" + picNameTime + ".jpg"; // 照片保存路径
                                    headPicPath = imagePath + "head_" + picNameTime + ".jpg"; // 头像保存路径
                                    saveFrameAsJpeg(onPreViewData, "YMIDCard_" + picNameTime + ".jpg", imagePath, frameWidth,
                                            frameHeight, mrzLeft, mrzTop, mrzRight, mrzBottom);

                                    Intent recogIntent = new Intent(CameraActivity.this, RecogService.class);
                                    bindService(recogIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                                }
                                break;
                        }
                    } else {
                        // Non-MRZ scanning runs only while nothing is being recognized and the
                        // last autofocus succeeded.
                        if (!paiZhao && isFocusSuccess) {// 未在识别且对焦成功时检测边框
                            int IsPicClear = 0; // 判断是否清晰返回值
                            if (documentType == 2 || documentType == 22 || documentType == 1030 || documentType == 1031
                                    || documentType == 1032 || documentType == 1005 || documentType == 1001 || documentType == 2001
                                    || documentType == 2004 || documentType == 2002 || documentType == 2003 || documentType == 14
                                    || documentType == 15) // 身份证、港澳通行证目标区域
                            {
                                // ID card and pass types share one region centred vertically. For
                                // 1280x720 that is left 256, right 1088, top (int)(720 − 524.86) /
                                // 2 = 97 and bottom (int)(1244.86) / 2 = 622; the cast applies
                                // before the halving.
                                idcard.SetROI((int) (previewSize.width * 0.2),
                                        (int) (previewSize.height - 0.41004673 * previewSize.width) / 2,
                                        (int) (previewSize.width * 0.85),
                                        (int) (previewSize.height + 0.41004673 * previewSize.width) / 2);
                            } else if (documentType == 5 || documentType == 6) {
                                // Types 5 and 6 keep the same vertical span but use horizontal
                                // edges at 22% and 83%, for example 281 to 1062 for width 1280.
                                idcard.SetROI((int) (previewSize.width * 0.22), (int) (previewSize.height - 0.41004673 * previewSize.width) / 2,
                                        (int) (previewSize.width * 0.83),
                                        (int) (previewSize.height + 0.41004673 * previewSize.width) / 2);
                            } else {
                                // Every other type uses a taller span with 0.45. For 1280x720 that
                                // gives top (int)(720 − 576) / 2 = 72 and bottom 1296 / 2 = 648.
                                idcard.SetROI((int) (previewSize.width * 0.2), (int) (previewSize.height - 0.45 * previewSize.width) / 2,
                                        (int) (previewSize.width * 0.85),
                                        (int) (previewSize.height + 0.45 * previewSize.width) / 2);
                            }
                            // checkEdge is only ever set to true, so side lines are checked on
                            // every qualifying frame and index holds the latest result.
                            if (checkEdge) {
                                index = idcard.ConfirmSideLine(data, previewSize.width, previewSize.height, checkSideLineBounds);
                            }
                            // Clarity is tested only when the side lines were found (index 1);
                            // otherwise all four viewfinder edges are reset to 0.
                            if (index == 1) {
                                IsPicClear = idcard.CheckPicIsClear(data, previewSize.width, previewSize.height);
                                if (IsPicClear == 1) {
                                    checkEdge = true;
                                }
                                // 显示检测到的边线
                                viewfinderView.setCheckLeftFrame(checkSideLineBounds[0]);
                                viewfinderView.setCheckTopFrame(checkSideLineBounds[1]);
                                viewfinderView.setCheckRightFrame(checkSideLineBounds[2]);
                                viewfinderView.setCheckBottomFrame(checkSideLineBounds[3]);
                            } else {
                                viewfinderView.setCheckLeftFrame(0);
                                viewfinderView.setCheckTopFrame(0);
                                viewfinderView.setCheckRightFrame(0);
                                viewfinderView.setCheckBottomFrame(0);
                            }
                            // A capture starts only when the lines were found and the frame was
                            // judged clear on the same frame.
                            if (index == 1 && IsPicClear == 1) {
                                onPreViewData = data;
                                picNameTime = buildTimestamp(); // 获取照片名称时间
                                picPath = imagePath + "YMIDCard_" + picNameTime + ".jpg"; // 照片保存路径
                                headPicPath = imagePath + "head_" + picNameTime + ".jpg"; // 头像保存路径
                                // This path writes the frame under the _full name; picPath and
                                // headPicPath are the names handed to recognition through
                                // onServiceConnected.
                                String fullImagePath = imagePath + "YMIDCard_" + picNameTime + "_full.jpg";
                                // 创建file对象，用于存储拍照图片
                                File file = new File(imagePath);
                                // 判断文件夹路径是否存在，不存在则创建路径
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                // Built from onPreViewData, which also keeps the frame for
                                // onServiceConnected to pass on.
                                YuvImage image = new YuvImage(onPreViewData, format, previewSize.width, previewSize.height, null);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // ID card and pass types are saved as the whole frame. Other types
                                // are cropped to 15%–80% of the width and a 0.47-wide band, for
                                // example 192, 59, 1024, 660 for 1280x720.
                                if (documentType == 2 || documentType == 22 || documentType == 1030 || documentType == 1031
                                        || documentType == 1032 || documentType == 1005 || documentType == 1001 || documentType == 2001
                                        || documentType == 2004 || documentType == 2002 || documentType == 2003 || documentType == 14
                                        || documentType == 15) // 港澳、台办通行证，身份证保存整帧
                                {
                                    image.compressToJpeg(
                                            new Rect(0, 0, previewSize.width, previewSize.height),
                                            quality, stream);
                                } else {
                                    image.compressToJpeg(new Rect((int) (previewSize.width * 0.15),
                                            (int) (previewSize.height - 0.47 * previewSize.width) / 2, (int) (previewSize.width * 0.8),
                                            (int) (previewSize.height + 0.47 * previewSize.width) / 2), quality, stream);
                                }
                                FileOutputStream bos;
                                try {
                                    bos = new FileOutputStream(fullImagePath);

                                    bos.write(stream.toByteArray());

                                    bos.close();
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }


                                picNameTime = buildTimestamp(); // 获取照片名称时间
                                picPath = imagePath + "YMIDCard_" + picNameTime + ".jpg"; // 照片保存路径
                                // From here on no frame or tap can start another recognition, and
                                // cancelling the focus task stops further focus requests while the
                                // service works.
                                paiZhao = true;
                                tvTitle.setText("正在识别证件...");
                                if (mTask != null) {
                                    mTask.cancel();
                                }
                                RecogService.b = false;
                                Intent recogIntent = new Intent(CameraActivity.this, RecogService.class);
                                // Binding leads to onServiceConnected, which reads captureMode,
                                // onPreViewData and the paths set above.
                                bindService(recogIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                            }
                        }
                    }
                    break;
            }
        }
    }

    // 点击事件
    @Override
    public void onClick(View v)
    {
        // 被点击后检测camera是否为空，为空的话提示错误
        if (null == camera)
            SuperToastFactory.create(CameraActivity.this, "相机初始化失败，请检查是否授予了照相权限!", SuperToast.ToastStyle.ERROR, 5000).show();

        // Buttons act only when the camera exists or a recognition is already under way; otherwise
        // the permission toast is shown.
        if (null == camera && !paiZhao) {
            SuperToastFactory.create(CameraActivity.this, "相机初始化失败，请检查是否授予了照相权限!", SuperToast.ToastStyle.ERROR, 5000).show();
        } else {
            switch (v.getId()) {
                case R.id.imbtn_flash:
                    try {
                        // Torch mode must be listed among the supported flash modes; a device
                        // without flash reports a null list. flashFlag tracks whether the torch is
                        // on, so each tap flips it.
                        Camera.Parameters parameters = camera.getParameters();
                        List<String> flashModes = parameters.getSupportedFlashModes();
                        if ((flashModes == null) || (!flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))) {
                            SuperToastFactory.create(CameraActivity.this, getString(R.string.unsupportflash), SuperToast.ToastStyle.ERROR, 5000).show();
                        } else {
                            if (flashFlag != true) {
                                imbtnFlash.setBackgroundResource(R.drawable.flash_off);
                                flashFlag = true;
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(parameters);
                            } else {
                                imbtnFlash.setBackgroundResource(R.drawable.flash_on);
                                flashFlag = false;
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(parameters);
                            }
                        }
                    } catch (RuntimeException e) {
                        SuperToastFactory.create(CameraActivity.this, getString(R.string.unsupportflash), SuperToast.ToastStyle.ERROR, 5000).show();
                    }
                    break;
                case R.id.imbtn_scan_or_photograph: // 切换扫描与拍照
                    // Switching works only when both scan and photo are allowed. From pick mode a
                    // tap goes to photo mode, because any mode other than photo takes the else
                    // branch.
                    if (supportScan && supportPhoto) {
                        if (captureMode == captureMode.onPhoto) {
                            captureMode = captureMode.onScan;
                            imbtnPhoto.setVisibility(View.GONE);
                            imbtnSwicthType.setImageResource(R.drawable.scan_ic_swicth);
                            tvTitle.setText("正在扫描证件...");
                            tvHint.setText("将证件置于方框内系统会自动进行扫描识别");
                        } else {
                            captureMode = captureMode.onPhoto;
                            imbtnPhoto.setVisibility(View.VISIBLE);
                            imbtnSwicthType.setImageResource(R.drawable.scan_ic_scan);
                            tvTitle.setText("正在拍摄证件...");
                            tvHint.setText("将证件置于方框内需要手动进行拍照识别");
                        }
                    }
                    break;
                case R.id.imbtn_photograph: // 拍照识别
                    // The next preview frame is taken once through a one-shot callback. It is
                    // cropped to the same region scan mode uses for ID cards (256, 97, 1088, 622
                    // for 1280x720), encoded at quality 70 and written to picPath.
                    if (!paiZhao) {
                        camera.setOneShotPreviewCallback(new PreviewCallback() {
                            @Override
                            public void onPreviewFrame(byte[] data, Camera camera) {
                                onPreViewData = data;
                                picNameTime = buildTimestamp(); // 获取照片名称时间
                                picPath = imagePath + "YMIDCard_" + picNameTime + ".jpg"; // 照片保存路径
                                // 创建file对象，用于存储拍照图片
                                File file = new File(imagePath);
                                // 判断文件夹路径是否存在，不存在则创建路径
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                YuvImage image = new YuvImage(data, format, previewSize.width, previewSize.height, null);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                image.compressToJpeg(
                                        new Rect((int) (previewSize.width * 0.2),
                                                (int) (previewSize.height - 0.41004673 * previewSize.width) / 2,
                                                (int) (previewSize.width * 0.85),
                                                (int) (previewSize.height + 0.41004673 * previewSize.width) / 2),
                                        70, stream);

                                FileOutputStream bos;
                                try {
                                    bos = new FileOutputStream(picPath);
                                    bos.write(stream.toByteArray());
                                    bos.close();
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    SuperToastFactory.create(CameraActivity.this, "写入照片失败，请稍后重试！", SuperToast.ToastStyle.WARNING, 4000)
                                            .show();
                                }
                                // onServiceConnected will see photo mode and pass only picPath.
                                paiZhao = true;
                                tvTitle.setText("正在识别证件...");
                                if (mTask != null) {
                                    mTask.cancel();
                                }
                                RecogService.b = true;
                                Intent recogIntent = new Intent(CameraActivity.this, RecogService.class);
                                bindService(recogIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                            }
                        });
                    }
                    break;
                case R.id.imbtn_pick:
                    // The 0x1101 request code is what onActivityResult matches. Taps are ignored
                    // once pick mode is set.
                    if(captureMode != captureMode.onPick)
                        startActivityForResult(ImagePickerActivity.createIntent(this,1,false), 0x1101);
                    break;
                case R.id.imbtn_camera_back: // 返回按钮
                    releaseCamera();
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancelled pick, returns the screen to scan
        // mode when scanning is allowed, and reopens the camera if it was released.
        if (resultCode != RESULT_OK) {
            if (supportScan) {
                captureMode = captureMode.onScan;
                imbtnPhoto.setVisibility(View.GONE);
                imbtnSwicthType.setImageResource(R.drawable.scan_ic_swicth);
                tvTitle.setText("正在扫描证件...");
                tvHint.setText("将证件置于方框内系统会自动进行扫描识别");
            }
            try {
                // The null check, as in surfaceCreated, means the camera is reopened only if it
                // had been released.
                if (null == camera)
                    camera = Camera.open();
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        }
        switch(requestCode){
            case 0x1101:
                // Pick mode is set before the extra is checked, so it is set even when the
                // returned list is missing.
                captureMode = captureMode.onPick;
                Serializable picker = data.getSerializableExtra("data");
                // Only the first path of the returned list is recognized; in pick mode
                // onServiceConnected passes just this path.
                if(picker != null && picker instanceof ArrayList){
                    picPath = ((ArrayList<String>)picker).get(0);
                    paiZhao = true;
                    tvTitle.setText("正在识别证件...");
                    if (mTask != null) {
                        mTask.cancel();
                    }
                    RecogService.b = true;
                    Intent recogIntent = new Intent(CameraActivity.this, RecogService.class);
                    bindService(recogIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                break;
        }
    }

    private int frameWidth; // 保存视频帧的宽度
    private int frameHeight; // 保存视频帧的高度
    private int screenWidth; // 本机屏幕的宽度
    private int screenHeight; // 本机屏幕的高度
    /**
     * Set on connect and cleared on disconnect; the finally block in onServiceConnected unbinds
     * only while it is non-null.
     */
    public RecogService.a_2 recogBinder;
    // 用于服务的绑定及解绑
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recogBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            recogBinder = (RecogService.a_2) service;
            // 用于识别的参数容器
            b idCardParams = new b();
            // Fixed settings come first; the block below adds the image source that matches
            // captureMode, and devcode from the launch Intent is passed along.
            idCardParams.b = 0;
            idCardParams.c = documentType; // 证件类型
            idCardParams.d = null;
            idCardParams.e = true;
            idCardParams.h = true;
            idCardParams.j = "";
            idCardParams.p = "";
            idCardParams.i = "";
            idCardParams.l = "";
            idCardParams.k = false;
            idCardParams.t = 0;
            idCardParams.r = devcode;
            idCardParams.J = true;
            idCardParams.w = false;

            // Scan mode passes the raw frame. For type 3000 it adds the MRZ band and frame size;
            // otherwise it adds the preview size and the photo and head paths. The documentType 2
            // branch and the final else fill identical fields.
            if (captureMode == captureMode.onScan) { // 扫描识别
                if (documentType == 3000) { // MRZ区域
                    idCardParams.z = onPreViewData;
                    idCardParams.E = mrzTop;
                    idCardParams.F = mrzBottom;
                    idCardParams.C = mrzLeft;
                    idCardParams.D = mrzRight;
                    idCardParams.G = mrzExtra;
                    idCardParams.A = frameWidth;
                    idCardParams.B = frameHeight;
                } else if (documentType == 2) {
                    idCardParams.z = onPreViewData;
                    idCardParams.H = PreviewWidth;
                    idCardParams.I = PreviewHeight;
                    idCardParams.f = headPicPath;
                    idCardParams.g = picPath;
                } else {
                    idCardParams.z = onPreViewData;
                    idCardParams.H = PreviewWidth;
                    idCardParams.I = PreviewHeight;
                    idCardParams.f = headPicPath;
                    idCardParams.g = picPath;
                }
            } else if (captureMode == captureMode.onPhoto) { // 拍照识别
                idCardParams.k = false;
                idCardParams.g = picPath;
            } else { // 选图识别
                idCardParams.k = true;
                idCardParams.g = picPath;
            }
            // Recognition runs synchronously inside this callback, which Android delivers on the
            // main thread, so the screen waits until the result returns; the preview is stopped
            // first.
            try {
                camera.stopPreview();
                // The returned ResultMessage carries a return code per stage and, on success, the
                // two string arrays forwarded as GetFieldName and GetRecogResult.
                ResultMessage result = recogBinder.a(idCardParams);

                // 判断识别是否成功
                if ((result.ReturnAuthority == 0) && (result.ReturnInitIDCard == 0)
                        && (result.ReturnLoadImageToMemory == 0) && (result.ReturnRecogIDCard > 0)) { // 成功
                    String[] getFieldName = result.GetFieldName;
                    String[] getRecogResult = result.GetRecogResult;
                    paiZhao = true;
                    // 取消预览图像的回调函数
                    camera.setPreviewCallback(null);

                    // 震动
                    Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(200);


                    // The camera is released before finishing in both outcomes.
                    releaseCamera();

                    // 将返回结果返回给调用方
                    Intent intent = new Intent();
                    intent.putExtra("Success", true);
                    intent.putExtra("GetFieldName", getFieldName);
                    intent.putExtra("GetRecogResult", getRecogResult);
                    intent.putExtra("PicPath", picPath);
                    // From tells the caller the source: 3 for a shot, 4 for a picked image, 2 for
                    // scanning.
                    if (captureMode == captureMode.onPhoto)
                        intent.putExtra("From", 3);
                    else if(captureMode == captureMode.onPick)
                        intent.putExtra("From", 4);
                    else
                        intent.putExtra("From", 2);

                    setResult(RESULT_OK, intent);
                    CameraActivity.this.finish();
                } else { // 失败
                    // Only the first nonzero stage is reported, checked in the order authority,
                    // init, image load, recognition. For example, codes 0, 0, 3, 0 give exception3
                    // followed by 3, and recognition code −6 gives exception9 with no number.
                    String exception = "";

                    if (result.ReturnAuthority == -100000) {
                        exception = getString(R.string.exception) + result.ReturnAuthority;
                    } else if (result.ReturnAuthority != 0) {
                        exception = getString(R.string.exception1) + result.ReturnAuthority;
                    } else if (result.ReturnInitIDCard != 0) {
                        exception = getString(R.string.exception2) + result.ReturnInitIDCard;
                    } else if (result.ReturnLoadImageToMemory != 0) {
                        if (result.ReturnLoadImageToMemory == 3)
                            exception = getString(R.string.exception3) + result.ReturnLoadImageToMemory;
                        else if (result.ReturnLoadImageToMemory == 1)
                            exception = getString(R.string.exception4) + result.ReturnLoadImageToMemory;
                        else
                            exception = getString(R.string.exception5) + result.ReturnLoadImageToMemory;
                    } else if (result.ReturnRecogIDCard <= 0) {

                        if(result.ReturnRecogIDCard == -6){
                            exception = getString(R.string.exception9);
                        }else{
                            exception = getString(R.string.exception6) + result.ReturnRecogIDCard;
                        }

                    }
                    // 震动
                    Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(200);

                    releaseCamera();

                    // 将异常的提示信息返回给调用方
                    Intent intent = new Intent();
                    intent.putExtra("Success", false);
                    intent.putExtra("Exception", exception);
                    // Failure also returns RESULT_OK, so the caller must read Success rather than
                    // the result code.
                    setResult(RESULT_OK, intent);
                    CameraActivity.this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // recogBinder was assigned at the start of this callback, so the service is
                // unbound after every attempt that reaches the try block.
                if (null != recogBinder) {
                    unbindService(serviceConnection);
                }
            }
        }
    };

    /**
     * onPick means a picked file is recognized, onScan means frames are checked automatically, and
     * onPhoto means a manual shot.
     */
    private enum CaptureMode{
        onPick,
        onScan,
        onPhoto
    }

    /**
     * The picPath parameter is the target folder, not the field, and must end in a separator
     * because picName is appended directly. Only the rectangle from mrzLeft, mrzTop to mrzRight,
     * mrzBottom is encoded, at the quality field's value.
     */
    public void saveFrameAsJpeg(byte[] data, String picName, String picPath, int widthpic, int heightpic, int mrzLeft, int mrzTop, int mrzRight, int mrzBottom) {

        // 创建file对象，用于存储拍照图片
        File file = new File(picPath);
        // 判断文件夹路径是否存在，不存在则创建路径
        if (!file.exists()) {
            file.mkdirs();
        }

        // data must be a frame of exactly widthpic by heightpic in the format field's layout, as
        // delivered by the preview callback.
        YuvImage image = new YuvImage(data, format, widthpic, heightpic, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(mrzLeft, mrzTop, mrzRight, mrzBottom), quality, stream);
        FileOutputStream bos;
        try {
            bos = new FileOutputStream(picPath + picName);
            bos.write(stream.toByteArray());
            bos.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 14-digit local-time stamp, yyyyMMddHHmmss. Time.month counts from 0, hence the +1,
     * and each part below 10 gets a leading zero, so month index 2 becomes 03 and hour 9 becomes
     * 09. Two calls within the same second return the same string.
     */
    public String buildTimestamp()
    {
        Time t = new Time();
        t.setToNow();
        int year = t.year;
        int month = t.month + 1;
        int monthDay = t.monthDay;
        int hour = t.hour;
        int minute = t.minute;
        int second = t.second;

        StringBuilder timestamp = new StringBuilder();

        if (month < 10) {
            timestamp.append(String.valueOf(year) + "0" + String.valueOf(month));
        } else {
            timestamp.append(String.valueOf(year) + String.valueOf(month));
        }

        if (monthDay < 10) {
            timestamp.append("0" + String.valueOf(monthDay));
        } else {
            timestamp.append(String.valueOf(monthDay));
        }

        if (hour < 10) {
            timestamp.append("0" + String.valueOf(hour));
        } else {
            timestamp.append(String.valueOf(hour));
        }

        if (minute < 10) {
            timestamp.append("0" + String.valueOf(minute));
        } else {
            timestamp.append(String.valueOf(minute));
        }

        if (second < 10) {
            timestamp.append("0" + String.valueOf(second));
        } else {
            timestamp.append(String.valueOf(second));
        }

        return timestamp.toString();
    }
}
