package com.solronix.business.im.widget.keyboard.callback;

/**
 * Receives keyboard bar events: size changes, multimedia and send taps, and the press, cancel and
 * release of recording.
 */
public interface OnBarBtnClickListener {
    void onViewSizeChanged();

    void onMultimediaBtnClick();

    void onSendBtnClick(String msg);

    void onRecordPressed();

    void onRecordCancel();

    void onRecordReleased();
}
