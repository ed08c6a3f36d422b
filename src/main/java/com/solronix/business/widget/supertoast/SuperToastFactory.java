/*
 * Static builders that all end in the SuperToast constructor; the a_2 overloads hand on the
 * ToastStyle held in the argument's style field, and the other overloads pass their ToastStyle
 * through unchanged.
 */
package com.solronix.business.widget.supertoast;

import android.content.Context;

/**
 * 创建 SuperToast; every name builds the same toast, the duration in milliseconds.
 */
public class SuperToastFactory {

    public static SuperToast create(Context context, CharSequence text, SuperToast.ToastStyle style, int duration) {
        return new SuperToast(context, text, style, duration);
    }

    /**
     * Reads the style field, so a null a_2 argument throws NullPointerException here.
     */
    public static SuperToast create(Context context, CharSequence text, SuperToast.a_2 style, int duration) {
        return create(context, text, style.style, duration);
    }

    /**
     * Gives the same result as create with a ToastStyle.
     */
    public static SuperToast makeText(Context context, CharSequence text, SuperToast.ToastStyle style, int duration) {
        return create(context, text, style, duration);
    }

    public static SuperToast makeToast(Context context, CharSequence text, SuperToast.a_2 style, int duration) {
        return create(context, text, style.style, duration);
    }
}
