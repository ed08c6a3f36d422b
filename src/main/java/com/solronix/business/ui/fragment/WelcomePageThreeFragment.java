/*
 * Third and last welcome page. It fills in a custom buddy name and logo when a customization is
 * available, and decodes a full-screen background. The launch button records that this app version
 * has been welcomed, opens the main tab screen and closes the welcome activity. Both bitmaps this
 * fragment decodes are recycled in onDestroyView before the views are unbound. On resume it asks
 * the host's first page to load its launch image, which needs setActivity to have been called
 * first.
 */
package com.solronix.business.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.UserCustomization;
import com.solronix.business.domain.http.SpecVersionDomain;
import com.solronix.business.tools.ImageUtils;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.activity.WelcomePageActivity;

public class WelcomePageThreeFragment extends Fragment {

    /**
     * Set by the host through setActivity; while it is null, onResume skips the call to page one.
     */
    private WelcomePageActivity activity;

    @Bind(R.id.rl_container)
    RelativeLayout rl_container;

    @Bind(R.id.tv_buddy_name)
    TextView tv_buddy_name;

    @Bind(R.id.iv_spec_logo)
    ImageView iv_spec_logo;

    /**
     * Held so onDestroyView can recycle the decoded logo; stays null when no logo was decoded.
     */
    private Bitmap logoBitmap;

    public void setActivity(WelcomePageActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_page_three, container, false);
        ButterKnife.bind(this, view);
        loadSpecInfo();
        initBackground();
        return view;
    }

    private void initBackground() {
        // setBackground exists from API 16; earlier versions only have setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            rl_container.setBackground(new BitmapDrawable(getResources(), ImageUtils.decodeBitmap(getResources(), R.drawable.welcome_bg)));
        else
            rl_container.setBackgroundDrawable(new BitmapDrawable(getResources(), ImageUtils.decodeBitmap(getResources(), R.drawable.welcome_bg)));
    }

    private void loadSpecInfo() {
        SpecVersionDomain info = UserCustomization.getSpecVersion();
        if(info != null) {
            if(!TextUtils.isEmpty(info.getBuddyName()))
                tv_buddy_name.setText(info.getBuddyName());
            // The logo is decoded only when the customization reports it as usable. decodeFile
            // returns null for an unreadable file, and the layout's own image then stays.
            if(UserCustomization.isLogoOk()) {
                logoBitmap = BitmapFactory.decodeFile(UserCustomization.getLogoPath());
                if(logoBitmap != null)
                    iv_spec_logo.setImageBitmap(logoBitmap);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(activity != null
                && activity.getPageOneFragment() != null)
            activity.getPageOneFragment().loadLaunchImage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycles only a BitmapDrawable background, which is the kind initBackground sets.
        if(rl_container.getBackground() != null
                && rl_container.getBackground() instanceof BitmapDrawable)
            ((BitmapDrawable)rl_container.getBackground()).getBitmap().recycle();
        if(logoBitmap != null
                && !logoBitmap.isRecycled())
            logoBitmap.recycle();
        // Unbinding comes last because the recycle steps above still read rl_container.
        ButterKnife.unbind(this);
    }

    @OnClick(R.id.btn_launch_now)
    public void onClick() {
        // Saves the current version code with state 1 before leaving. Finishing the activity
        // afterwards means back does not return to the welcome pages.
        AppVersionStore.getInstance(YMengApp.getAppContext()).saveVersionAndState(YMengApp.getDeviceInfo().appVersionCode, 1);
        Intent intent = new Intent(getActivity(), MainTabFragmentActivity.class);
        startActivity(intent);
        getActivity().finish();
    }
}
