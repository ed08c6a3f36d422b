/*
 * Its private constructor leaves the static a as the only way to make one, and a reads the a_2
 * style field before handing it to SuperToast's constructor.
 */
package com.solronix.business.widget.supertoast;

import android.content.Context;

/**
 * SuperToast under its short names: c.a(...) builds it, a() shows it.
 */
public class c extends SuperToast {

    private c(Context context, CharSequence text, SuperToast.a_2 style, int duration) {
        super(context, text, style.style, duration);
    }

    public static c a(Context context, CharSequence text, SuperToast.a_2 style, int duration) {
        return new c(context, text, style, duration);
    }

    /**
     * Does exactly what show() does, under the one-letter name.
     */
    public void a() {
        show();
    }
}
