/*
 * Shows a title bar with a back button that finishes the activity, above an image whose drawable
 * id comes from the intent's int "url" extra. The title text comes from "titleContent".
 */
package com.solronix.business.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solronix.business.R;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;

public class CommingSoonWebActivity extends BaseActivity {
    private ImageView iv_content;

	private int mUrl;
	private String titleContent;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setChildContentView(R.layout.activity_comingsoon_web);
		setDefaultHeadContentView();
		// Reads the extras before initUI uses them for the image and the title.
		getParams_2();
		initUI();
	}

	private void initUI() {
        iv_content = (ImageView) findViewById(R.id.iv_content);
		buildeTitle();
        // A missing "url" extra yields 0, and the ImageView then keeps whatever its layout
        // defines.
        if (mUrl != 0) {
            iv_content.setImageResource(mUrl);
        }
	}

	private void buildeTitle() {
		new TitleBarHelper(this).setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title), null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				}).setTitle(titleContent).setContactNameClick(Integer.valueOf(0), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	private void getParams_2() {
		Intent intent = getIntent();
		mUrl = intent.getIntExtra("url",0);
		titleContent = intent.getStringExtra("titleContent");
	}
}
