/*
 * Shows an image message full-screen with pinch-zoom. onCreate reads the MessageBean and its
 * subject first, then setupTitleBar starts a countdown for received messages of subject 31 or 41,
 * and loadImage picks the image source from the first annex. countdownTask runs on the shared
 * handler and calls finish at zero. finish deletes the message locally and broadcasts its
 * destruction whenever the subject is 31 or 41, then clears the handler.
 */
package com.solronix.business.im.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.msg.MultimediaDomain;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.media.FileHelper;
import com.solronix.business.im.widget.photoview.PhotoViewAttacher;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.MySelectTextView;

/**
 * 此Activity显示图片消息
 */
public class PhotoViewer extends BaseActivity {

    private ImageView imageView;
    private TitleBarHelper titleBar;
    private MessageBean message;
    private PhotoViewAttacher photoAttacher;
    private int subject;
    private MySelectTextView countdownText;
    /**
     * Starts at 90. The first tick is posted at once and shows 89, so the screen closes about 89
     * seconds after opening.
     */
    private int countdown = 90;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_photoview);
        setDefaultHeadContentView();
        message = (MessageBean) getIntent().getSerializableExtra("EXTRA_MESSAGE");
        subject = message.getSubject();
        setupTitleBar();
        loadImage();
    }

    private void setupTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        })
                .setTitle("图片信息")
                .setContactNameClick(0, null);
        if (!message.isFromMe() && (subject == 31 || subject == 41)) {
            countdownText = titleBar.getTitleInfoButton();
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(countdown + "秒");
            handler.post(countdownTask);
        }
    }

    /**
     * Decrements the count, reposts itself one second later while it is above zero, and calls
     * finish when it reaches zero.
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

    private void loadImage(){
        // A missing or empty annex list closes the screen at once. For subject 31 or 41 this also
        // deletes and broadcasts the message through finish.
        if(message.getBody().getAnnex() == null||message.getBody().getAnnex().size() <1){
            finish();
            return;
        }
        imageView = (ImageView) findViewById(R.id.iv_photoview_container);
        // Messages sent from this device load from the hidden image directory joined with the
        // annex's file path, and received ones load from the annex URL. An empty path or URL loads
        // nothing.
        if (message.isFromMe()) {
            MultimediaDomain md = message.getBody().getAnnex().get(0);
            String filePath = md.getFilePath();
            if (!TextUtils.isEmpty(filePath)) {
                Glide.with(appContext).load("file://" + FileHelper.getHiddenImageDir() + filePath)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().crossFade()
                        .into(new GlideDrawableImageViewTarget(imageView){
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                super.onResourceReady(resource, animation);
                                if (photoAttacher != null) {
                                    photoAttacher.update();
                                } else {
                                    photoAttacher = new PhotoViewAttacher(imageView);
                                }
                            }
                        });
            }
        } else {
            MultimediaDomain md = message.getBody().getAnnex().get(0);
            String fileUrl = md.getFileUrl();
            if (!TextUtils.isEmpty(fileUrl)) {
                Glide.with(appContext).load(fileUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().crossFade()
                        .into(new GlideDrawableImageViewTarget(imageView){
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                super.onResourceReady(resource, animation);
                                if (photoAttacher != null) {
                                    photoAttacher.update();
                                } else {
                                    photoAttacher = new PhotoViewAttacher(imageView);
                                }
                            }
                        });
            }
        }
    }


    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // This deletion depends only on subject 31 or 41, not on who sent the message. It removes
        // the row by packet ID and broadcasts MESSAGE_DESTRUCT with the sender JID under FROM and
        // the packet ID under KEYID.
        if (subject == 31 || subject == 41) {
            AppVersionStore.getInstance(appContext).deleteMessageByPacketId(message.getPacketID());
            Intent intent = new Intent("com.solronix.business.action.MESSAGE_DESTRUCT");
            intent.putExtra("FROM", JidUtils.toJid(message.getUserId(), false));
            intent.putExtra("KEYID", message.getPacketID());
            sendBroadcast(intent);
        }
        // Cancels any queued countdown tick so it cannot call finish again.
        handler.removeCallbacksAndMessages(null);
        super.finish();
    }
}
