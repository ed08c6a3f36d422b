/*
 * Loads network images into ImageViews through one Volley request queue and one in-memory bitmap
 * cache keyed by URL, both shared by the whole process.
 */
package com.solronix.business.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * 网络图片加载: Volley's ImageLoader over one request queue, with the last images kept in memory.
 */
public class ImageLoaderHelper {
    private static ImageLoaderHelper instance;
    private final ImageLoader imageLoader;

    private ImageLoaderHelper(Context context) {
        RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
        // The limit is in bytes because sizeOf returns each bitmap's byte count. 4 * 1024 * 1024 =
        // 4,194,304, so four 512x512 ARGB_8888 bitmaps of 1,048,576 bytes each fill it, and a
        // fifth evicts the least recently used one.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * The context is used only by the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized ImageLoaderHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoaderHelper(context);
        }
        return instance;
    }

    /**
     * Shows the placeholder in the view until the image at url arrives, and keeps it if the image
     * can't be had. The container can cancel the request.
     */
    public ImageLoader.ImageContainer load(String url, ImageView view, int placeholder) {
        return imageLoader.get(url, ImageLoader.getImageListener(view, placeholder, placeholder));
    }
}
