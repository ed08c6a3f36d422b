/*
 * Fills the profile screen from UserInfoStore for the registered user; the title bar only closes
 * the screen. Values are read in onResume rather than onCreate, so the screen shows the store's
 * current contents each time it returns to the front.
 */
package com.solronix.business.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.solronix.business.R;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;

/**
 * “我”: the logged-in member's own details as last fetched from the server (photo, name, gender,
 * phone, department).
 */
public class MeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_me);
        setDefaultHeadContentView();
        new TitleBarHelper(this).setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setTitle("我").setContactNameClick(0, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RegistrationInfo info = RegistrationStore.getInfo(appContext);
        // With no registration info there is no user id to look up, so the views keep whatever
        // they already show.
        if (info == null) {
            return;
        }
        // The store is looked up by the registered user's id.
        UserInfoStore store = UserInfoStore.getInstance(appContext, info.getUserId());
        ((TextView) findViewById(R.id.tv_me_name)).setText(store.getStaffName());
        // 1 男, 2 女
        String gender = store.getGender();
        ((TextView) findViewById(R.id.tv_me_gender)).setText("1".equals(gender) ? "男" : "2".equals(gender) ? "女" : "");
        ((TextView) findViewById(R.id.tv_me_phone)).setText(store.getPhoneNumber());
        ((TextView) findViewById(R.id.tv_me_department)).setText(store.getDepartmentName());
        RoundedImageView avatar = (RoundedImageView) findViewById(R.id.iv_me_avatar);
        // An empty or null photo URL shows the default portrait directly; otherwise the loader
        // gets the URL along with the same portrait drawable.
        if (TextUtils.isEmpty(store.getPhotoUrl())) {
            avatar.setImageResource(R.drawable.centre_ic_unknown_portrait);
        } else {
            ImageLoaderHelper.getInstance(appContext).load(store.getPhotoUrl(), avatar, R.drawable.centre_ic_unknown_portrait);
        }
    }
}
