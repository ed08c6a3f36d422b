/*
 * Shows a text message's body and lets a pinch gesture resize it. onCreate reads the MessageBean
 * from the EXTRA_MESSAGE extra and stores its subject before building the title bar, because
 * setupTitleBar uses the subject and the sender flag to decide whether to start a countdown. For a
 * received message of subject 30 or 40, countdownTask ticks once a second on the shared handler
 * and calls finish at zero. finish then deletes that message locally and broadcasts its
 * destruction. finish and onDestroy both clear the handler so no pending tick outlives the screen.
 */
package com.solronix.business.im.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.domain.TouchedItem;
import com.solronix.business.im.widget.MmultTouchView;
import com.solronix.business.im.widget.keyboard.utils.EmojiRexgexUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.MySelectTextView;

/**
 * 消息详情
 * <p>
 * 此activity显示文本消息
 */
public class MessageInfoActivity extends BaseActivity {

    private TitleBarHelper titleBar;
    private MySelectTextView countdownText;
    private MmultTouchView touchView;
    private TextView contentText;
    private MessageBean message;
    private float baseTextSize;
    private int subject;
    /**
     * Seconds left before a timed message closes itself. The first tick runs at once and shows 89,
     * so finish comes about 89 seconds after opening.
     */
    private int countdown = 90;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_chat_info);
        setDefaultHeadContentView();
        message = (MessageBean) getIntent().getSerializableExtra("EXTRA_MESSAGE");
        subject = message.getSubject();
        setupTitleBar();
        setupContent();
    }

    private void setupTitleBar(){
        titleBar = new TitleBarHelper(this);
        titleBar.setTitle("消息详情")
                .setContactNameClick(0,null)
                .setBackButton(R.drawable.cceim_ic_return_title,null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
        if (!message.isFromMe() && (subject == 30 || subject == 40)) {
            countdownText = titleBar.getTitleInfoButton();
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(countdown + "秒");
            handler.post(countdownTask);
        }
    }
    /**
     * Each run decrements the count. It then either shows the new value and reposts itself one
     * second later or, at zero, calls finish, which also removes any pending posts.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                countdownText.setText(countdown + "秒");
                handler.postDelayed(this,1000);
            } else {
                finish();
            }
        }
    };

    /** 设置消息内容*/
    private void setupContent(){
        touchView = (MmultTouchView) findViewById(R.id.mtv);
        contentText = (TextView) findViewById(R.id.mtv_tv);
        EmojiRexgexUtils.setText(this,contentText,message.getBody().getContent());
        subject = message.getSubject();

        touchView.setOnTouchChangeListener(new MmultTouchView.TouchChangeListener() {
            @Override
            public boolean onTouchChanged(int touchCount, TouchedItem touchedItem1, TouchedItem touchedItem2) {
                return false;
            }

            @Override
            public void onScaleChanged(float distance) {
                float textSize = contentText.getTextSize() * distance;
                // The first scale event records the unscaled size as the base, and both limits
                // stay relative to it afterwards.
                if (baseTextSize == 0) {
                    baseTextSize = contentText.getTextSize();
                }
                // Clamps to 0.25 to 6 times the base: with a base of 40 px and a computed 300 px,
                // the size becomes 240 px.
                if (baseTextSize * 6 < textSize) {
                    textSize = baseTextSize * 6;
                } else if (baseTextSize * 0.25f > textSize) {
                    textSize = baseTextSize * 0.25f;
                }
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });
    }

    @Override
    public void finish() {
        // Only received messages of subject 30 or 40 are removed from the local store by packet
        // ID. The MESSAGE_DESTRUCT broadcast carries the sender's JID under FROM and the packet ID
        // under KEYID.
        if (!message.isFromMe() && (subject == 30 || subject == 40)) {
            AppVersionStore.getInstance(appContext).deleteMessageByPacketId(message.getPacketID());
            Intent intent = new Intent("com.solronix.business.action.MESSAGE_DESTRUCT");
            intent.putExtra("FROM", JidUtils.toJid(message.getUserId(), false));
            intent.putExtra("KEYID", message.getPacketID());
            sendBroadcast(intent);
        }
        // Cancels the countdown so a queued tick cannot call finish again after this one.
        handler.removeCallbacksAndMessages(null);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
