/*
 * Slides a view vertically by animating its translationY with an ObjectAnimator, so only the
 * drawing moves while the layout position stays put. animateOut and animateIn mirror each other
 * through one shared private helper.
 */
package com.solronix.business.tools;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * The chat tab's slide of its list under the title bar when the search opens, and back.
 */
public class AnimUtils {

    /**
     * Moves the view up by distance pixels over duration milliseconds.
     */
    public static void animateOut(View view, int distance, int duration, AnimatorListenerAdapter listener) {
        // Example: distance 120 animates translationY from 0 to -120, so the view ends 120 px
        // above its layout place.
        translate(view, 0, -distance, duration, listener);
    }

    /**
     * Brings a view moved by animateOut back down to its place.
     */
    public static void animateIn(View view, int distance, int duration, AnimatorListenerAdapter listener) {
        // Always starts from -distance whatever the view's current offset is, so calling it
        // mid-animation makes the view jump first.
        translate(view, -distance, 0, duration, listener);
    }

    /**
     * A null listener is allowed; the animator starts at once and is not kept anywhere, so it
     * cannot be cancelled from here.
     */
    private static void translate(View view, float from, float to, int duration, AnimatorListenerAdapter listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", from, to);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
