/*
 * Decodes a drawable resource as RGB_565, which uses two bytes per pixel instead of ARGB_8888's
 * four but drops transparency, so it suits opaque images.
 */
package com.solronix.business.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public class ImageUtils {

    /**
     * Decodes a drawable resource as RGB_565, half the memory of the default, for large
     * backgrounds.
     */
    public static Bitmap decodeBitmap(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(resources, resId, options);
    }
}
