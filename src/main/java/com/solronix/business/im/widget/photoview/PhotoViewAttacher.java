/*
 * Exposes the PhotoView library's zoom and pan attacher under this package without changing it;
 * the constructor only hands the ImageView to the library.
 */
package com.solronix.business.im.widget.photoview;

import android.widget.ImageView;

/**
 * 图片缩放: the PhotoView library's attacher (pinch and double-tap zoom, pan, tap listeners) under
 * the app's package.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

    public PhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }
}
