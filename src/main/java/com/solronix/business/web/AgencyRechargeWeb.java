/*
 * Hosts a JavaScript-enabled WebView that loads the launching intent's "url" and links the page to
 * native screens. A JSInterface built with mHandler is exposed to the page as "Android". Messages
 * that reach mHandler can open contact, department or scanner pickers, show dialogs, broadcast
 * session alerts or push a fresh token into the page. Picker results return through
 * onActivityResult and are turned into Gson JSON for the page's completePickStaff, completePickDep
 * or completeScanCard functions. Each finished page load calls the page's action() with the
 * intent's type, plus extra data for types 1 and 3.
 */
package com.solronix.business.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.domain.http.contacts.Dep;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.activity.ChooseAllCompanyActivity;
import com.solronix.business.ui.activity.ChooseCurrentContactsActivity;
import com.solronix.business.ui.activity.ChooseSubCompanyActivity;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;
import com.solronix.business.zxing.activity.CaptureActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 代充H5页面
 */
public class AgencyRechargeWeb extends BaseActivity {

	private WebView web;
	/**
	 * Read from the intent in initData, loaded once in initUI, and passed to WebLinks.follow as
	 * the base for every intercepted link.
	 */
	private String URL;
	private JSInterface js;
	WebSettings mWebSettings;
	Context context;
    /**
     * Holds the JSON from the most recent 9005 message. Cases 9001, 9003 and 9004 parse it to
     * preselect entries, so a 9005 must come first for a preselection to be sent. It is never
     * cleared, so a later picker reuses the last stored JSON.
     */
    private String webReturn;
    Dialog mAlarmDialog;
	/**
	 * From the "type" extra, default 0; it decides which arguments onPageFinished passes to
	 * action().
	 */
	private int type;
	 private ProgressBar progressBar;
	 /**
	  * Static, so one value is shared by all instances; onPageStarted reads it, and while it is
	  * false the progress bar stays hidden.
	  */
	 public static Boolean isNeedProgress = true;
    /**
     * From the "category" extra, default 1; it reaches the page only when type is 1.
     */
    private int category = 1;

	/**
	 * Both department pickers (cases 9003 and 9004) use REQUEST_CHOOSE_DEP, so their results are
	 * handled by the same onActivityResult branch.
	 */
	private final int REQUEST_SCAN = 1;
	private final int REQUEST_CHOOSE_CONTACTS = 2;
	private final int REQUEST_CHOOSE_DEP = 3;

	/**
	 * Wraps the department list so it travels as a JSON object whose key follows the field name
	 * DepList, unless the provided Gson renames fields. The same shape is used to read the page's
	 * preselection and to send picks back.
	 */
	private class AgencyDep implements Serializable {
		private ArrayList<Dep> DepList;

		public ArrayList<Dep> getDeps() {
			return DepList;
		}

		public void setDeps(ArrayList<Dep> deps) {
			this.DepList = deps;
		}
	}

	/**
	 * Same wrapping for contacts, keyed by the field name staffList; used for both the incoming
	 * preselection and the outgoing result.
	 */
	private class AgencyContacts implements Serializable {
		private ArrayList<StaffContact> staffList;

		public ArrayList<StaffContact> getStaffList() {
			return staffList;
		}

		public void setStaffList(ArrayList<StaffContact> staffList) {
			this.staffList = staffList;
		}
	}

	/**
	 * Carries the "depId" and "depName" extras as JSON to action() when type is 3.
	 */
	private class AgencyEg implements Serializable {

		private String departmentId;
		private String departmentName;

		public String getDepartmentId() {
			return departmentId;
		}

		public void setDepartmentId(String departmentId) {
			this.departmentId = departmentId;
		}

		public String getDepartmentName() {
			return departmentName;
		}

		public void setDepartmentName(String departmentName) {
			this.departmentName = departmentName;
		}

	}

	/**
	 * Created while the activity is constructed, so it is bound to the main looper and its cases
	 * may touch the WebView and start activities. Message codes not listed fall through to default
	 * and are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5000:
				// 重新登录并弹出toast提示
                if (RegistrationStore.getInfo(context) != null) {
                    ReLoginTask loginTask = new ReLoginTask(context);
                    loginTask.execute("");
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
                }
				break;
			case 9005:
				webReturn = (String) msg.obj;
				break;
			case 9001:
				// 把data里面的选中的联系人拿到，然后传过去
				Intent intent = new Intent(context,
						ChooseCurrentContactsActivity.class);
				AgencyContacts agencyContact = null;
				// If webReturn is null, malformed or of another shape, the result is null (or the
				// exception maps to null), and the picker opens with no "data" extra, that is,
				// nothing preselected.
				try {
					agencyContact = GsonProvider.getInstance().getGson().fromJson(webReturn,
							AgencyContacts.class);
				} catch (Exception e) {
					agencyContact = null;
				}
				if (agencyContact != null) {
					intent.putExtra("data", agencyContact.getStaffList());
				}
				startActivityForResult(intent, REQUEST_CHOOSE_CONTACTS);
				break;
			case 9003:
				// 打开所有部门选择界面
				Intent intent_dep = new Intent(context,
						ChooseAllCompanyActivity.class);
				// Only the all-company picker gets this flag; the sub-company picker in case 9004
				// is started without it.
				intent_dep.putExtra("isShowCheckBox", true);
				AgencyDep agencyDep = null;
				try {
					agencyDep = GsonProvider.getInstance().getGson().fromJson(webReturn,
							AgencyDep.class);
				} catch (Exception e) {
					agencyDep = null;
				}
				if (agencyDep != null) {
					intent_dep.putExtra("data", agencyDep.getDeps());
				}
				startActivityForResult(intent_dep, REQUEST_CHOOSE_DEP);
				break;
			case 9004:
				// 打开本系统的部门选择界面
				Intent intent_subdep = new Intent(context,
						ChooseSubCompanyActivity.class);
				AgencyDep agencyDep2 = null;
				try {
					agencyDep2 = GsonProvider.getInstance().getGson().fromJson(webReturn,
							AgencyDep.class);
				} catch (Exception e) {
					agencyDep2 = null;
				}
				if (agencyDep2 != null) {
					intent_subdep.putExtra("data", agencyDep2.getDeps());
				}
				startActivityForResult(intent_subdep, REQUEST_CHOOSE_DEP);
				break;
			case 8000:
				Intent intentScanCode = new Intent(context,
						CaptureActivity.class);
				startActivityForResult(intentScanCode, REQUEST_SCAN);
				break;
			case 1000:
				// 发送广播，提示用户帐号在别处登录
				Intent intentLoginOther = new Intent();
				intentLoginOther
						.setAction("com.solronix.business.broadcast.alarm");
				intentLoginOther.putExtra("msg", "您的帐号在别处登录，请重新登录！");
				appContext.sendBroadcast(intentLoginOther);
				break;
			case 7000:
				Intent intentUserNO = new Intent();
				intentUserNO.setAction("com.solronix.business.broadcast.alarm");
				intentUserNO.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
				appContext.sendBroadcast(intentUserNO);
				break;
			case 9011:
				// 发送广播，提示登录信息已失效
				Intent intentBecomeInvalid = new Intent();
				intentBecomeInvalid
						.setAction("com.solronix.business.broadcast.alarm");
				intentBecomeInvalid.putExtra("msg", "登录信息已失效，请重新登录！");
				appContext.sendBroadcast(intentBecomeInvalid);
				break;
			case 9000:
				Intent intentPasswordError = new Intent();
				intentPasswordError
						.setAction("com.solronix.business.broadcast.alarm");
				intentPasswordError.putExtra("msg", "用户名或密码错误，请重新登录！");
				appContext.sendBroadcast(intentPasswordError);
				break;
			case 2000:
				finish();
				break;
			case 4000:
				Intent intent1 = new Intent(context, MainTabFragmentActivity.class);
				startActivity(intent1);
				break;
			case 6000:
				String json = (String) msg.obj;
				showDialog(json);
				break;
			case 7777:
				// The token is derived from the current time in milliseconds, and the same time is
				// sent with it so the page receives the matching pair along with the user id.
				long time = System.currentTimeMillis();
				String token = js.getTokenByTime(time);
				String userId = js.getBase64UserId();
				web.loadUrl("javascript:resetToken('" + token + "','" + time
						+ "','" + userId + "')");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_card_manager);
		// The order matters: js must exist before initUI exposes it, initData must set URL before
		// initUI loads it, and setWebviewClient needs the web field that initUI assigns.
		js = new JSInterface(getApplicationContext(), mHandler);
		initData();
		initUI();
		setWebviewClient();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Online, the WebView uses normal HTTP caching. Offline, it serves any cached copy before
		// trying the network.
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
	}

	private void initData() {
		context = this.getApplicationContext();
	    this.URL = getIntent().getStringExtra("url");
		this.type = getIntent().getIntExtra("type", 0);
        this.category = getIntent().getIntExtra("category", 1);
	}

	private void initUI() {
		web = (WebView) findViewById(R.id.webView);
        web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        web.setVerticalScrollBarEnabled(false);
        web.requestFocus();
        web.setWebChromeClient(new WebChromeClient());
        web.addJavascriptInterface(js, "Android");
        mWebSettings = web.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Cache-first until onResume picks a mode from connectivity.
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        web.loadUrl(URL);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until onPageStarted shows it.
        progressBar.setVisibility(View.GONE);
	}

    private void setWebviewClient() {
        web.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
				// Example: type 1 with category 2 calls action('','1','2'). Type 3 sends the
				// department JSON as the third argument. Any other type, including the default 0,
				// sends only two arguments.
				if (type == 3) {
					AgencyEg agencyEg = new AgencyEg();
					agencyEg.setDepartmentId(getIntent().getStringExtra("depId"));
					agencyEg.setDepartmentName(getIntent().getStringExtra("depName"));
					String d = GsonProvider.getInstance().getGson().toJson(agencyEg);
					web.loadUrl("javascript:action('','" + type + "','" + d + "')");
                } else if (type == 1) {
                    web.loadUrl("javascript:action('','" + type + "','" + category + "')");
				} else {
                    web.loadUrl("javascript:action('','" + type + "')");
				}
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: URLs are swallowed and every other URL goes to WebLinks.follow. Returning
                // true keeps the WebView from loading any URL itself.
                if (url != null && url.startsWith("tel:")) {
                } else {
                    WebLinks.follow(AgencyRechargeWeb.this, view, url, URL);
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(isNeedProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces the failed page with the bundled error page in assets.
                view.loadUrl("file:///android_asset/error.html");
            }
        });
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SCAN:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String cardNum = bundle.getString("result");
					if (cardNum != null) {
						// Only a 19-character all-digit result is forwarded; 18 digits or any
						// letter shows the error toast instead. Because isNumeric also accepts "",
						// the length check is what rules out empty input.
						if (!cardNum.isEmpty() && isNumeric(cardNum)
								&& cardNum.length() == 19) {
							web.loadUrl("javascript:completeScanCard('"
									+ cardNum + "')");
						} else {
							SuperToastFactory.create(context, "请扫描正确的一维码！", SuperToast.ToastStyle.ERROR, 4000).show();
						}
					}
				}
			}
			break;
		case REQUEST_CHOOSE_CONTACTS:
			if (data != null) {

				// A missing "contacts" extra leaves the list null, and it is still serialized and
				// sent.
				ArrayList<StaffContact> selectedContacts = (ArrayList<StaffContact>) data
						.getSerializableExtra("contacts");

				AgencyContacts agencyContacts = new AgencyContacts();
				agencyContacts.setStaffList(selectedContacts);

				String d = GsonProvider.getInstance().getGson().toJson(agencyContacts);
				// Defaults to false when absent and reaches the page as the text 'true' or
				// 'false'.
				boolean allcheck = data
						.getBooleanExtra("allCheck", false);
				web.loadUrl("javascript:completePickStaff('" + d + "','"
						+ allcheck + "')");
			}
			break;
		case REQUEST_CHOOSE_DEP:
			if (data != null) {

				// Same handling as contacts, reading the "deps" extra. Results from both
				// department pickers arrive here.
				ArrayList<Dep> selectedDeps = (ArrayList<Dep>) data
						.getSerializableExtra("deps");

				AgencyDep agencyDep = new AgencyDep();
				agencyDep.setDeps(selectedDeps);

				String d = GsonProvider.getInstance().getGson().toJson(agencyDep);
				boolean allcheck = data
						.getBooleanExtra("allCheck", false);
				web.loadUrl("javascript:completePickDep('" + d + "','"
						+ allcheck + "')");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Matches strings of ASCII digits only. The * quantifier means the empty string also matches.
	 */
	private boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * Shows the page's message in a dialog.
	 */
	private void showDialog(String message) {
		// Single-button dialog built from the page-supplied text, with null passed for the second
		// text argument.
		DialogUtils.createIosDialog(this, message, null, "确定").show();
	}
}
