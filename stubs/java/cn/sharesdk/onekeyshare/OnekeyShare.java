/*
 * Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshare), which no registry serves: the
 * share content is kept and show() opens a dialog of the share choices. No outside platform is
 * there to share to, so the choices are the app's own custom entries (setCustomerLogo), whose
 * listeners do the work. Only the members the app uses.
 */
package cn.sharesdk.onekeyshare;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OnekeyShare {
    private final List<Bitmap> logos = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<View.OnClickListener> listeners = new ArrayList<>();
    private String title, titleUrl, text, imagePath, url, comment, siteUrl;
    private boolean silent, dialogMode, ssoDisabled, showCodeIcon;
    private ShareContentCustomizeCallback customizeCallback;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    /**
     * This and the content setters above only store their values, which nothing here reads;
     * ShareSDK's OnekeyShare shares with them.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setDialogMode() {
        dialogMode = true;
    }

    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setShowCodeIcon(boolean showCodeIcon) {
        this.showCodeIcon = showCodeIcon;
    }

    /**
     * Adds a choice of the app's own: its icon and label, and what a tap on it does.
     */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        logos.add(logo);
        labels.add(label);
        listeners.add(listener);
    }

    /**
     * The callback is kept but never called here, while ShareSDK calls it with each platform and
     * its parameters before that platform shares.
     */
    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    /**
     * Opens the dialog of share choices ("分享到"); a tap closes it and runs the choice.
     */
    public void show(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("分享到");
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < labels.size(); i++) {
            final View.OnClickListener listener = listeners.get(i);
            TextView choice = new TextView(context);
            choice.setText(labels.get(i));
            choice.setGravity(Gravity.CENTER_VERTICAL);
            choice.setPadding(padding, padding, padding, padding);
            choice.setCompoundDrawablePadding(padding);
            if (logos.get(i) != null) {
                BitmapDrawable icon = new BitmapDrawable(context.getResources(), logos.get(i));
                choice.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            choice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onClick(v);
                }
            });
            list.addView(choice);
        }
        dialog.setContentView(list);
        dialog.show();
    }
}
