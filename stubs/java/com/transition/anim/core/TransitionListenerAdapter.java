/*
 * Stand-in for the shared-element activity transition library (com.transition.anim.core), which
 * no registry serves: a listener that does nothing until overridden.
 */
package com.transition.anim.core;

import android.animation.Animator;
import android.view.animation.Animation;

public class TransitionListenerAdapter implements ActivityTransition.TransitionListener {
    @Override
    public void onTransitionEnd(Animator animation, Animation elegantAnimation, boolean enter) {
    }
}
