package com.solronix.business.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 标题栏右侧的文字按钮: a TextView whose colour follows its state (text colour selector in the
 * layout).
 */
public class MySelectTextView extends TextView {

    public MySelectTextView(Context context) {
        super(context);
    }

    public MySelectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
