package com.solronix.business.im.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solronix.business.R;
import com.solronix.business.im.widget.photoview.PhotoViewAttacher;

/**
 * Simple fragment used to display an image.
 *
 */
public class ImageDetailFragment extends Fragment {
    private String url;
    private ImageView imageView;
    private PhotoViewAttacher attacher;
    private ProgressBar loadingBar;

    /**
     * Factory method to generate a new instance of the fragment for the image
     * at the given path.
     *
     * @return A new instance of ImageDetailFragment with the "url" argument set
     */
    public static ImageDetailFragment newInstance(String url) {
        ImageDetailFragment f = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, url is null.
        url = getArguments() != null ? getArguments().getString("url") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = (ImageView) v.findViewById(R.id.image);
        // The attacher handles zoom and pan. A single tap anywhere on the image closes the host
        // activity.
        attacher = new PhotoViewAttacher(imageView);
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                getActivity().finish();
            }
        });
        loadingBar = (ProgressBar) v.findViewById(R.id.loading);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The file is decoded on the UI thread, scaled down by whole steps to about the screen's
        // size. A path that cannot be decoded gives a null bitmap, which leaves the view empty.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);
        DisplayMetrics screen = getResources().getDisplayMetrics();
        options.inSampleSize = Math.max(1, Math.max(options.outWidth / screen.widthPixels,
                options.outHeight / screen.heightPixels));
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(url, options);
        imageView.setImageBitmap(bm);
    }
}
