/*
 * Two stacked text views built in code, the name in dark grey and the size in light grey, both
 * filled from the MultimediaDomain on every setData.
 */
package com.solronix.business.im.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.business.domain.msg.MultimediaDomain;
import com.solronix.business.tools.DisplayUtils;

/**
 * A file message's bubble content: the annex's name and size.
 */
public class FileMsgContentView extends LinearLayout {

    private final TextView nameText;
    private final TextView sizeText;

    public FileMsgContentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 8f);
        setPadding(padding, padding, padding, padding);
        nameText = new TextView(context);
        nameText.setTextColor(0xff333333);
        sizeText = new TextView(context);
        sizeText.setTextColor(0xff999999);
        addView(nameText);
        addView(sizeText);
    }

    public void setData(boolean fromMe, MultimediaDomain domain) {
        nameText.setText(domain.getFileName());
        // An empty or null size shows as an empty line, so a size left from an earlier message is
        // never kept.
        sizeText.setText(TextUtils.isEmpty(domain.getFileSize()) ? "" : domain.getFileSize());
    }
}
