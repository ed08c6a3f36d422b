/*
 * Wraps an activity's shared header (im_header_layout) and looks up its child views once in the
 * constructor. Most setters return this for chaining, and they do nothing when their view is
 * missing, so screens whose header lacks some children can still call them. setBackButton uses
 * backImageButton directly, so it needs ivb_back to exist.
 */
package com.solronix.business.tools;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.widget.MySelectTextView;

public class TitleBarHelper {

    private Activity activity; // 用于获取相关资源,如DRAWABLE

    private View headerLayout;
    private Button backButton;
    private ImageButton backImageButton;
    private ImageButton infoImageButton;
    private TextView titleView;
    private TextView countView;
    private ImageView presenceImage;
    private LinearLayout contactNameLayout;
    private MySelectTextView titleInfoButton;
    private ImageView titleInfoImage;

    public TitleBarHelper(Activity activity) {
        this.activity = activity;
        // When the activity has no header layout, every view field stays null and the null-checked
        // setters become no-ops.
        headerLayout = activity.findViewById(R.id.im_header_layout);
        if(headerLayout != null) {
            backButton  = (Button)headerLayout.findViewById(R.id.btn_back);
            backImageButton = (ImageButton)headerLayout.findViewById(R.id.ivb_back);
            infoImageButton = (ImageButton)headerLayout.findViewById(R.id.ivb_info);
            titleView = (TextView)headerLayout.findViewById(R.id.tv_title);
            countView = (TextView)headerLayout.findViewById(R.id.tv_count);
            presenceImage = (ImageView)headerLayout.findViewById(R.id.contact_presence_img);
            contactNameLayout = (LinearLayout) headerLayout.findViewById(R.id.ll_contact_name);
            titleInfoButton = (MySelectTextView) headerLayout.findViewById(R.id.btn_title_info);
            titleInfoImage = (ImageView)headerLayout.findViewById(R.id.img_btn_title_info);
        }
    }

    /**
     * Returns the same view as getHeaderView.
     */
    public View getHeaderLayout() {
        return headerLayout;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public ImageView getPresenceImage() {
        return presenceImage;
    }

    public MySelectTextView getTitleInfoButton() {
        return titleInfoButton;
    }

    public View getHeaderView() {
        return headerLayout;
    }

    public TitleBarHelper setTitle(String title) {
        if (titleView == null)
            return this;
        titleView.setVisibility(View.VISIBLE);
        // A null title makes the title visible but keeps its current text.
        if (title != null)
            titleView.setText(title);
        return this;
    }

    /**
     * The Integer visibility is unboxed, so null throws. The layout is made clickable even when no
     * listener is given.
     */
    public TitleBarHelper setContactNameClick(Integer visibility, View.OnClickListener listener) {
        if (contactNameLayout == null)
            return this;
        contactNameLayout.setClickable(true);
        contactNameLayout.setVisibility(visibility);
        if (listener != null)
            contactNameLayout.setOnClickListener(listener);
        return this;
    }

    public TitleBarHelper setPresenceImage(Integer resId) {
        if (presenceImage == null)
            return this;
        presenceImage.setVisibility(View.VISIBLE);
        // A null resId shows the presence image with whatever drawable it already has.
        if (resId != null) {
            presenceImage.setImageDrawable(activity.getResources().getDrawable(resId));
        }
        return this;
    }

    /**
     * 设置返回按钮
     * @param bgId
     *      按钮图标资源Id
     * @param drawableId
     *      按钮背景资源Id
     * @param listener
     *      监听
     */
    public TitleBarHelper setBackButton(Integer bgId, Integer drawableId, View.OnClickListener listener) {
        // Null arguments leave the current background, image or listener in place. Only the
        // visibility always changes.
        backImageButton.setVisibility(View.VISIBLE);
        if (drawableId != null)
            backImageButton.setBackgroundResource(drawableId);
        if(bgId != null)
            backImageButton.setImageDrawable(activity.getResources().getDrawable(bgId));
        if (listener != null)
            backImageButton.setOnClickListener(listener);
        return this;
    }

    /**
     * 设置标题信息按钮文本
     * @param visibility
     *      是否可见
     * @param title
     *      按钮文本
     * @param listener
     *      按钮监听
     */
    public TitleBarHelper setTitleInfo(int visibility, String title, View.OnClickListener listener) {
        if (titleInfoButton != null) {
            titleInfoButton.setVisibility(visibility);
            if (title != null) {
                titleInfoButton.setText(title);
            }
            if (listener != null) {
                titleInfoButton.setOnClickListener(listener);
            }
        }
        return this;
    }

    /**
     * 设置标题信息按钮是否可用
     * @param enable
     */
    public TitleBarHelper setTitleInfoEnabled(boolean enable) {
        if (titleInfoButton == null)
            return this;
        // Returns early when the button is already in the requested state, so setEnabled runs only
        // on a real change.
        if(enable == titleInfoButton.isEnabled())
            return this;
        titleInfoButton.setEnabled(enable);
        return this;
    }

    /**
     * 设置标题右侧图片按钮
     * @param visibility
     *      是否可见
     * @param res
     *      图片资源
     * @param listener
     *      按钮监听事件
     */
    public TitleBarHelper setTitleInfoImage(int visibility, int res, View.OnClickListener listener) {
        if (titleInfoImage != null) {
            titleInfoImage.setVisibility(visibility);
            // The resource is applied even when visibility hides the image, so it is ready when
            // shown later.
            titleInfoImage.setImageResource(res);
            if (listener != null) {
                titleInfoImage.setOnClickListener(listener);
            }
        }
        return this;
    }

    public void setTitleInfoImageResource(Integer res) {
        if (titleInfoImage != null) {
            // The Integer is unboxed when the image view exists, so a null res throws there.
            titleInfoImage.setImageResource(res);
        }
    }
}
