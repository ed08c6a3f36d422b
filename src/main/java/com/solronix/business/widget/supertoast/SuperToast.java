package com.solronix.business.widget.supertoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 带颜色样式的提示: an android.widget.Toast whose view is a rounded text view coloured by the
 * kind of message. The duration is in milliseconds; a Toast shows at most its long length
 * (3.5 s), and a shorter duration hides it early.
 */
public class SuperToast {

    private static final int SHORT_MILLIS = 2000;
    private static final int LONG_MILLIS = 3500;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 提示的样式, each with its background colour.
     */
    public enum ToastStyle {
        DEFAULT(0xE6333333), STANDARD(0xE6546E7A), INFO(0xE61E88E5), SUCCESS(0xE643A047),
        WARNING(0xE6EF6C00), ERROR(0xE6D32F2F);

        final int color;

        ToastStyle(int color) {
            this.color = color;
        }
    }

    /**
     * The styles under their short names: a is a notice, b, c and e report success, f a warning
     * and h an error.
     */
    public enum a_2 {
        a(ToastStyle.INFO), b(ToastStyle.SUCCESS), c(ToastStyle.SUCCESS), e(ToastStyle.SUCCESS),
        f(ToastStyle.WARNING), h(ToastStyle.ERROR);

        final ToastStyle style;

        a_2(ToastStyle style) {
            this.style = style;
        }
    }

    private final Toast toast;
    private final int duration;

    public SuperToast(Context context, CharSequence text, ToastStyle style, int duration) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setGravity(Gravity.CENTER);
        view.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(style.color);
        background.setCornerRadius(8 * density);
        view.setBackground(background);

        toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration > SHORT_MILLIS ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        this.duration = duration;
    }

    public void show() {
        toast.show();
        // Toast knows only its two lengths: hide it once a shorter duration is over.
        if (duration < (duration > SHORT_MILLIS ? LONG_MILLIS : SHORT_MILLIS)) {
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, duration);
        }
    }
}
