/*
 * Lets the user rename a group chat: the current name from the launching intent fills an edit
 * field, and the confirm button sends a name-change request on a background task. The task's
 * result goes through dispatchResult to resultHandler on the main thread, which updates the local
 * store and returns the new name as the activity result. A bound messaging service supplies the
 * session key that signs the request, and its callback refreshes that key when the login comes
 * back. The key stays null until the service connects, so a request sent earlier carries no key.
 */
package com.solronix.business.im.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpClient;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpGroupNameChangeReqDomain;
import com.solronix.business.im.aidl.MessagerCallback;
import com.solronix.business.im.aidl.MessagerService2;
import com.solronix.business.im.service.MessagerService;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;

public class UpdateGroupNameActivity extends BaseActivity {

    private Context appContext;

    private TitleBarHelper titleBar;

    EditText groupNameEditText;

    private String groupName;

    private String groupJid;

    private String newGroupName = "";

    private LogHelper logHelper;

    private MessagerService2 messagerService;

    private static final int leftButtonId = 0;

    private static final int rightButtonId = 1;

    private String sessionKey;

    private ProgressDialog progressDialog;

    private boolean serviceBound;

    private final String logTag = "UpdateGroupNameActivity";

    public AppVersionStore imDatabase;

    private ServiceConnection serviceConnection;

    /**
     * Runs on the main thread. It gets what leftButtonId (0) with an HttpBase when the server
     * answered, or what rightButtonId (1) with no object when sendUpdateRequest returned null.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Object obj = msg.obj;
            switch (msg.what) {
                case leftButtonId:
                    HttpBase base = (HttpBase) obj;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {

                        }
                    }
                    // Any code other than 200 or 1001 only dismisses the dialog and leaves the
                    // activity open with no result set.
                    switch (base.code) {
                        case 200:// 修改群名称成功
                            Toast.makeText(appContext, "修改成功", Toast.LENGTH_LONG).show();
                            // The local group name is changed only after the server reports 200,
                            // so a failed request leaves the stored name as it was.
                            imDatabase.updateGroupName(groupJid, newGroupName);
                            Intent intent = new Intent();
                            intent.putExtra("newGroupName", newGroupName);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        case 1001:
                            Toast.makeText(appContext, "群组已不存在", Toast.LENGTH_SHORT).show();
                            // The broadcast carries the group JID under "gJid". The reused intent
                            // then becomes the activity result, marked with roomStatus "unExist".
                            Intent unExistGroupIntent = new Intent("com.solronix.business.action.GROUP_UN_EXIST");
                            unExistGroupIntent.putExtra("gJid", groupJid);
                            appContext.sendBroadcast(unExistGroupIntent);
                            unExistGroupIntent = new Intent();
                            unExistGroupIntent.putExtra("groupName", newGroupName);
                            unExistGroupIntent.putExtra("roomStatus", "unExist");
                            // finishWithResult only records RESULT_CANCELED and the data. The
                            // activity stays open here.
                            finishWithResult(false, unExistGroupIntent);
                            break;
                    }
                    break;
                // On the failure path the dialog is always showing, because showProgress ran
                // before the task started. Only then is the canceled result with roomStatus
                // "exist" recorded.
                case rightButtonId:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        Toast.makeText(appContext, "修改失败", Toast.LENGTH_LONG).show();
                        Intent intent1 = new Intent();
                        intent1.putExtra("roomStatus", "exist");
                        intent1.putExtra("groupName", newGroupName);
                        finishWithResult(false, intent1);                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both content views must be set before initView looks up et_group_name.
        setDefaultHeadContentView();
        setChildContentView(R.layout.activity_update_group_name);
        // initData must run first, because initView reads groupName and initTitleBar uses
        // titleBar.
        initData();
        initView();
        initTitleBar();
        // Binding starts here, so sessionKey is filled only after onServiceConnected, not right
        // away.
        bindMessagerService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the callback and unbinds, once per bind, as guarded by serviceBound.
        unbindMessagerService();
    }

    private void initData() {
        appContext = getApplicationContext();
        titleBar = new TitleBarHelper(this);
        groupJid = getIntent().getStringExtra("mGjid");
        groupName = getIntent().getStringExtra("groupName");
        logHelper = LogHelper.getInstance(appContext);
        imDatabase = AppVersionStore.getInstance(appContext);
    }

    private void initView() {
        groupNameEditText = (EditText) findViewById(R.id.et_group_name);
        // When no name was passed in, the field stays empty, and the comparison in the confirm
        // handler then sees "".
        if(!TextUtils.isEmpty(groupName)) {
            groupNameEditText.setText(groupName);
        }
    }

    private void initTitleBar() {
        titleBar.setTitle("群聊名称修改").setContactNameClick(Integer.valueOf(0), null)
                .setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title),
                        null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.putExtra("roomStatus", "exist");
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            }
                        }).setTitleInfo(0, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newGroupName = groupNameEditText.getText().toString();
                // TextUtils.equals treats two nulls as equal. If groupName is null and the field
                // is empty, "" differs from null, so the request is still sent.
                if(TextUtils.equals(newGroupName, groupName)) {
                    Intent intent = new Intent();
                    intent.putExtra("groupName", newGroupName);
                    intent.putExtra("roomStatus", "exist");
                    finishWithResult(false, intent);
                    Toast.makeText(appContext, "您没有修改群名称", Toast.LENGTH_LONG).show();
                } else {
                    showProgress(R.string.im_update_group_name);
                    // The argument is a String[], so the cast in doInBackground holds. Its single
                    // empty entry is never read by sendUpdateRequest.
                    new UpdateGroupNameTask().execute(new String[]{""});
                }
            }
        });
    }

    private void showProgress(int msgId) {
        // The dialog is created once and reused. It cannot be cancelled, so only resultHandler
        // closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(UpdateGroupNameActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getString(msgId));
        progressDialog.show();
    }

    /**
     * Sets the result code and data but does not call finish. The callers that need the activity
     * closed call finish themselves.
     */
    private void finishWithResult(boolean ok, Intent data) {
        if (ok) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED, data);
        }
    }

    class UpdateGroupNameTask extends BaseAsyncTask {

        protected Object doInBackground(Object... params) {
            return sendUpdateRequest((String[]) params);
        }

        protected void onPostExecute(Object result) {
            HttpBase resultBase = (HttpBase) result;
            dispatchResult(resultBase);
        }

        /**
         * Runs off the main thread. It reads newGroupName, groupJid and sessionKey, which the main
         * thread wrote before execute was called.
         */
        protected HttpBase sendUpdateRequest(String... args) {

            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            // Without registration info the task yields null. dispatchResult reports null as a
            // failure.
            if (info == null) {
                return null;
            }
            long timestamp = System.currentTimeMillis();
            HttpGroupNameChangeReqDomain domain = new HttpGroupNameChangeReqDomain(info.generateXmppToken(timestamp, sessionKey),
                    newGroupName, groupJid);
            // The same millisecond value signs the token and goes out as reqTimestamp, so the two
            // always match.
            domain.reqTimestamp = "" + timestamp;
            return HttpClient.request(domain, sessionKey);
        }

        /**
         * A non-null result goes to the handler as a leftButtonId message; null goes as an empty
         * rightButtonId message.
         */
        protected void dispatchResult(HttpBase result) {
            super.onPostExecute(result);
            if (result != null) {
                Message msg = resultHandler.obtainMessage();
                msg.obj = result;
                msg.what = leftButtonId;
                resultHandler.sendMessage(msg);
            } else {
                resultHandler.sendEmptyMessage(rightButtonId);
            }
        }


    }


    private void bindMessagerService() {
        // serviceBound stops a second bind, and it lets unbindMessagerService know whether
        // unbindService may be called.
        if (!serviceBound) {
            Intent i = new Intent(this, MessagerService.class);
            serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    messagerService = MessagerService2.MessagerServiceStub.asInterface(service);
                    Log.d(logTag, "bindService success");
                    try {
                        // The key is read as soon as the service connects. A RemoteException is
                        // only logged and leaves sessionKey null.
                        sessionKey = messagerService.getPrivateKey();
                        messagerService.registerCallback(messagerCallback);
                    } catch (RemoteException e) {
                        Log.e(logTag, "RemoteException", e);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    if (messagerService != null) {
                        try {
                            messagerService.unregisterCallback(messagerCallback);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared so unbindMessagerService skips unregistering from a service that is
                    // gone.
                    messagerService = null;
                }
            };
            bindService(i, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    private void unbindMessagerService() {
        if (serviceBound) {
            if (messagerService != null) {
                try {
                    messagerService.unregisterCallback(messagerCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Only the login-status event is handled. The other callback methods are left empty.
     */
    private MessagerCallback messagerCallback = new MessagerCallback.CallbackStub() {

        @Override
        public void onLoginStatusChanged(int type) throws RemoteException {
            // 连接状态变化
            boolean isAlive = (type == 1);
            if (isAlive) {
                sessionKey = messagerService.getPrivateKey();
            } else {
                Log.d(logTag, "Connection closed");
            }
        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onDataChanged() {

        }

        @Override
        public void onMessageStateChanged(String pid, int state, int progress) {

        }

        @Override
        public void onMessageReceived(int type, int count, String from, String body, int chatType, int unread, int total) {
        }

    };

}
