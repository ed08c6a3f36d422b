/*
 * Shows one slide of the home banner. The slide index comes in through the fragment arguments. On
 * each resume the fragment looks that index up in the shared banner cache, loads the picture from
 * the server with a placeholder, and sets a tap to open the slide's link in a web page. When the
 * cache has no entry for the index, the placeholder stays and taps do nothing. The pending image
 * request is kept in the view's tag so onDestroyView can cancel it.
 */
package com.solronix.business.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.solronix.business.R;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.config.BannerUrlCache;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpBannerPicDomain;
import com.solronix.business.ui.base.BaseFragment;
import com.solronix.business.web.CommonWebActivity;

import java.util.ArrayList;

/**
 * 主页幻灯片内容
 */
public final class BannerFragment extends BaseFragment {

    private ImageView bannerImage;
    /**
     * Zero-based index into the cached banner list; defaults to 0 when no arguments are present.
     */
    private int position = 0;

    public static BannerFragment newInstance(int position) {
        BannerFragment instance = new BannerFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        instance.setArguments(args);
        // Setting the field directly lets the index be used before onCreate. After recreation only
        // the arguments remain, and onCreate reads the index back from them.
        instance.position = position;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) position = getArguments().getInt("position", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_banner, null);
        bannerImage = (ImageView) view.findViewById(R.id.iv_banner);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ArrayList<HttpBannerPicDomain> banners = BannerUrlCache.getInstance(
                getActivity().getApplicationContext()).getBannerPics();
        // size >= position + 1 means the index is in range. With 3 banners, positions 0 to 2 pass
        // and position 3 gets the placeholder branch.
        if (null != banners && banners.size() >= position + 1) {
            if (banners.get(position) == null) {
                bannerImage.setImageResource(R.drawable.home_banner_01);
                bannerImage.setOnClickListener(null);
            } else {
                final HttpBannerPicDomain banner = banners.get(position);
                // The server path prefix is built first, and the banner's image path is appended
                // to it.
                String url = ServerEndpoints.buildUrl("/omc", 4, 1);
                url += banner.getImageUrl();
                ImageLoader.ImageContainer imgContainer = ImageLoaderHelper.getInstance(this.getActivity())
                        .load(url, bannerImage, R.drawable.home_banner_01);
                bannerImage.setTag(imgContainer);

                bannerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = banner.getLinkAddress();
                        String title = null;
                        if(banner.getName() != null) title =banner.getName();
                        if(title == null || title.isEmpty()) title="推广优惠";
                        if(null != url && !url.isEmpty() && url.startsWith("http://")){
                            Intent intent = new Intent(getActivity(), CommonWebActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("titleContent",title);
                            startActivity(intent);
                        }
                    }
                });
            }
        } else {
            bannerImage.setImageResource(R.drawable.home_banner_01);
            // Clearing the listener matters because onResume runs again on later resumes. A
            // listener left over from an earlier banner would otherwise still open its link.
            bannerImage.setOnClickListener(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The instanceof test already rejects null, so a tag that was never set is skipped.
        if(bannerImage.getTag() != null && bannerImage.getTag() instanceof ImageLoader.ImageContainer)
            ((ImageLoader.ImageContainer)bannerImage.getTag()).cancelRequest();
    }
}
