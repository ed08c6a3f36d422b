/*
 * Offers several ways to share the staff contact passed in the "info" extra as vCard text. It can
 * send it by SMS, post a ShareEvent for WeChat or QQ, or let the user pick an in-app person or
 * group and save the vCard as a chat message. The in-app path opens a picker with request code
 * 769. onActivityResult reads the picked group or single person and hands it to openChat. openChat
 * builds a MessageBean, saves it through the store, opens the matching chat screen if the save
 * succeeds, and closes this screen.
 */
package com.solronix.business.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.msg.MsgBodyDomain;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.domain.event.ShareEvent;
import com.solronix.business.im.ui.ChatDemoActivity;
import com.solronix.business.im.ui.GroupChatActivity;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 分享名片Activity
 */
public class ShareContactsActivity extends Activity {
    /**
     * The contact being shared, read from the intent in onCreate. Every share path calls
     * getVCardString on it, so the extra must be present.
     */
    private StaffContact staffContact;
    private Button smsButton;
    private Button wechatButton;
    private Button imButton;
    private Button qqButton;
    private Button cancelButton;
    private TextView contactsText;
    private Context appContext;
    /**
     * Store that openChat uses to save the outgoing message. A saveMessage result above zero is
     * treated as success.
     */
    private AppVersionStore messageStore;
    /**
     * The current user's registration. Its user id is used to build the name of the per-chat
     * preference file in openChat.
     */
    private RegistrationInfo registrationInfo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick fails this check, so nothing is sent and the screen stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // contact or group picked for sharing
                case 769:
                    if (data != null) {
                        //选择人或群
                        int rType = data.getIntExtra("type", 0);
                        if (rType == 1) {
                            //群
                            GroupItem selectedGroup = (GroupItem) data
                                    .getSerializableExtra("group");
                            if (selectedGroup != null) {
                                // Type 300 tells openChat and the chat screens that this is a
                                // group chat.
                                openChat(selectedGroup.getGroupId(),
                                        selectedGroup.getName(),
                                        300);
                            }
                        } else {
                            //一个人
                            List<StaffContact> staffContacts = (List<StaffContact>) data.getSerializableExtra("json");
                            // Only a list with exactly one person is used; an empty list or a list
                            // of two or more does nothing.
                            if (staffContacts.size() != 0 && staffContacts.size() == 1) {
                                StaffContact staffInfo = staffContacts.get(0);
                                if (staffInfo != null) {
                                    // Type 200 marks a one-to-one chat.
                                    openChat(staffInfo.getStaffNo(),
                                            staffInfo.getStaffName(),
                                            200);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_contacts);
        appContext = getApplicationContext();
        messageStore = AppVersionStore.getInstance(appContext);
        registrationInfo=RegistrationStore.getInfo(appContext);
        loadContact();
        initViews();
    }

    private void loadContact() {
        staffContact = (StaffContact) getIntent().getSerializableExtra("info");
    }

    private void initViews() {
        smsButton = (Button) findViewById(R.id.btn_share_contacts_sms);
        wechatButton = (Button) findViewById(R.id.btn_share_contacts_wechat);
        imButton = (Button) findViewById(R.id.btn_share_contacts_im);
        qqButton = (Button) findViewById(R.id.btn_share_contacts_qq);
        cancelButton = (Button) findViewById(R.id.btn_share_cancel);
        contactsText = (TextView) findViewById(R.id.tv_share_contacts);

        smsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "smsto:" URI has no recipient, so the user chooses the number in the SMS
                // app, which opens with the vCard prefilled as the message body.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("smsto:"));
                sendIntent.putExtra("sms_body",
                        staffContact.getVCardString());
                overridePendingTransition(R.anim.slide_in_from_top,
                        R.anim.slide_out_bottom);
                startActivity(sendIntent);
                finish();
            }
        });
        imButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's result comes back to onActivityResult under request code 769, which
                // must match the case value there.
                Intent intent = PickWorkContactActivity.newIntent(getApplicationContext(),
                        1,
                        null, (byte) 4);
                startActivityForResult(intent,769);
            }
        });
        wechatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This screen only posts the platform name and the vCard text, then closes. The
                // actual sending is done by whatever subscribes to ShareEvent.
                EventBus.getDefault().post(new ShareEvent(Wechat.NAME, staffContact.getVCardString()));

                finish();
                overridePendingTransition(R.anim.slide_in_from_top,
                        R.anim.slide_out_bottom);
            }
        });
        qqButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ShareEvent(QQ.NAME, staffContact.getVCardString()));

                finish();
                overridePendingTransition(R.anim.slide_in_from_top,
                        R.anim.slide_out_bottom);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_from_top,
                        R.anim.slide_out_bottom);
            }
        });
        // Tapping the contact text also closes the screen, the same way Cancel does.
        contactsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_from_top,
                        R.anim.slide_out_bottom);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key plays the same slide transition as the buttons. openChat also closes
        // through this method.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_top,
                R.anim.slide_out_bottom);
    }

    /**
     * targetId is either a group id or a staff number. A type of 300 means a group; any other type
     * is handled as a single chat.
     */
    private void openChat(String targetId, String name,
                          int type) {
        MessageBean message;
        boolean defaultHasDestruct = false;
        boolean defaultHasSecret = false;
        MsgBodyDomain domain = new MsgBodyDomain();
        domain.setContent(staffContact.getVCardString());
        // 300: group chat
        if (300 == type) {
            // A group message differs from a single-chat message only in the third constructor
            // argument.
            message = new MessageBean(targetId, true, true, domain, System.currentTimeMillis(), 0);
        } else {
            message = new MessageBean(targetId, true, false, domain, System.currentTimeMillis(), 0);
            // Single chats keep their secret and self-destruct flags in a preference file named
            // userId_targetId, for example "u1_s9" for user u1 and staff s9. Group chats never
            // read this file, so both flags stay false and the subject becomes 10.
            SharedPreferences sp = getSharedPreferences(registrationInfo.
                    getUserId() + "_" + targetId, 0);
            defaultHasDestruct = sp.getBoolean("Destruct", false);
            defaultHasSecret = sp.getBoolean("Secret", false);
        }

        // subject depends on the secret / self-destruct settings of the chat
        if (defaultHasSecret && !defaultHasDestruct) {
            message.setSubject(20);
        } else if (!defaultHasSecret && defaultHasDestruct) {
            message.setSubject(30);
        } else if (defaultHasSecret && defaultHasDestruct) {
            message.setSubject(40);
        }else{
            message.setSubject(10);
        }
        // The chat screen opens only when the save reports a positive result. If the save fails,
        // no chat opens, but this screen still closes.
        if (messageStore.saveMessage(message) > 0) {
            if (300 == type) {
                startActivity(GroupChatActivity.createIntent(appContext, targetId, name, type, Long.MAX_VALUE));
            } else {
                startActivity(ChatDemoActivity.createIntent(appContext, targetId, name, type, Long.MAX_VALUE));
            }
        }
        onBackPressed();
    }

}
