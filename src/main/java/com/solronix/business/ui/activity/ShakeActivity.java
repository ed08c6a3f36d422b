/*
 * Plays a short shake animation with a 250 ms vibration, then closes itself and posts a
 * BusShakeEvent that carries the intent's "From" extra. onCreate loads the animation drawable and
 * vibrates. onResume, guarded by the shaking flag, starts the animation after 400 ms and queues
 * message 12 to arrive shakeDuration ms later. ShakeHandler holds the activity weakly and, on that
 * message, stops the animation and calls finish. finish clears the flag, plays a slide-out
 * transition and posts the event only when fromTag is non-empty.
 */
package com.solronix.business.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.ImageView;

import com.solronix.business.R;
import com.solronix.business.domain.event.BusShakeEvent;
import com.solronix.business.ui.base.BaseActivity;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class ShakeActivity extends BaseActivity {

    private ImageView shakeImage;
    private AnimationDrawable shakeAnimation;
    /**
     * Time in milliseconds that the animation runs before message 12 ends the screen. With the 400
     * ms start delay, the screen closes about 1300 ms after onResume.
     */
    private int shakeDuration = 900;

    private Handler shakeHandler = new ShakeHandler(this);

    public void stopAnimation() {
        shakeAnimation.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_shark);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(this, true);
        }
        shakeImage = (ImageView) findViewById(R.id.iv_shark);
        // The drawable resource must be an AnimationDrawable; any other drawable type makes this
        // cast throw.
        shakeAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.iv_shark_ani);
        shakeImage.setImageDrawable(shakeAnimation);
        Vibrator vibrator = (Vibrator) appContext
                .getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(250);
    }

    /**
     * Stops a repeated onResume from scheduling a second animation and a second timed finish while
     * one is already pending.
     */
    private boolean shaking = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Read here so that finish has the tag. When the intent has no "From" extra, the value is
        // null and finish posts no event.
        fromTag = getIntent().getStringExtra("From");
        if(!shaking){
            shaking = true;
            shakeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shakeAnimation.start();
                    shakeHandler.sendMessageDelayed(
                            shakeHandler.obtainMessage(12),
                            shakeDuration);
                }
            }, 400);
        }
    }



    private static class ShakeHandler extends Handler {

        /**
         * The weak reference lets the activity be collected while messages are still queued. In
         * that case handleMessage returns without doing anything.
         */
        private final WeakReference<Activity> activityRef;

        public ShakeHandler(ShakeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShakeActivity activity = (ShakeActivity) activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // 12 is the only message code this handler acts on; all other codes are ignored.
                case 12:
                    activity.stopAnimation();
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }

    private String fromTag;

    @Override
    public void finish() {
        super.finish();
        shaking = false;
        overridePendingTransition(0, R.anim.common_slide_top_out);
        if (!TextUtils.isEmpty(fromTag)) {
            EventBus.getDefault().post(new BusShakeEvent(fromTag));
        }
    }

    /**
     * The empty body makes the back key do nothing, so the screen closes only through the timed
     * message.
     */
    @Override
    public void onBackPressed() {

    }
}
