/*
 * Screen for changing either the login password or the settlement password; the "mode" extra picks
 * which one (1 means settlement). Three text fields are watched so the done button is enabled only
 * when all are filled. Done validates the new password (length 6, matching confirmation),
 * MD5-hashes both passwords and runs PwdChangeTask off the main thread. Every outcome, plus the
 * scroll-to-confirm requests, is funnelled through the single handler, which first dismisses any
 * progress dialog. readMode must run before the views and title bar are set up, because both read
 * mode and context.
 */
package com.solronix.business.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;

/**
 *修改登录密码或结算密码
 */
public class ChangeLocalPwd extends BaseActivity {
	/**
	 * Application context set in readMode; used for toasts, statistics, broadcasts and the
	 * registration lookup in the background task.
	 */
	private Context context;
	/**
	 * 标题栏
	 */
	private TitleBarHelper titleBar;

	/**
	 * 修改密码的模式（1:结算密码，其它:登录密码）
	 */
	private byte mode;


	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private Button doneButton;
	private Button findPwdButton;
	private EditText confirmPwdEdit;
	private ScrollView scrollView;
	protected ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildContentView(R.layout.activity_change_logcal_pwd);
		setDefaultHeadContentView();

		// Order matters. setupTitleBar calls context.getResources(), and bindViews branches on
		// mode, so both need readMode first.
		readMode();

		bindViews();

		setupTitleBar();
	}

	@Override
	protected void onResume() {
		super.onResume();

		readMode();
	}

	/**
	 * 设置标题栏
	 */
	private void setupTitleBar() {
		this.titleBar = new TitleBarHelper(this);

		//标题
		String title = "修改登录密码";
		if(this.mode == 1){
			title = "修改结算密码";
		}

		// The reset entry is created with View.GONE, so clearInputs is wired up but hidden. The
		// title text is fixed at creation from mode.
		titleBar.setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title),
				null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}).setTitle(title)
				.setContactNameClick(Integer.valueOf(0), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).setTitleInfo(View.GONE, context.getResources().getString(R.string.ymeng_open_card_title_reset), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearInputs();
					}
				});
	}

	private void clearInputs() {
		oldPwdEdit.setText("");
		newPwdEdit.setText("");
		confirmPwdEdit.setText("");
	}

	private void bindViews() {
		this.doneButton = (Button) findViewById(R.id.change_local_done);
		this.oldPwdEdit = (EditText)findViewById(R.id.change_local_old_passwd);
		this.newPwdEdit = (EditText)findViewById(R.id.change_local_new_passwd1);
		this.confirmPwdEdit = (EditText)findViewById(R.id.change_local_new_passwd2);
		this.scrollView = (ScrollView)findViewById(R.id.sv_change_pwd);
		this.findPwdButton = (Button) findViewById(R.id.btn_find_pwd);

		// Settlement mode swaps the hints and shows a find-password button that opens
		// ResetPasswordActivity, also in mode 1.
		if(this.mode == 1){
			oldPwdEdit.setHint("请输入当前结算密码");
			newPwdEdit.setHint("请输入6位数字组成的新结算密码");
			confirmPwdEdit.setHint("请再次输入新结算密码");

			findPwdButton.setVisibility(View.VISIBLE);
			findPwdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChangeLocalPwd.this, ResetPasswordActivity.class);
					intent.putExtra("mode", (byte) 1);
					startActivity(intent);
				}
			});
		}

		oldPwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Done is enabled only when all three fields are non-empty. Each watcher checks
				// its own text plus the other two, so clearing any field disables the button
				// again.
				if((s.length()>0)&&!TextUtils.isEmpty(newPwdEdit.getText().toString())
						&&!TextUtils.isEmpty(confirmPwdEdit.getText().toString())){
					doneButton.setEnabled(true);

					doneButton.setTextColor(getResources().getColor(R.color.white));
				}else {
					doneButton.setEnabled(false);

					doneButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
				}
			}
		});
		newPwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// 5 is EditorInfo.IME_ACTION_NEXT. It posts message 4 after 400 ms, and the
				// handler then scrolls to the bottom and focuses the confirm field.
				if(actionId == 5 ){
					Message msg = new Message();
					msg.what = 0x00000004;
					handler.sendMessageDelayed(msg, 400);
					handled = true;
				}
				return handled;
			}
		});
		newPwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if((s.length()>0)&&!TextUtils.isEmpty(oldPwdEdit.getText().toString())
						&&!TextUtils.isEmpty(confirmPwdEdit.getText().toString())){
					doneButton.setEnabled(true);
					doneButton.setTextColor(getResources().getColor(R.color.white));
				}else {
					doneButton.setEnabled(false);
					doneButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
				}
			}
		});
		confirmPwdEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same delayed scroll on touch-down. It returns false so the EditText still
				// handles the touch itself (focus, cursor).
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					Message msg = new Message();
					msg.what = 0x00000004;
					handler.sendMessageDelayed(msg, 400);
				}
				return false;
			}
		});
		confirmPwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if((s.length()>0)&&!TextUtils.isEmpty(oldPwdEdit.getText().toString())&&!TextUtils.isEmpty(newPwdEdit.getText().toString())
						&&!TextUtils.isEmpty(confirmPwdEdit.getText().toString())){
					doneButton.setEnabled(true);
					doneButton.setTextColor(getResources().getColor(R.color.white));
				}else {
					doneButton.setEnabled(false);
					doneButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
				}
			}
		});
		confirmPwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// 6 is EditorInfo.IME_ACTION_DONE. It hides the keyboard and, if the button is
				// enabled, triggers the same path as tapping done.
				if(actionId == 6){
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
					}
					if(doneButton.isEnabled()){
						doneButton.performClick();
					}
					handled = true;
				}
				return handled;
			}
		});

		//完成按钮监听
		this.doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//统计
				ActionStatistics.getInstance(context).record("11050001");

				String oldPasswd = oldPwdEdit.getText().toString();
				String password = newPwdEdit.getText().toString();
				String confirm_pwd = confirmPwdEdit.getText().toString();

				// Only the new password is length-checked. For example, "12345" (5 chars) yields
				// the wrong-length toast via handler message 1, and no request is made.
				if(password.length()!=6 || confirm_pwd.length() != 6){
					String msg = "输入的新登录密码位数不对，请检查重新输入！";
					if(mode == 1){
						msg = "输入的新结算密码位数不对，请检查重新输入！";
					}
					Message message = new Message();
					message.obj = msg;
					message.what = 0x00000001;
					handler.sendMessage(message);
					return;
				}
				if(!TextUtils.equals(password, confirm_pwd)) {
					String msg = "两次输入的登录密码不一致！";
					if(mode == 1){
						msg = "两次输入的结算密码不一致！";
					}
					Message message = new Message();
					message.obj = msg;
					message.what = 0x00000001;
					handler.sendMessage(message);
					return;
				}

				String yes = "正在修改登录密码...";
				if(mode == 1){
					yes = "正在修改结算密码...";
				}

				if (progressDialog == null) {
					progressDialog = DialogUtils.createProgressDialog(ChangeLocalPwd.this, null, yes, false);
				}
				progressDialog.show();

				// Passwords are sent as MD5 hashes, with mode as a string; the task reads them as
				// params[0..2] in that order.
				String passMd5 = RegistrationStore.md5(oldPasswd);
				String newPassMd5 = RegistrationStore.md5(password);
				new PwdChangeTask().execute(passMd5, newPassMd5, String.valueOf(mode));
			}
		});

	}

	private void readMode(){
		this.context = this.getApplicationContext();
		this.titleBar = new TitleBarHelper(this);
		//1:结算密码改密码 其它:登录密码改密码
		this.mode = this.getIntent().getByteExtra("mode", (byte)0);
	}

	/**
	 * Every message first closes and nulls the progress dialog, including the scroll messages with
	 * what 4. A later done tap then builds a fresh dialog.
	 */
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			//修改密码进度条
			if ((progressDialog != null) && (progressDialog.isShowing())) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				progressDialog = null;
			}
			switch(msg.what){
				case 0x00000001:
					String message = (String)msg.obj;
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					break;
				// On success, settlement mode toasts and finishes. Login mode sends the success
				// text in an "alarm" broadcast and does not finish here.
				case 0x00000002:
					String success = "登录密码修改成功，请重新登录！";
					if(mode==1){
						success = "结算密码修改成功！";
					}

					if(mode == 1){
						Toast.makeText(ChangeLocalPwd.this, success, Toast.LENGTH_SHORT).show();
						finish();
					}else{
						Intent intent = new Intent();
						intent.setAction("com.solronix.business.broadcast.alarm");
						intent.putExtra("msg", success);
						context.sendBroadcast(intent);
					}

					break;
				case 0x00000004:
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					confirmPwdEdit.requestFocus();
					break;
				default:
					break;
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the "11050001" record made on each done tap.
		ActionStatistics.getInstance(context).record("11050002");
	}

	/**
	 * 修改密码的后台任务
	 */
	private final class PwdChangeTask extends AsyncTask<String, Void, HttpBase> {
		/**
		 * doInBackground runs the network call on a worker thread; onPostExecute hands the result
		 * back on the main thread.
		 */
		@Override
		protected HttpBase doInBackground(String... params) {
			return requestChangePwd(params);
		}

		@Override
		protected void onPostExecute(HttpBase result) {
			handleChangeResult(result);
		}

		protected HttpBase requestChangePwd(String... params) {
			RegistrationInfo info = RegistrationStore.getInfo(context);
			long ts = System.currentTimeMillis();
			HttpBase changePwdResp = null;
			// Without registration info no request is made, and the null result takes the generic
			// failure branch below.
			if(info != null) {
                /*
				 * params[0]:原密码MD5；params[1]:新密码MD5；params[2]:模式，1为结算密码
				 * */
				changePwdResp = HttpApi.resetPayPassword(
						info.generateToken(ts), params[0], params[1],params[2], String.valueOf(ts));
			}
			return changePwdResp;
		}

		protected void handleChangeResult(HttpBase result) {
			super.onPostExecute(result);
			if(result != null){
				Message message = ChangeLocalPwd.this.handler.obtainMessage();
				// If a non-200 result has an empty message, the mode-specific fallback text is
				// used instead. For code 401, a relogin is started and a permission toast shown,
				// and the message goes out with what left at 0, so the handler only closes the
				// dialog.
				if(result.code != 200){
					//未能修改成功
					String msg = result.getMsg();
					if(TextUtils.isEmpty(msg)){
						msg = "登录密码修改失败，请稍候再试！";
						if(mode == 1){
							msg = "结算密码修改失败，请稍候再试！";
						}
					}

					if(result.code == 401){
						//重新登录
						new ReLoginTask(context).execute("");
						Toast.makeText(context, "您无此操作权限", Toast.LENGTH_LONG).show();
					}else{
						message.obj = msg;
						message.what = 0x00000001;
					}
				}else{
					// The obj text is set, but the handler's what-2 branch builds its own success
					// text and does not read it.
					message.obj = "登录密码修改成功，请重新登录！";
					if(mode == 1){
						message.obj = "结算密码修改成功！";
					}
					message.what = 0x00000002;
				}
				handler.sendMessage(message);
			}else{
				String msg = "登录密码修改失败，请稍候再试！";
				if(mode == 1){
					msg = "结算密码修改失败，请稍候再试！";
				}
				handler.sendMessage(handler.obtainMessage(0x00000001, msg));
			}
		}
	}
}
