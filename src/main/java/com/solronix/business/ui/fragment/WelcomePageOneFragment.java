/*
 * First welcome page: shows a fixed launch image and a button that records the current app version
 * with state 1 in AppVersionStore, opens MainTabFragmentActivity and finishes the hosting
 * activity. The image is set in onCreateView right after ButterKnife binds the views, and
 * onDestroyView clears it and then unbinds the fields.
 */
package com.solronix.business.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.ui.MainTabFragmentActivity;

public class WelcomePageOneFragment extends Fragment {
    @Bind(R.id.iv_page_one)
    ImageView iv_page_one;
    @Bind(R.id.btn_launch_now)
    Button btn_launch_now;

    /**
     * Valid only between onCreateView and onDestroyView, since btn_launch_now is unbound outside
     * that span.
     */
    public void hideLaunchButton(){
        btn_launch_now.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_page_one, container, false);
        ButterKnife.bind(this, rootView);
        loadLaunchImage();
        return rootView;
    }

    public void loadLaunchImage(){
        iv_page_one.setImageDrawable(getResources().getDrawable(R.drawable.ym_launch));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the drawable releases the view's reference; the shared resource bitmap stays drawable.
        Drawable drawable = iv_page_one.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            iv_page_one.setImageDrawable(null);
        }
        ButterKnife.unbind(this);
    }

    @OnClick(R.id.btn_launch_now)
    public void onClick(){
        // The version is stored before navigating, and finish removes this screen so pressing back
        // from the main tabs does not return to it.
        AppVersionStore.getInstance(YMengApp.getAppContext()).saveVersionAndState(YMengApp.getDeviceInfo().appVersionCode, 1);
        startActivity(new Intent(getActivity(), MainTabFragmentActivity.class));
        getActivity().finish();
    }
}
