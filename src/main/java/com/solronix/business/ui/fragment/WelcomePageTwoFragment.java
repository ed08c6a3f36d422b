/*
 * Second welcome page: shows a fixed image from resources and clears it from the view when the
 * view is destroyed.
 */
package com.solronix.business.ui.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.solronix.business.R;

public class WelcomePageTwoFragment extends Fragment {

    @Bind(R.id.iv_page_two)
    ImageView iv_page_two;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_page_two, container, false);
        // Binding must come before loadPageImage, because iv_page_two is null until bind fills it.
        ButterKnife.bind(this, view);
        loadPageImage();
        return view;
    }

    private void loadPageImage() {
        iv_page_two.setImageResource(R.drawable.ab7);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the image before unbind sets iv_page_two to null. The instanceof check also fails for a
        // missing drawable.
        if(iv_page_two.getDrawable() != null
                && iv_page_two.getDrawable() instanceof BitmapDrawable)
            iv_page_two.setImageDrawable(null);
        // After this call iv_page_two is null, so nothing past this point may use it.
        ButterKnife.unbind(this);
    }

}
