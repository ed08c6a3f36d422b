/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves in the
 * (obfuscated) form the app was built against: only the names and members the app calls. The
 * easing kinds of the chart animations; the stand-in draws the final state at once.
 */
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        EaseInOutQuad
    }
}
