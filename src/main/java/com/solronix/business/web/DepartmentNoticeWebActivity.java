/*
 * Shows a web page in a WebView and links it to native screens through a JSInterface registered
 * under the name "Android" and a Handler that turns numeric message codes into native actions.
 * Those actions include session-expiry broadcasts, re-login, closing the screen, a staff picker,
 * picking and uploading an attachment, and viewing or downloading attachments. Results go back to
 * the page by loading javascript: URLs that call staffListCallback, pickAnnexCallback,
 * uploadAnnexCallback and resetToken. fileType and filePath are shared state: onActivityResult
 * sets them after a pick, and mUploadTask reads them later on a worker thread, so a pick must
 * complete before an upload request (6002) is handled.
 */
package com.solronix.business.web;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.http.HttpUploadAnnexDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.photopiker.ImagePickerActivity;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.AnnexDownloadActivity;
import com.solronix.business.ui.activity.OpenFormalCardActivity;
import com.solronix.business.ui.activity.PickWorkContactActivity;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DepartmentNoticeWebActivity extends BaseActivity {

    private static final String TAG = "DepartmentNoticeWebActivity";
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * picker returned.
     */
    private static final int CONSTANT_REQUEST_PICK_STAFF = 0;
    private static final int CONSTANT_REQUEST_PICK_IMAGE = 1;
    private static final int CONSTANT_REQUEST_PICK_FILE = 2;
    WebChromeClient mWebClient; // 此类的作用:配合 WebView 处理 JavaScript 的对话框,网站图标,网站标题等等
    WebSettings mWebSettings = null; // 此类的作用:用于设置 WebView 的属性，实现对 WebView 的各种功能配置
    WebView mWebView = null;    // 此类的作用:用于显示网页的一个 Android View
    /**
     * Read from the "url" extra. It is loaded first and is also handed to WebLinks.follow with
     * every clicked link.
     */
    String mUrl = null;
    private Context mContext;
    /**
     * js接口与数据库操作接口
     */
    private JSInterface js;
    /**
     * Used here only to store the user id taken from the JSInterface in initUI.
     */
    private AppVersionStore mDao;

    /**
     * The handler is built during activity construction without a Looper argument, so it binds to
     * the main thread. handleMessage therefore runs on the UI thread, which is why mUploadTask
     * posts its result here instead of touching mWebView itself.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent actionIntent;

            // Every case reads msg.obj as a String where it uses it. Of these codes, only 60021 is
            // sent from within this file, by mUploadTask.
            switch (msg.what) {
                case 1000:
                    // 执行广播，随后关闭页面
                    actionIntent = new Intent();
                    actionIntent.setAction("com.solronix.business.broadcast.alarm");
                    actionIntent.putExtra("msg", "您的帐号在别处登录，请重新登录！");
                    mContext.sendBroadcast(actionIntent);
                    // 继续执行 finish
                case 2000:
                    // Reached directly by 2000, or by falling through from 1000 after its
                    // broadcast. In both cases the screen closes.
                    finish();
                    break;
                case 5000:
                    /**
                     * 重新登陆
                     */
                    RegistrationInfo info = RegistrationStore.getInfo(mContext);
                    // When no registration info is stored, nothing happens at all: no re-login and
                    // no toast.
                    if (info != null) {
                        new ReLoginTask(mContext).execute(new String[]{""});
                        Toast.makeText(mContext,
                                (String) msg.obj, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 6000:

                    // msg.obj must be a JSON array of objects with string fields staffNo,
                    // staffName, departmentId, departmentName and phoneNumber. A missing field or
                    // a parse failure stops the loop, but contacts already added are kept and the
                    // picker still opens. For example, if the third item lacks phoneNumber, the
                    // picker gets the first two.
                    ArrayList<StaffContact> works = new ArrayList<>();
                    try {
                        JsonParser jsonParser = new JsonParser();
                        String json = (String) msg.obj;
                        JsonArray jsonArray = jsonParser.parse(json).getAsJsonArray();
                        int size = jsonArray.size();
                        for (int i = 0; i < size; i++) {
                            StaffContact contact = new StaffContact();
                            JsonObject item = jsonArray.get(i).getAsJsonObject();
                            String staffNo = item.get("staffNo").getAsString();
                            String staffName = item.get("staffName").getAsString();
                            String departmentId = item.get("departmentId").getAsString();
                            String departmentName = item.get("departmentName").getAsString();
                            String phoneNumber = item.get("phoneNumber").getAsString();
                            contact.setStaffNo(staffNo);
                            contact.setStaffName(staffName);
                            contact.setDepartmentId(departmentId);
                            contact.setDepartmentName(departmentName);
                            contact.setPhoneNumber(phoneNumber);
                            works.add(contact);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The selection comes back in onActivityResult under
                    // CONSTANT_REQUEST_PICK_STAFF.
                    Intent nIntent = PickWorkContactActivity.newIntent(mContext, 100, works, (byte) 0);
                    startActivityForResult(nIntent, CONSTANT_REQUEST_PICK_STAFF);
                    break;
                case 7777:
                    // Token, timestamp and user id are built from one current time value and
                    // passed to the page's resetToken as three single-quoted string arguments.
                    long t = System.currentTimeMillis();
                    String token = js.getTokenByTime(t);
                    String userId = js.getBase64UserId();
                    mWebView.loadUrl("javascript:resetToken(" + "'" + token + "'" + "," + "'" + t + "'" + "," + "'" + userId + "'" + ")");
                    break;
                // This case and 9000 and 7000 send the same broadcast action as 1000, each with
                // its own message, but unlike 1000 they leave the page open.
                case 9011:
                    // 执行广播
                    actionIntent = new Intent();
                    actionIntent.setAction("com.solronix.business.broadcast.alarm");
                    actionIntent.putExtra("msg", "登录信息已失效，请重新登录！");
                    mContext.sendBroadcast(actionIntent);
                    break;
                case 9000:
                    // 执行广播
                    actionIntent = new Intent();
                    actionIntent.setAction("com.solronix.business.broadcast.alarm");
                    actionIntent.putExtra("msg", "用户名或密码错误，请重新登录！");
                    mContext.sendBroadcast(actionIntent);
                    break;
                case 7000:
                    // 执行广播
                    actionIntent = new Intent();
                    actionIntent.setAction("com.solronix.business.broadcast.alarm");
                    actionIntent.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
                    mContext.sendBroadcast(actionIntent);
                    break;
                case 6002:
                    // The upload reads whatever fileType and filePath the last successful pick
                    // left behind.
                    new Thread(mUploadTask).start();
                    break;
                case 6001:
                    showPickAnnexDialag();
                    break;
                case 6003:
                    // msg.obj is a JSON object with string fields fileType, fileName, fileSize and
                    // fileUrl. Type "1" with a non-empty URL opens a fullscreen image; anything
                    // else goes to the download screen.
                    String data = (String) msg.obj;
                    JsonObject jsonobject;
                    try {
                        jsonobject = new JsonParser().parse(data).getAsJsonObject();
                        String fileType = jsonobject.get("fileType").getAsString();
                        String fileName = jsonobject.get("fileName").getAsString();
                        String fileSize = jsonobject.get("fileSize").getAsString();
                        //文件地址
                        String fileUrl = jsonobject.get("fileUrl").getAsString();
                        //最终显示的文件名
                        String fileRealName = "";
                        if (TextUtils.equals(fileType, "1") && !TextUtils.isEmpty(fileUrl)) {
                            //图片大图展示
                            showPicAnnexDetails(fileUrl);
                        } else {
                            //客户端下载文件
                            int length = fileName.lastIndexOf("_");
                            int index = fileName.lastIndexOf(".");
                            if (length > 0) {
                                String nPart = fileName.substring(0, length);
                                nPart = new String(Base64.decode(nPart, Base64.NO_WRAP));
                                nPart = URLDecoder.decode(nPart, "UTF-8");
                                if (index != -1) {
                                    fileRealName = nPart + fileName.substring(index);
                                } else {
                                    fileRealName = nPart + fileName.substring(length);
                                }
                            }
                            // fileRealName is never null here, so the download starts whenever all
                            // four fields were present, even if the display name stayed empty.
                            if (fileRealName != null && fileSize != null && fileUrl != null) {
                                Intent intent = AnnexDownloadActivity.createIntent(DepartmentNoticeWebActivity.this,
                                        fileRealName, fileSize, fileUrl);
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 60021:
                    String jsonData = (String) msg.obj;
                    // jsonData is an empty string when uploadAnnex returned null, so the page then
                    // receives uploadAnnexCallback('').
                    mWebView.loadUrl("javascript:uploadAnnexCallback(" + "'" + jsonData.toString().trim() + "'" + ")");
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set to "1" after an image pick and "4" after a file pick.
     */
    private String fileType;
    /**
     * Absolute path of the last picked file, kept until the next pick replaces it.
     */
    private String filePath;
    /**
     * Runs on its own thread started by case 6002. The token and the timestamp string sent with
     * the upload come from the same time value. If registration info is missing, or any step
     * throws, no message is posted and the page gets no callback.
     */
    private Runnable mUploadTask = new Runnable() {
        @Override
        public void run() {
            try {
                RegistrationInfo info = RegistrationStore.getInfo(mContext);
                String jsonData = "";
                if (info != null) {
                    long nTimestamp = System.currentTimeMillis();
                    String token = info.generateToken(nTimestamp);
                    Map<String, String> params = new HashMap<>();
                    params.put("fileType", fileType);
                    params.put("token", token);
                    HttpUploadAnnexDomain nResultBean = HttpApi.uploadAnnex(params, new File(filePath), nTimestamp+"");
                    if (nResultBean != null) {
                        jsonData = GsonProvider.getInstance().getGson().toJson(nResultBean);
                    }
                    Message msg = mHandler.obtainMessage(60021, jsonData);
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Order matters. js must exist before initUI, which registers it and reads its user id. initUI
     * must run before the cache mode is set, because it assigns mWebSettings. The WebViewClient
     * must be set before loadUrl so the first page's events are handled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_department_notice_web);
        setNoHeadContentView();
        // The application context is what the handler uses for broadcasts and toasts, and what
        // JSInterface receives.
        mContext = getApplicationContext();

        readIntentParams();// 获取传递过来的参数

        js = new JSInterface(getApplicationContext(), mHandler);
        mDao = AppVersionStore.getInstance(getApplicationContext());

        initUI();
        setWebviewClient();// 设置 WebView 的 Browser 从而能处理各种通知
        js.getToken(); // 获取 token
        if (NetworkUtils.isNetworkConnected(mContext)) { // 有网络时直接加载 WebView 资源
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 根据cache - control获取数据
        } else { // 无网络时从缓存加载 WebView 资源
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 找缓存
        }
        mWebView.loadUrl(mUrl);
    }

    /**
     * Expects js and mDao to be set already; both are dereferenced here.
     */
    private void initUI() {

        // 生成 WebChromClient
        mWebClient = new WebChromeClient();
        // 生成 WebView
        mWebView = (WebView) findViewById(R.id.wv_department_notice);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.requestFocus();
        mWebView.setWebChromeClient(mWebClient); // 为 mWebView 设置自定义的 WebChromClient
        // Page script reaches the JSInterface object's exposed methods through the global name
        // "Android".
        mWebView.addJavascriptInterface(js, "Android"); // 方法和对象的关联
        // 配置 WebView
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mDao.saveUserId(js.getUserId());

    }

    private void setWebviewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // 页面加载完成时调用
                super.onPageFinished(view, url);
                // Runs after every finished load, including error.html and pages opened through
                // WebLinks.follow. The loaded page is expected to define action().
                mWebView.loadUrl("javascript:action()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 同站链接在当前 WebView 中打开，其他链接交给外部应用，tel: 链接不加载
                if (url != null && !url.startsWith("tel:")) {
                    WebLinks.follow(DepartmentNoticeWebActivity.this, view, url, mUrl);
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // 每一次加载资源时,就会调用onLoadResource方法
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 当网页开始加载时调用
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // WebView加载页面错误时调用，加载本地页面
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error page then also triggers onPageFinished, so action() is called on it
                // too.
                view.loadUrl("file:///android_asset/" + "error.html");
            }
        }); // 设置 WebViewClient 通知
    }

    private void readIntentParams() {
        // 获取传递过来的参数
        mUrl = getIntent().getStringExtra("url");
    }

    /**
     * Offers two choices. The first opens the in-app image picker (arguments 1 and true); the
     * second opens the system content chooser for any openable file type. Both results land in
     * onActivityResult.
     */
    private void showPickAnnexDialag() {
        Dialog dialog = DialogUtils.createPickAnnexDialog(this, "选择图片", "选择文件", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nIntent = ImagePickerActivity.createIntent(mContext, 1, true);
                startActivityForResult(nIntent, CONSTANT_REQUEST_PICK_IMAGE);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nIntent = new Intent(Intent.ACTION_GET_CONTENT);
                nIntent.setType("*/*");
                nIntent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    startActivityForResult(nIntent, CONSTANT_REQUEST_PICK_FILE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(DepartmentNoticeWebActivity.this, "请安装文件管理器", Toast.LENGTH_LONG).show();
                }
            }
        });

        try {
            dialog.show();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Integer division happens first, so a width of 1080 gives 216 * 4 = 864, and 1079
            // gives 215 * 4 = 860.
            lp.width = DisplayUtils.screenWidth / 5 * 4; // 设置宽度
            dialog.getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPicAnnexDetails(String url) {
        Dialog dialog = DialogUtils.createFullscreenImageDialog(this, url);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful picks are handled. A cancelled pick sends nothing back to the page, and
        // fileType and filePath keep their old values.
        if (resultCode == RESULT_OK) {
            if (requestCode == CONSTANT_REQUEST_PICK_STAFF) {
                // The staff picker returns its selection under the "json" extra. It is
                // re-serialized with Gson and passed to staffListCallback as a single-quoted
                // string.
                ArrayList<StaffContact> list = (ArrayList<StaffContact>) data.getSerializableExtra("json");
                String result = "";
                try {
                    result = GsonProvider.getInstance().getGson()
                            .toJson(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mWebView.loadUrl("javascript:staffListCallback(" + "'" + result + "'" + ")");
            } else if (requestCode == CONSTANT_REQUEST_PICK_IMAGE) {
                fileType = "1";
                // The image picker returns a list of paths under "data"; only the first is used.
                // If the extra is not an ArrayList, filePath keeps its previous value.
                Serializable serializable = data.getSerializableExtra("data");
                if (serializable != null) {
                    if (serializable instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList<String>) serializable;
                        filePath = list.get(0);
                    }
                    String result = GsonProvider.getInstance().getGson()
                            .toJson(new FileInfo(fileType,
                                    filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length())));
                    mWebView.loadUrl("javascript:pickAnnexCallback(" + "'" + result + "'" + ")");
                }
            } else if (requestCode == CONSTANT_REQUEST_PICK_FILE) {
                fileType = "4";
                Uri uri = data.getData();
                // The content URI is turned into a file path here so that mUploadTask can later
                // open it as a File.
                filePath = OpenFormalCardActivity.getFilePathFromUri(this, uri);
                String result = GsonProvider.getInstance().getGson()
                        .toJson(new FileInfo(fileType,
                                filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length())));
                mWebView.loadUrl("javascript:pickAnnexCallback(" + "'" + result + "'" + ")");
            }
        }
    }

    /**
     * Gson turns the fileType and fileName fields into the JSON object passed to
     * pickAnnexCallback, for example {"fileType":"4","fileName":"c.pdf"}.
     */
    class FileInfo {
        private String fileType;
        private String fileName;

        public FileInfo(String fileType, String fileName) {
            this.fileType = fileType;
            this.fileName = fileName;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

}
