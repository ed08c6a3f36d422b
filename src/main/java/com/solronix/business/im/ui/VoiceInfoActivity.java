/*
 * Shows one voice message: it sizes an audio bubble from the clip length, starts playback at once,
 * and toggles play and stop on tap. A message with subject 32 or 42 that the user did not send
 * gets a countdown in the title bar. When that countdown runs out, or the screen is left by any
 * call to finish, the message is deleted from the store and a destruct broadcast is sent.
 * countdownRunnable and finish share the handler, the counter and the title view.
 */
package com.solronix.business.im.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.msg.MultimediaDomain;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.media.FileHelper;
import com.solronix.business.im.media.MediaPlayerHelper;
import com.solronix.business.im.widget.AudioMsgContentView;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.MySelectTextView;

public class VoiceInfoActivity extends BaseActivity {

    private LinearLayout voiceInfoContainer;

    private AudioMsgContentView audioView;

    private MessageBean message;

    private MediaPlayerHelper audioPlayer;

    private int messageSubject;

    private TitleBarHelper titleBar;

    private Handler handler = new Handler();

    /* 自毁消息的倒计时秒数 */
    private int remainingSeconds = 90;

    private MySelectTextView countdownView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_voice_info);
        setDefaultHeadContentView();
        // Must run before initData, which takes the countdown view from titleBar.
        initTitleBar();
        initData();
        initAudioView();
    }

    private void initData() {
        audioPlayer = MediaPlayerHelper.getInstance();
        message = (MessageBean) getIntent().getSerializableExtra("EXTRA_MESSAGE");
        messageSubject = message.getSubject();
        // The same test is repeated in finish, so only these messages are deleted when the screen
        // closes.
        if(!message.isFromMe() && (messageSubject == 32
                || messageSubject == 42) ) {
            countdownView = titleBar.getTitleInfoButton();
            countdownView.setVisibility(View.VISIBLE);
            countdownView.setText(remainingSeconds + "秒");
            //开启倒计时
            handler.post(countdownRunnable);
        }

    }

    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setTitle("语音详情").setContactNameClick(Integer.valueOf(0), null)
                .setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title),
                        null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
    }

    private void initAudioView() {
        try {
            int duration = Integer.parseInt(((MultimediaDomain)message.getBody().getAnnex().get(0)).getFileDuration());
            int maxWidth = 230;
            // Width in dp is duration times 5 plus 80, capped at 230. For example, 10 s gives 130
            // dp, 30 s gives exactly 230, and 40 s would give 280, which is capped to 230.
            int realWidth = duration * 5 + 80;
            int audioWidth = realWidth < maxWidth ? realWidth : maxWidth;
            voiceInfoContainer = (LinearLayout) findViewById(R.id.ll_voice_info);
            audioView = new AudioMsgContentView(appContext);
            LinearLayout.LayoutParams lastViewParams = new LinearLayout.LayoutParams(
                    DisplayUtils.dpToPx(appContext, audioWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
            audioView.setLayoutParams(lastViewParams);
            voiceInfoContainer.addView(audioView);
            audioView.setData(message.getId(), false, String.valueOf(duration), false);
            audioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (!((AudioMsgContentView) v).isPlaying()) {
                        // 播放
                        playAudio((AudioMsgContentView) v, message);
                    } else {
                        // 停止
                        stopAudio();
                    }
                }
            });
            // Playback starts without a tap. Any exception above, such as a missing annex or a
            // non-numeric duration, is swallowed and leaves no audio view and no playback.
            playAudio(audioView, message);
        } catch (Exception e) {}
    }

    // 播放音频
    private void playAudio(AudioMsgContentView v, MessageBean msg) {
        // The full path is the hidden voice directory followed by the annex file path.
        audioPlayer.play(v, msg.getId(), FileHelper.getHiddenVoiceDir() + ((MultimediaDomain)msg.getBody().getAnnex().get(0)).getFilePath());
    }

    // 停止播放
    private void stopAudio() {
        audioPlayer.stop();
    }

    /**
     * Each run lowers the counter by one second and posts itself again after 1000 ms. When the
     * counter reaches 0 it calls finish instead.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            remainingSeconds--;
            if (remainingSeconds > 0) {
                countdownView.setText(remainingSeconds + "秒");
                handler.postDelayed(this, 1000);
            } else {
                finish();
            }
        }
    };

    @Override
    public void finish() {
        // The back button, the countdown and any other finish call all delete these messages, so
        // leaving early destroys them as well.
        if(!message.isFromMe() && (messageSubject == 32
                || messageSubject == 42)) {
            AppVersionStore.getInstance(appContext).deleteMessageByPacketId(message.getPacketID());
            Intent intent = new Intent("com.solronix.business.action.MESSAGE_DESTRUCT");
            intent.putExtra("FROM", JidUtils.toJid(message.getUserId(), false));
            intent.putExtra("KEYID", message.getPacketID());
            sendBroadcast(intent);
        }
        // Removing the pending run stops the countdown from calling finish a second time.
        handler.removeCallbacks(countdownRunnable);
        if(audioPlayer != null) {
            audioPlayer.stop();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Covers destruction that does not go through finish, so no countdown run is left pending
        // after the activity is destroyed.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }
}
