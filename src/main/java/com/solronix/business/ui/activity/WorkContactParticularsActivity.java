/*
 * Shows one colleague's details (name, gender icon, phone, post, department, photo) from a
 * StaffContact passed in the Intent, then refreshes them from the server each time the screen
 * starts. Background tasks add or remove the colleague from the user's usual-contacts list on the
 * server and in the local database, and the title bar lets the user open or create the matching
 * phone contact. Text shares requested through an EventBus ShareEvent go out via ShareSDK to
 * WeChat or QQ. Share results come back through listeners that post a message to a weak-reference
 * Handler, which shows the toast.
 */
package com.solronix.business.ui.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.mob.tools.b.g;
import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.UserInfoDomain;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.contacts.HttpDelUsualContactsReqDomain;
import com.solronix.business.domain.http.contacts.HttpUsualContactsReqDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.event.ChatRefreshEvent;
import com.solronix.business.domain.event.ValueHolder;
import com.solronix.business.im.domain.event.ShareEvent;
import com.solronix.business.im.ui.ChatDemoActivity;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.makeramen.roundedimageview.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 类说明：工作联系人详情
 */

public class WorkContactParticularsActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarHelper titleBar;

    private TextView addressView;
    private TextView postView;
    private TextView nameView;
    private TextView numberView;
    private RelativeLayout phoneLayout;
    private RoundedImageView headImage;
    private RelativeLayout msgLayout;
    private ImageView sexView;
    private TextView addButton;
    private TextView deleteButton;
    private TextView shareView;
    private Button sendButton;

    /**
     * Read from the "info" extra in initData and used by nearly every method afterwards, so it
     * must be present; a missing extra makes initData throw.
     */
    private StaffContact staffContact;
    /**
     * Set only in initData, by matching staff numbers against the locally stored usual contacts;
     * it picks which of the add/delete buttons starts visible and whether the fetched profile is
     * written back to the usual-contacts table.
     */
    private boolean inContacts = false;
    // 手机联系人ID
    private String phoneContactId = "";

    /**
     * Photo URL shown by initViews; FetchUserInfoTask compares the server's URL against it to
     * decide whether to reload the portrait and post a ChatRefreshEvent.
     */
    private String photoUrl;

    /**
     * Supplies the user id for local database calls and the time-based token sent with every HTTP
     * request.
     */
    private RegistrationInfo registrationInfo;

    private WechatShareListener wechatListener;
    private QqShareListener qqListener;

    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity, and
     * the share listeners use it to show toasts there.
     */
    private ToastHandler handler = new ToastHandler(this);

    /**
     * EventBus calls this for each posted ShareEvent once the activity is registered in onCreate.
     * Only the WeChat and QQ platform names trigger a share; any other name is ignored.
     */
    public void onEvent(ShareEvent event) {

        if (event.getPlatformName().equals(Wechat.NAME)) {
            Wechat.ShareParams sp = new Wechat.ShareParams();
            // The share is sent as SHARE_TEXT with an empty title, so the event content is the
            // whole message.
            sp.setTitle("");
            sp.setText(event.getContent());
            Platform plat = ShareSDK.getPlatform(Wechat.NAME);
            plat.setPlatformActionListener(wechatListener);
            sp.setShareType(Platform.SHARE_TEXT);
            // 执行文本分享
            plat.share(sp);
        } else if (event.getPlatformName().equals(QQ.NAME)) {
            QQ.ShareParams sp = new QQ.ShareParams();
            sp.setTitle("");
            sp.setText(event.getContent());
            Platform plat = ShareSDK.getPlatform(QQ.NAME);
            plat.setPlatformActionListener(qqListener);
            sp.setShareType(Platform.SHARE_TEXT);
            // 执行文本分享
            plat.share(sp);
        }

    }

    /**
     * initData must run before initTitleBar and initViews, because both read staffContact,
     * inContacts and phoneContactId, which initData fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_work_contact_particulars);
        setDefaultHeadContentView();

        initData();
        initTitleBar();
        initViews();

        ShareSDK.initSDK(appContext);
        wechatListener = new WechatShareListener();
        qqListener = new QqShareListener();

        // Registration comes after the share listeners are built, since onEvent hands them to the
        // platforms.
        EventBus.getDefault().register(this);
    }

    /**
     * Looks up the phone contact again on every resume, so a contact the user saved through the
     * system app after leaving this screen switches the title-bar button from add to view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 是否在手机联系人中
        phoneContactId = queryContactIdByPhone(staffContact.getPhoneNumber());
        initTitleBar();
    }

    /**
     * Loads the registration record and the passed contact, then works out both membership flags.
     * Example: if usual contacts hold staff numbers "A1" and "B2" and this contact is "B2", the
     * loop stops at the second entry with inContacts true.
     */
    private void initData() {
        registrationInfo = RegistrationStore.getInfo(appContext);
        staffContact = (StaffContact) getIntent().getSerializableExtra("info");

        List<StaffContact> contacts = commDBDAO.getUsualContacts(registrationInfo.getUserId());
        for (StaffContact contact : contacts) {
            if (TextUtils.equals(contact.getStaffNo(), staffContact.getStaffNo())) {
                inContacts = true;
                break;
            }
        }
        phoneContactId = queryContactIdByPhone(staffContact.getPhoneNumber());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The empty-string array is passed through to requestStaffInfo but not read there, so the
        // request depends only on staffContact and registrationInfo.
        new FetchUserInfoTask().execute(new String[]{""});
    }

    /**
     * Builds a new TitleBarHelper on each call (from onCreate and onResume). The right-hand icon
     * and its click action depend on whether phoneContactId is empty.
     */
    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        if (!TextUtils.isEmpty(phoneContactId)){
            // 在手机联系人中 显示查看联系人按钮 并设置点击事件
            titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }).setContactNameClick(0, null).setTitleInfoImage(0, R.drawable.tiltle_ic_view_contacts, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setType("vnd.android.cursor.item/contact");
                    // The contact id is appended as a path segment, so an id of "42" opens the
                    // Contacts CONTENT_URI with "/42" added.
                    intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, phoneContactId));
                    startActivity(intent);
                }
            });
        }else {
            // 不在手机联系人中 显示添加到联系人按钮 并设置点击事件
            titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }).setContactNameClick(0, null).setTitleInfoImage(0, R.drawable.tiltle_ic_added_phone, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String name = staffContact.getStaffName();
                        String number = staffContact.getPhoneNumber();
                        // INSERT_OR_EDIT lets the system contacts app either create a new contact
                        // or add the name and number to an existing one, prefilled from
                        // staffContact.
                        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                        intent.setType("vnd.android.cursor.item/contact");

                        intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME,
                                name);// 名字
                        intent.putExtra(
                                android.provider.ContactsContract.Intents.Insert.PHONE,
                                number);// 电话
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    }
            });
        }
        titleBar.setTitle("详细资料");
    }

    private void initViews() {
        addressView = (TextView) findViewById(R.id.tv_work_contact_particulars_address);
        postView = (TextView) findViewById(R.id.tv_work_contact_particulars_duty);
        nameView = (TextView) findViewById(R.id.tv_work_contact_particulars_name);
        numberView = (TextView) findViewById(R.id.tv_work_contact_particulars_number);
        phoneLayout = (RelativeLayout) findViewById(R.id.rl_work_contact_particulars_phone);
        headImage = (RoundedImageView) findViewById(R.id.iv_work_contact_particulars_head);
        msgLayout = (RelativeLayout) findViewById(R.id.rl_work_contact_particulars_msg);
        sexView = (ImageView) findViewById(R.id.iv_work_contact_particulars_sex);
        addButton = (TextView) findViewById(R.id.tv_work_contact_particulars_add);
        deleteButton = (TextView) findViewById(R.id.tv_work_contact_particulars_del);
        shareView = (TextView) findViewById(R.id.tv_work_contact_particulars_share);
        sendButton = (Button) findViewById(R.id.btn_work_contact_particulars_send);

        phoneLayout.setOnClickListener(this);
        msgLayout.setOnClickListener(this);
        addButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareView.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // Only one of the add/delete buttons is visible at a time. The two tasks swap them after a
        // 200 reply, so the screen keeps matching the server state without reopening.
        if (inContacts) {
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }

        nameView.setText(staffContact.getStaffName());

        // Any gender other than exactly "male", including null or an empty string, gets the women
        // icon.
        if ("male".equals(staffContact.getGender())) {
            sexView.setBackgroundResource(R.drawable.contacts_ic_details_man);
        } else {
            sexView.setBackgroundResource(R.drawable.contacts_ic_details_women);
        }
        numberView.setText(staffContact.getPhoneNumber());
        postView.setText(staffContact.getPost());
        addressView.setText(staffContact.getDepartmentName());

        photoUrl = staffContact.getPhotoUrl();
        // An empty or null URL shows the default portrait directly; otherwise the loader uses the
        // same drawable as its placeholder.
        if (TextUtils.isEmpty(photoUrl)) {
            headImage.setImageResource(R.drawable.centre_ic_unknown_portrait);
        } else {
            ImageLoaderHelper.getInstance(appContext).load(photoUrl, headImage, R.drawable.centre_ic_unknown_portrait);
        }
    }

    /**
     * Call and SMS read the number from numberView instead of staffContact, so a number updated by
     * FetchUserInfoTask is the one used. ACTION_CALL dials at once instead of opening the dialer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_work_contact_particulars_phone:
                Intent next = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + numberView.getText()));
                startActivity(next);
                break;
            case R.id.rl_work_contact_particulars_msg:
                String uri = "smsto:" + numberView.getText().toString();
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse(uri));
                startActivity(intent);
                break;

            case R.id.tv_work_contact_particulars_add:
                new AddContactTask().execute(new String[]{""});
                break;

            case R.id.tv_work_contact_particulars_del:
                new DeleteContactTask().execute(new String[]{""});
                break;

            case R.id.tv_work_contact_particulars_share:
                Intent shareIntent = new Intent(appContext, ShareContactsActivity.class);
                shareIntent.putExtra("info", staffContact);
                startActivity(shareIntent);
                overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                break;

            case R.id.btn_work_contact_particulars_send:
                startActivity(ChatDemoActivity.createIntent(appContext,
                        staffContact.getStaffNo(), staffContact.getStaffName(), 200, Long.MAX_VALUE));
                // The ValueHolder carrying WorkContactActivity's simple class name is posted
                // before this screen finishes, so subscribers handle it while the chat is opening.
                EventBus.getDefault().post(new ValueHolder(WorkContactActivity.class.getSimpleName()));
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Runs on each onStart. The background step fetches the profile, and onPostExecute applies it
     * on the main thread.
     */
    class FetchUserInfoTask extends BaseAsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestStaffInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyStaffInfo((UserInfoDomain) result);
        }

        protected UserInfoDomain requestStaffInfo(String... params) {
            long reqTimestamp = System.currentTimeMillis();
            // One timestamp feeds both the token and the separate timestamp argument, so the two
            // always describe the same instant.
            UserInfoDomain userInfo = HttpApi.getUserInfo(staffContact.getStaffNo(), registrationInfo.generateToken(reqTimestamp),reqTimestamp + "");
            return userInfo;
        }

        protected void applyStaffInfo(UserInfoDomain result) {
            // Calls BaseAsyncTask's own post-execute logic before this screen's updates.
            super.onPostExecute(result);


            if (result != null) {
                // Only fields the server sent non-empty overwrite the views. If it returns an
                // empty post, the post from the Intent stays on screen.
                if (result.code == 200 && result.staff != null) {
                    if (!TextUtils.isEmpty(result.staff.getStaffName())) {
                        nameView.setText(result.staff.getStaffName());
                    }
                    if (!TextUtils.isEmpty(result.staff.getPhoneNumber())) {
                        numberView.setText(result.staff.getPhoneNumber());
                    }
                    if (!TextUtils.isEmpty(result.staff.getPost())) {
                        postView.setText(result.staff.getPost());
                    }
                    if (!TextUtils.isEmpty(result.staff.getDepartmentName())) {
                        addressView.setText(result.staff.getDepartmentName());
                    }

                    if (inContacts){
                        // The usual-contacts row is updated only when the contact was already
                        // there at startup; saveContact below stores the profile either way.
                        commDBDAO.updateUsualContact(registrationInfo.getUserId(), result.staff);
                    }

                    commDBDAO.saveContact(registrationInfo.getUserId(), result.staff);

                    // The portrait is reloaded only when the server URL is non-empty and differs
                    // from the one shown at startup, so an unchanged photo sends no
                    // ChatRefreshEvent.
                    if (!TextUtils.isEmpty(result.staff.getPhotoUrl()) &&!TextUtils.equals(result.staff.getPhotoUrl(),photoUrl)){
                        ImageLoaderHelper.getInstance(appContext).load(result.staff.getPhotoUrl(), headImage, R.drawable.centre_ic_unknown_portrait);
                        EventBus.getDefault().post(new ChatRefreshEvent(4108, 200));
                    }
                } else if (result.getCode() == 401) {
                    new ReLoginTask(appContext).execute(new String[]{""});
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Adds staffContact to the user's usual contacts on the server and, once the server returns
     * 200, to the local table as well.
     */
    private class AddContactTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestAdd((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyAddResult((HttpBase) result);
        }

        protected HttpBase requestAdd(String... params) {

            List<StaffContact> contacts = new ArrayList<StaffContact>();
            contacts.add(staffContact);
            long reqTimestamp = System.currentTimeMillis();
            // The request holds a one-element list, and its reqTimestamp is set from the same
            // value used to make the token.
            HttpUsualContactsReqDomain finalContactsReqDomain = new HttpUsualContactsReqDomain(registrationInfo.generateToken(reqTimestamp), contacts);
            finalContactsReqDomain.reqTimestamp = "" + reqTimestamp;
            HttpBase info = HttpApi.addContact(finalContactsReqDomain);

            return info;
        }

        /**
         * The local table and buttons change only on code 200; a null result does nothing. A 401
         * starts re-login and shows the server message, and other codes go through ErrorMessages
         * with the server message as input.
         */
        protected void applyAddResult(HttpBase result) {
            super.onPostExecute(result);

            if (result != null ) {
                if (result.code == 200) {
                    commDBDAO.addUsualContact(registrationInfo.getUserId(), staffContact);
                    addButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.VISIBLE);
                    Toast.makeText(appContext, "添加成功", Toast.LENGTH_LONG).show();
                } else if (result.getCode() == 401) {
                    new ReLoginTask(appContext).execute(new String[]{""});
                    Toast.makeText(appContext, result.msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Mirrors AddContactTask, but sends the staff number instead of the whole contact and removes
     * the local row on success.
     */
    private class DeleteContactTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestDelete((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyDeleteResult((HttpBase) result);
        }

        protected HttpBase requestDelete(String... params) {

            List<String> userIds = new ArrayList<String>();
            userIds.add(staffContact.getStaffNo());
            long reqTimestamp = System.currentTimeMillis();
            HttpDelUsualContactsReqDomain delInfo = new HttpDelUsualContactsReqDomain(registrationInfo.generateToken(reqTimestamp) , userIds);
            delInfo.reqTimestamp = "" + reqTimestamp;
            HttpBase info = HttpApi.deleteContact(delInfo);

            return info;
        }

        /**
         * On 200 the local usual-contacts row is deleted by staff number and the add button is
         * shown again. Failure handling matches applyAddResult.
         */
        protected void applyDeleteResult(HttpBase result) {
            super.onPostExecute(result);

            if (result != null ) {
                if (result.code == 200) {
                    commDBDAO.deleteUsualContact(registrationInfo.getUserId(), staffContact.getStaffNo());
                    addButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);
                    Toast.makeText(appContext, "移除成功", Toast.LENGTH_LONG).show();
                } else if (result.getCode() == 401) {
                    new ReLoginTask(appContext).execute(new String[]{""});
                    Toast.makeText(appContext, result.msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    // 按电话号码查询手机联系人ID, 查不到返回空串
    private String queryContactIdByPhone(String phoneNum){
        // The raw number is added to the phone-filter URI, so the contacts provider does the
        // number matching. Only the contact_id column is requested.
        Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/"+phoneNum);
        ContentResolver cr = appContext.getContentResolver();
        Cursor cursor = cr.query(uri, new String[]{"contact_id"},
                null, null, null);
        String id = "";
        // A null cursor or zero rows gives "", which initTitleBar reads as not in phone contacts.
        // A null cursor is not closed, since there is nothing to close.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            // With several matching rows only the first row's contact_id is returned.
            cursor.moveToNext();
            id = cursor.getString(0);
            cursor.close();
        }
        return id;
    }

    /**
     * Turns the QQ share outcome into a toast text and posts it to the handler with what = 2, the
     * only code ToastHandler shows.
     */
    public class QqShareListener implements PlatformActionListener{

        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            // The error is sorted by its simple class name. Only QQClientNotExistException gets
            // the text looked up under "qq_client_inavailable", and if that lookup returns 0 or
            // less the toast text stays empty.
            String expName = arg2.getClass().getSimpleName();
            String msg = "";
            LogHelper.log("-----------------------"+expName+"---------------------------");
            if ("QQClientNotExistException".equals(expName)){
                int resId = g.a(appContext, "qq_client_inavailable");
                if (resId > 0) {
                    msg = appContext.getString(resId);
                }
            } else {
                msg = "QQ分享失败";
            }

            // The toast goes through the handler instead of being shown here, so it appears on the
            // handler's thread whatever thread the SDK calls back on.
            Message hdlMsg = handler.obtainMessage();
            hdlMsg.obj = msg;
            hdlMsg.what = 2;
            handler.sendMessage(hdlMsg);
        }

        @Override
        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {

            Message hdlMsg = handler.obtainMessage();
            hdlMsg.obj = "QQ分享成功";
            hdlMsg.what = 2;
            handler.sendMessage(hdlMsg);
        }

        @Override
        public void onCancel(Platform arg0, int arg1) {

            Message hdlMsg = handler.obtainMessage();
            hdlMsg.obj = "你取消了QQ分享";
            hdlMsg.what = 2;
            handler.sendMessage(hdlMsg);
        }

    }

    /**
     * Same flow as QqShareListener. Three WeChat exception names (client missing, timeline or
     * favorite not supported) share the "wechat_client_inavailable" text, and any other error
     * gives a generic failure message.
     */
    public class WechatShareListener implements PlatformActionListener {

        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            String expName = arg2.getClass().getSimpleName();
            String msg = "";
            LogHelper.log("-----------------------"+expName+"---------------------------");
            if ("WechatClientNotExistException".equals(expName) || "WechatTimelineNotSupportedException".equals(expName)
                    || "WechatFavoriteNotSupportedException".equals(expName)){
                int resId = g.a(appContext, "wechat_client_inavailable");
                if (resId > 0) {
                    msg = appContext.getString(resId);
                }
            } else {
                msg = "微信分享失败";
            }
            Message hdlMsg = handler.obtainMessage();
            hdlMsg.obj = msg;
            hdlMsg.what = 2;
            handler.sendMessage(hdlMsg);
        }

        @Override
        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {

            Message hdlMsg = handler.obtainMessage();
            hdlMsg.obj ="微信分享成功";
            hdlMsg.what = 2;
            handler.sendMessage(hdlMsg);
        }

        @Override
        public void onCancel(Platform arg0, int arg1) {

            Message hdlMsg = handler.obtainMessage();
            hdlMsg.obj = "你取消了微信分享";
            hdlMsg.what = 2;
            handler.sendMessage(hdlMsg);
        }

    }



    /**
     * Static and holding the activity through a WeakReference, so queued messages do not keep a
     * destroyed activity alive. onDestroy also clears any pending messages.
     */
    private static class ToastHandler extends Handler {

        private WeakReference<Activity> activityRef;

        public ToastHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity has been collected are dropped, and so are
            // messages whose referenced activity is not this class.
            if (activityRef.get() != null
                    && activityRef.get() instanceof WorkContactParticularsActivity) {

                switch (msg.what) {


                    // Shows msg.obj as a short toast. The listeners always put a String there, so
                    // the cast holds for every sender in this class.
                    case 2:
                        String resultMsg = (String) msg.obj;
                        Toast.makeText(activityRef.get(), resultMsg,
                                Toast.LENGTH_SHORT).show();
                        break;

                    default:
                }
            }
        }
    }

}
