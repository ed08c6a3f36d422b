/*
 * Builds its two text views in code and keeps three pieces of state: the bound message id, whether
 * it is playing, and whether a player is attached. setData rebinds the view to a message and
 * always clears playing. onPlayStarted, onPlayStopped and reset move it between the play and stop
 * marks, and showState draws the mark from playing alone.
 */
package com.solronix.business.im.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.business.tools.DisplayUtils;

/**
 * A voice message's bubble content: its length in seconds, a mark while it plays and a dot while
 * a received one is unheard. MediaPlayerHelper tells it when playing starts and stops; it counts
 * as attached while the player reports to it.
 */
public class AudioMsgContentView extends LinearLayout {

    private final TextView durationText;
    private final TextView stateText;
    private long messageId;
    private boolean playing;
    private boolean attached;

    public AudioMsgContentView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 8f);
        setPadding(padding, padding, padding, padding);
        stateText = new TextView(context);
        durationText = new TextView(context);
        durationText.setTextColor(0xff333333);
        addView(stateText);
        addView(durationText);
    }

    /**
     * id: the message's row id; duration in seconds as text; unread: a received voice not yet heard.
     */
    public void setData(long id, boolean fromMe, String duration, boolean unread) {
        this.messageId = id;
        // setData leaves attached untouched, so after a rebind it keeps its previous value until
        // reset or onPlayStopped clears it.
        setGravity((fromMe ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        // For example, a duration of "12" shows as 12''.
        durationText.setText(duration + "''");
        // The unread red is applied only to the play mark. onPlayStarted sets it back to grey, so
        // within this view, starting playback is what marks the message as heard.
        stateText.setTextColor(unread ? Color.RED : 0xff666666);
        playing = false;
        showState();
    }

    public long getMessageId() {
        return messageId;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Back to the not-playing look before another voice starts.
     */
    public void reset() {
        playing = false;
        attached = false;
        showState();
    }

    public void onPlayStarted() {
        playing = true;
        attached = true;
        stateText.setTextColor(0xff666666);
        showState();
    }

    public void onPlayStopped() {
        playing = false;
        attached = false;
        showState();
    }

    private void showState() {
        stateText.setText(playing ? "■ " : "▶ ");
    }
}
