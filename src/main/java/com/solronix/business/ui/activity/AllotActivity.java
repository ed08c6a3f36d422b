/*
 * Runs a quota transfer ("allot") screen that moves an amount to a department, either one the user
 * picks (self mode, no "depId" extra) or a fixed one passed in the intent. The flow is a chain of
 * AsyncTasks: the allot button starts CreateOrderTask, whose order id opens the password dialog,
 * which starts VerifyPasswordTask, which on success starts SubmitAllotTask, which shows the
 * success dialog that closes the screen. The refresh link runs a balance task in parallel to this
 * chain. All tasks share depId, selfMode, moneyEdit and one lazily created progressDialog that
 * whichever task finishes the step dismisses.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpBalance;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpOrderGet;
import com.solronix.business.domain.http.HttpOrderSubmitReq;
import com.solronix.business.domain.http.contacts.Dep;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.AgencyRechargeWeb;
import com.solronix.business.widget.supertoast.SuperToast;

import java.util.Date;

/**
 * 额度调拨界面 <br>
 */
@SuppressWarnings("rawtypes")
public class AllotActivity extends BaseActivity {

	/*
	 * 视图初始化
	 */
	private TitleBarHelper titleBar;
	private TextView refreshText, balanceText, companyNameText;// 查询按钮，显示余额以及公司名称的文本
	private EditText moneyEdit;// 调拨金额的文本输入框
	private RelativeLayout chooseCompanyLayout;// 选择待调拨公司的布局
	private Button allotButton;// 调拨按钮
	/**
	 * Shared by the refresh, order and password steps; each creates it only when null, so the
	 * first creator's message text is kept for later shows.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Built lazily on first use and reused; set back to null when showing fails so the next call
	 * rebuilds it.
	 */
	private Dialog lockDialog;

	private EditText passwordEdit;
	private Button cancelButton, okButton;

	/**
	 * Built lazily like lockDialog; its texts are filled only when it is first built.
	 */
	private Dialog successDialog;
	private TextView successMoneyText, successObjectText, successTimeText;
	private Button successButton;
	
	/**
	 * True when no "depId" extra arrived; it decides whether the chooser row is shown, which
	 * balance task and field are used, and the title and success-dialog target text.
	 */
	private boolean selfMode = true;
	/**
	 * Target department id, taken from the intent in fixed mode or from the chooser result in self
	 * mode; sent with the order and submit requests, and while empty the allot button only shows a
	 * toast.
	 */
	private String depId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildContentView(R.layout.activity_allot_to);
		setDefaultHeadContentView();
		
		// Must run before initViews and initTitleBar, because both branch on selfMode.
		readDepId();
		initViews();
        initTitleBar();
	}
	
	private void readDepId() {
		depId = getIntent().getStringExtra("depId");
        // A missing extra and an empty string both count as self mode.
        if (TextUtils.isEmpty(depId)) {
            selfMode = true;
        } else {
            selfMode = false;
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void initViews() {
		// 查询按钮，显示余额，调拨金额文本输入框，选择待调拨公司布局，公司名称文本和调拨按钮初始化
		refreshText = (TextView) findViewById(R.id.allot_to_refresh);
		balanceText = (TextView) findViewById(R.id.allot_to_money);
		moneyEdit = (EditText) findViewById(R.id.allot_to_et);
		chooseCompanyLayout = (RelativeLayout) findViewById(R.id.allot_to_choose_company);
		companyNameText = (TextView) findViewById(R.id.allot_to_choosed_company_name);
		allotButton = (Button) findViewById(R.id.allot_to_btn);
		// 设置余额文本
		String balance = getIntent().getStringExtra("collectBalance");
		balanceText.setText(balance);
		// 添加各控件的点击监听事件
		if (selfMode) {
			chooseCompanyLayout.setVisibility(View.VISIBLE);
		} else {
			chooseCompanyLayout.setVisibility(View.GONE);
		}
		// 查询
		refreshText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Created once and reused by later steps.
				if (progressDialog == null) {
					progressDialog = DialogUtils.createProgressDialog(
							AllotActivity.this, null, "正在获取可用额度，请稍等...",
							false);
				}
				progressDialog.show();
				// Self mode asks RefreshBalanceTask for "curRefresh", which selects
				// HttpApi.getAccountBalance; fixed mode queries the collect balance of depId
				// instead.
				if (selfMode) {
					new RefreshBalanceTask()
							.execute("curRefresh");
				} else {
					new QueryBalanceTask()
							.execute("");
				}
			}
		});
		// 选择待调拨公司
		chooseCompanyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开公司管理列表
				Intent intent = new Intent(appContext,
						ChooseAllCompanyActivity.class);
				intent.putExtra("isShowCheckBox", false);
				// Request code 0 is the only request this screen makes; onActivityResult checks
				// only the result code.
				startActivityForResult(intent, 0);
			}
		});

		// 调拨
		allotButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: balance text present, amount entered, target chosen, then
				// the amount compared with the balance.
				if (!TextUtils.isEmpty(balanceText.getText())) {// 余额不能空
					if (TextUtils.isEmpty(moneyEdit.getText())) {// 调拨金额不能为空
						Toast.makeText(appContext, "请输入调拨金额！",
								Toast.LENGTH_LONG).show();
					} else {
						if (TextUtils.isEmpty(depId)) {// 选择的公司名称不能为空
							Toast.makeText(appContext, "请输选择调拨对象！",
									Toast.LENGTH_LONG).show();
						} else {
							// Both texts are parsed as floats, e.g. balance "100.00" and amount
							// "150" gives 100 < 150. Self mode then stops with a toast, while
							// fixed mode still creates the order; an amount at or below the
							// balance creates the order in either mode.
							if (Float.parseFloat(balanceText.getText()
									.toString()) < Float.parseFloat(moneyEdit
									.getText().toString())) {
								// 判断调拨金额是否大于可用金额
								if (selfMode) {
									Toast.makeText(appContext, "可用额度不足！",
											Toast.LENGTH_LONG).show();
								} else {
									new CreateOrderTask()
											.execute("");
								}
							} else {
								new CreateOrderTask().execute("");
							}
						}
					}
				}
			}
		});
	}

	private void initTitleBar() {
		String title = "额度调拨";
		String rightText = "历史明细";
		// Fixed mode shows the department name as title and changes the right-hand label.
		if (!selfMode) {
			title = getIntent().getStringExtra("depName");
			rightText = "调拨明细";
		}
		titleBar = new TitleBarHelper(this);
		titleBar.setBackButton(R.drawable.cceim_ic_return_title, null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}).setTitleInfo(0, rightText,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(appContext,
								AgencyRechargeWeb.class);
						intent.putExtra(
								"url",
								ServerEndpoints
										.buildUrl(
												"/eas/index_recharge.html",
												3, 1));
						// The detail page receives type 2 in self mode, or type 3 plus the
						// department id and name in fixed mode.
						if (selfMode) {
							intent.putExtra(
									"type",
									2);
						} else {
							intent.putExtra(
									"type",
									3);
							intent.putExtra("depId", depId);
							intent.putExtra("depName", getIntent().getStringExtra("depName"));
						}
						startActivity(intent);
					}
				});
		titleBar.setTitle(title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser leaves the earlier selection and depId unchanged; on success the
		// chosen Dep's id replaces depId and its name is shown.
		if (resultCode == RESULT_OK) {
			Dep dep = (Dep) data.getSerializableExtra("dep");
			companyNameText.setText(dep.getDepartmentName());
			depId = dep.getDepartmentId();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void showLockDialog(final String orderId) {
		// Views are inflated once; later calls only reset the field and rebind the buttons.
		if (lockDialog == null) {
			lockDialog = new Dialog(this,
					R.style.DisableDialogBorder);
			lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(appContext).inflate(
					R.layout.im_lock_dialog, null);
			passwordEdit = (EditText) view.findViewById(R.id.et_lock);
			cancelButton = (Button) view.findViewById(R.id.lock_cancle);
			okButton = (Button) view.findViewById(R.id.lock_ok);
			lockDialog.setContentView(view);
		}
		// Clears any password typed for an earlier order.
		passwordEdit.setText("");
		// The listener is bound again on each call so it captures the current orderId instead of
		// the one from the first order.
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // An empty password keeps the dialog open and sends nothing.
                if (!TextUtils.isEmpty(passwordEdit.getText().toString())) {
	                try {
	                    lockDialog.dismiss();
	                } catch (IllegalArgumentException e) {}
	            }else{
	            	Toast.makeText(appContext, "请输入登录密码！", Toast.LENGTH_LONG).show();
	            	return;
	            }
	            if (progressDialog == null) {
	                progressDialog = DialogUtils.createProgressDialog(
	                	AllotActivity.this, null, "系统正在受理，请耐心等待",
	                    false);
	            }
	            // If show throws, the dialog is dropped so the next step creates a new one.
	            try {
	                progressDialog.show();
	            } catch (Exception e) {
	                progressDialog = null;
	            }
				// The RegistrationStore.md5 result and the order id go in as params[0] and
				// params[1]; VerifyPasswordTask reads them by those indexes, so the order matters.
				new VerifyPasswordTask().execute(RegistrationStore.md5(passwordEdit.getText()
						.toString()), orderId);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					lockDialog.dismiss();
				} catch (IllegalArgumentException e) {}
			}
		});
		try {
			lockDialog.show();
			android.view.WindowManager.LayoutParams params = lockDialog
					.getWindow().getAttributes();
			// Integer division runs first: a 1080-pixel screen gives 1080 / 5 * 4 = 864, a
			// 1079-pixel one 215 * 4 = 860.
			params.width = DisplayUtils.screenWidth / 5 * 4;
			lockDialog.getWindow().setAttributes(params);
		} catch (Exception e) {
			e.printStackTrace();
			// A null field makes the next call rebuild the dialog from scratch.
			lockDialog = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showSuccessDialog() {
		if (successDialog == null) {
			successDialog = new Dialog(this,
					R.style.DisableDialogBorder);
			successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(appContext).inflate(
					R.layout.dialog_allot_success, null);
			successMoneyText = (TextView) view.findViewById(R.id.dialog_allot_success_money);
			successObjectText = (TextView) view.findViewById(R.id.dialog_allot_success_object);
			successTimeText = (TextView) view.findViewById(R.id.dialog_allot_success_time);
			successButton = (Button) view.findViewById(R.id.dialog_allot_success_btn);
			
			// Amount, target and time are captured here only once, when the dialog is first built,
			// so a later show keeps those values.
			successMoneyText.setText(moneyEdit.getText() + "元");
			if (selfMode) {
				successObjectText.setText(companyNameText.getText());
			} else {
				successObjectText.setText(getIntent().getStringExtra("depName"));
			}
			successTimeText.setText(AmountFormats.Formats.dateFormat.format(new Date(System.currentTimeMillis())));
			
			successDialog.setContentView(view);
		}
		// Closing the success dialog also finishes the activity, which ends the transfer flow.
		successButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
                    successDialog.dismiss();
                } catch (IllegalArgumentException e) {}
				finish();
			}
		});
		try {
			successDialog.show();
			android.view.WindowManager.LayoutParams params = successDialog
					.getWindow().getAttributes();
			params.width = DisplayUtils.screenWidth / 5 * 4;
			successDialog.getWindow().setAttributes(params);
		} catch (Exception e) {
			e.printStackTrace();
			successDialog = null;
		}
	}

	/**
	 * Final step of the chain: submits the order created by CreateOrderTask after the password
	 * check passed.
	 */
	private class SubmitAllotTask extends AsyncTask<String, Integer, HttpBase> {

        private String orderId;
        private int amountFen;

        public SubmitAllotTask(final String orderId) {
            this.orderId = orderId;
            // Runs on the UI thread when the task is constructed; the typed yuan amount becomes
            // fen, e.g. "50" gives 5000.
            amountFen = Integer.parseInt(moneyEdit.getText().toString()) * 100;
        }

        @Override
        protected HttpBase doInBackground(String... params) {
            HttpBase httpBase = null;
            // Without stored registration info the result is null, and onPostExecute then only
            // dismisses the progress dialog.
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if (null == registrationInfo) {
                return httpBase;
            }
            HttpOrderSubmitReq httpOrderSubmitReq = new HttpOrderSubmitReq();
            long timeStamp = System.currentTimeMillis();
            httpOrderSubmitReq.setAcount(String.valueOf(amountFen));
            httpOrderSubmitReq.setDepId(depId);
            // The same timestamp signs the token and is sent as reqTimestamp, so both stay paired.
            httpOrderSubmitReq.setToken(registrationInfo.generateToken(timeStamp));
            httpOrderSubmitReq.reqTimestamp = String.valueOf(timeStamp);
            // Unlike the order request in CreateOrderTask, this request carries the order id.
            httpOrderSubmitReq.setOrderId(orderId);
            httpBase = HttpApi.submitAccountOrder(httpOrderSubmitReq);
            return httpBase;
        }

        @Override
        protected void onPostExecute(final HttpBase httpBase) {
            super.onPostExecute(httpBase);
            // The progress dialog has stayed visible since the password step and is dismissed only
            // here.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {}
            }
            if (httpBase != null) {
                if (httpBase.code == 200) {
                    //余额调拨成功，提示成功，并关闭界面
                	showSuccessDialog();
                } else if (httpBase.code == 401) {
                    //验证失败，需要重新登录
                    new ReLoginTask(appContext).execute("");
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpBase.code, httpBase.msg),
                            SuperToast.a_2.f, 5000).a();
                } else {
                    //余额调拨失败，提示失败
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpBase.code, httpBase.msg),
                            SuperToast.a_2.f, 5000).a();
                }
            }
        }
    }

    /**
     * Checks the hashed password against the server and, on success, chains into SubmitAllotTask
     * with the same order id.
     */
    private class VerifyPasswordTask extends AsyncTask<String, Integer, HttpBase> {

        private String orderId;

        @Override
        protected HttpBase doInBackground(String... params) {
            HttpBase httpBase = null;
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if (null == registrationInfo) {
                return httpBase;
            }
            // Kept in a field so onPostExecute can hand it to SubmitAllotTask.
            orderId = params[1];
            long timeStamp = System.currentTimeMillis();
            // The hashed password from params[0] is sent with a token and timestamp built from the
            // same clock value.
            httpBase = HttpApi.checkPayPassword(registrationInfo.generateToken(timeStamp), params[0],
                    String.valueOf(timeStamp));
            return httpBase;
        }

        @Override
        protected void onPostExecute(final HttpBase httpBase) {
            super.onPostExecute(httpBase);
            if (httpBase != null) {
                if (httpBase.code == 200) {
                	// The progress dialog is deliberately left showing here; SubmitAllotTask
                	// dismisses it when the submit returns.
                	SubmitAllotTask task = new SubmitAllotTask(orderId);
                	task.execute("");
                } else if (httpBase.code == 401) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {}
                    }
                    //验证失败，需要重新登录
                    new ReLoginTask(appContext).execute("");
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpBase.code, httpBase.msg),
                            SuperToast.a_2.f, 5000).a();
                } else if (httpBase.code == 614) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {}
                    }
                    //密码错误
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpBase.code, httpBase.msg),
                            SuperToast.a_2.f, 5000).a();
                    // The lock dialog was already dismissed on OK, so this only empties the field;
                    // showLockDialog clears it again anyway.
                    passwordEdit.setText("");
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {}
                    }
                    //余额调拨失败，提示失败
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpBase.code, httpBase.msg),
                            SuperToast.a_2.f, 5000).a();
                }
            } else {
                // A null result, such as missing registration info, only removes the progress
                // dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {}
                }
            }
        }
    }
	
	/**
	 * First step of the transfer: asks the server for an order id for the amount and depId.
	 */
	private class CreateOrderTask extends AsyncTask<String, Integer, HttpOrderGet> {

        private int amountFen;

        public CreateOrderTask() {
        	// Same fen conversion as SubmitAllotTask, e.g. "20" gives 2000; read on the UI thread
        	// before the background work starts.
        	amountFen = Integer.parseInt(moneyEdit.getText().toString()) * 100;
        }
        
        @Override
        protected HttpOrderGet doInBackground(String... params) {
            HttpOrderGet httpOrderGet = null;
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if (null == registrationInfo) {
                return httpOrderGet;
            }
            long timeStamp = System.currentTimeMillis();
            HttpOrderSubmitReq httpOrderSubmitReq = new HttpOrderSubmitReq();
            httpOrderSubmitReq.setAcount(String.valueOf(amountFen));
            httpOrderSubmitReq.setDepId(depId);
            httpOrderSubmitReq.setToken(registrationInfo.generateToken(timeStamp));
            httpOrderSubmitReq.reqTimestamp = String.valueOf(timeStamp);
            // No order id is set on this request; the server's reply carries the id used by later
            // steps.
            httpOrderGet = HttpApi.getOrder(httpOrderSubmitReq);
            return httpOrderGet;
        }

        @Override
        protected void onPostExecute(HttpOrderGet httpOrderGet) {
            super.onPostExecute(httpOrderGet);
            // Dismissed before the lock dialog opens, since the password step shows its own
            // progress dialog after OK.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {}
            }
            if (httpOrderGet != null) {
                // The returned order id is what the lock dialog passes on to VerifyPasswordTask
                // and then to SubmitAllotTask.
                if (httpOrderGet.code == 200) {
                    //获取调拨订单成功，则弹出使用设备登录锁定框
                    showLockDialog(httpOrderGet.getOrderId());
                } else if (httpOrderGet.code == 401) {
                    //需要重新登录状态
                    new ReLoginTask(appContext).execute("");
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpOrderGet.code, httpOrderGet.msg),
                            SuperToast.a_2.f, 5000).a();
                } else {
                    //其他状态返回
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpOrderGet.code, httpOrderGet.msg),
                            SuperToast.a_2.f, 5000).a();
                }
            }
        }
    }
	
	/**
	 * Fixed-mode balance refresh: fetches the collect balance of the department held in depId.
	 */
	private class QueryBalanceTask extends AsyncTask<String, Integer, HttpBalance> {

        @Override
        protected HttpBalance doInBackground(String... params) {
            HttpBalance httpBalance = null;
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if (null == registrationInfo) {
                return httpBalance;
            }
            long timeStamp = System.currentTimeMillis();
			httpBalance = HttpApi.getCollectBalanceByDepId(registrationInfo.generateToken(timeStamp),
					depId,
                    String.valueOf(timeStamp));
            
            return httpBalance;
        }

        @Override
        protected void onPostExecute(final HttpBalance httpBalance) {
            super.onPostExecute(httpBalance);
            // Skips all view updates once the activity is finishing.
            if (isFinishing()) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {}
            }
            if (httpBalance != null) {
                if (httpBalance.code == 200) {
                	//调拨额度刷新
                    HttpBalance balanceRet = httpBalance;
                    // The server value is in fen and divided by 100 as a float before formatting,
                    // e.g. 12345 gives 123.45.
                    String b = String
                            .valueOf(AmountFormats.Formats.amountFormat
                                    .format(balanceRet.getCollectBalance() / 100f));
                    balanceText.setText(b);
                } else if (httpBalance.code == 401) {
                    //需要重新登录状态
                    new ReLoginTask(appContext).execute("");
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpBalance.code, httpBalance.msg),
                            SuperToast.a_2.f, 5000).a();
                } else {
                    //其他状态返回
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpBalance.code, httpBalance.msg),
                            SuperToast.a_2.f, 5000).a();
                }
            }
        }
    }
	
	/**
	 * Balance fetch whose endpoint is chosen by the string in params[0]; this screen only passes
	 * "curRefresh".
	 */
	private class RefreshBalanceTask extends AsyncTask<String, Integer, HttpBalance> {

        private String requestType;

        @Override
        protected HttpBalance doInBackground(String... params) {
            HttpBalance httpBalance = null;
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if (null == registrationInfo) {
                return httpBalance;
            }
            // "curGet", "curRefresh" and "subGet" each pick their own endpoint; any other string,
            // including empty, falls through to getCollectBalanceTotal.
            requestType = params[0];
            long timeStamp = System.currentTimeMillis();
            if ("curGet".equals(requestType)) {
                httpBalance = HttpApi.getBalance(registrationInfo.generateToken(timeStamp), String.valueOf(timeStamp));
            } else if ("curRefresh".equals(requestType)) {
                httpBalance = HttpApi.getAccountBalance(registrationInfo.generateToken(timeStamp),
                        String.valueOf(timeStamp));
            } else if ("subGet".equals(requestType)) {
				httpBalance = HttpApi.getCollectBalance(registrationInfo.generateToken(timeStamp),
                        String.valueOf(timeStamp));
            } else {
            	httpBalance = HttpApi.getCollectBalanceTotal(registrationInfo.generateToken(timeStamp),
                        String.valueOf(timeStamp));
            }
            return httpBalance;
        }

        @Override
        protected void onPostExecute(final HttpBalance httpBalance) {
            super.onPostExecute(httpBalance);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {}
            }
            if (httpBalance != null) {
                if (httpBalance.code == 200) {
                	// Self mode shows the plain balance field, fixed mode the collect balance,
                	// both converted from fen, e.g. 500 gives 5.00 after amountFormat.
                	if (selfMode) {
	                    //调拨额度刷新
	                    HttpBalance balanceRet = httpBalance;
	                    String b = String
	                            .valueOf(AmountFormats.Formats.amountFormat
	                                    .format(balanceRet.getBalance() / 100f));
	                    balanceText.setText(b);
                	} else {
                		//调拨额度刷新
	                    HttpBalance balanceRet = httpBalance;
	                    String b = String
	                            .valueOf(AmountFormats.Formats.amountFormat
	                                    .format(balanceRet.getCollectBalance() / 100f));
	                    balanceText.setText(b);
                	}
                } else if (httpBalance.code == 401) {
                    //需要重新登录状态
                    new ReLoginTask(appContext).execute("");
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpBalance.code, httpBalance.msg),
                            SuperToast.a_2.f, 5000).a();
                } else {
                    //其他状态返回
                    com.solronix.business.widget.supertoast.c.a(appContext,
                            ErrorMessages.getInstance().getMessage(httpBalance.code, httpBalance.msg),
                            SuperToast.a_2.f, 5000).a();
                }
            }
        }
    }
}
