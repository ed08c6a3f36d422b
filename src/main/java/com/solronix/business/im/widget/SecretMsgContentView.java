/*
 * Shows one text label chosen by the tens digit of the message's subject, and marks it read when
 * its sendFlag is 5 or when setRead is called.
 */
package com.solronix.business.im.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.tools.DisplayUtils;

/**
 * A secret or self-destructing message's bubble content (subjects 20-48): its content stays
 * hidden behind a label of its kind until it is opened; then it reads as read.
 */
public class SecretMsgContentView extends LinearLayout {

    private final TextView labelText;

    public SecretMsgContentView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        int padding = DisplayUtils.dpToPx(context, 8f);
        setPadding(padding, padding, padding, padding);
        labelText = new TextView(context);
        labelText.setTextColor(0xff333333);
        addView(labelText);
    }

    /**
     * 20s secret, 30s self-destructing, 40s both.
     */
    public void setContent(MessageBean message) {
        // Integer division: subject 27 gives 2 and 35 gives 3; any other value, such as 4, falls
        // through to the combined label.
        int kind = message.getSubject() / 10;
        String label = kind == 2 ? "私密消息" : kind == 3 ? "阅后即焚" : "私密阅后即焚";
        labelText.setText(message.getSendFlag() == 5 ? label + "(已读)" : label);
    }

    public void setRead(MessageBean message) {
        setContent(message);
        // setContent already adds the read mark when sendFlag is 5, so this check keeps it from
        // being written twice.
        if (message.getSendFlag() != 5) {
            labelText.append("(已读)");
        }
    }
}
