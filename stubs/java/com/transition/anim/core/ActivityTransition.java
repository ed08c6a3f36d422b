/*
 * Stand-in for the shared-element activity transition library (com.transition.anim.core), which
 * no registry serves. It runs the screens without the animation: an enter transition ends right
 * after the activity's start (posted to the main thread), an exit transition ends at once and
 * finishes the activity. isEnter tells the listener which one ended.
 */
package com.transition.anim.core;

import android.animation.Animator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

public class ActivityTransition {

    public interface TransitionListener {
        void onTransitionEnd(Animator animation, Animation elegantAnimation, boolean enter);
    }

    public static boolean isEnter;
    private static TransitionListener listener;

    public static void setTransitionListener(TransitionListener transitionListener) {
        listener = transitionListener;
    }

    public static void startEnterTransition(Activity activity, int layoutId) {
        isEnter = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && isEnter) {
                    listener.onTransitionEnd(null, null, true);
                }
            }
        });
    }

    public static void startExitTransition(Activity activity) {
        isEnter = false;
        if (listener != null) {
            listener.onTransitionEnd(null, null, false);
        }
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
