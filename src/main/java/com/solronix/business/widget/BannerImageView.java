/*
 * Forces the image view's height to its width divided by 3.26, in exact mode, while passing the
 * width spec through unchanged, so the image keeps one fixed aspect ratio.
 */
package com.solronix.business.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class BannerImageView extends ImageView {

    public BannerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // E.g. a width of 978 px gives a height of 300 px; the int cast drops any fraction.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / 3.2600f), MeasureSpec.EXACTLY);//height
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
