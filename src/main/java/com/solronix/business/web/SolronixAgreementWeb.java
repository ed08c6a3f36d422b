/*
 * Shows the agreement page in a WebView under the default head, whose back button closes the
 * screen.
 */
package com.solronix.business.web;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.solronix.business.R;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;

/**
 * The customer's network-access agreement, shown from the card screens' agreement link.
 */
public class SolronixAgreementWeb extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is set before the head; both go through setBaseLayout, which sets the base
        // layout only once.
        setChildContentView(R.layout.activity_common_web);
        setDefaultHeadContentView();
        new TitleBarHelper(this).setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setTitle("入网服务协议").setContactNameClick(0, null);
        // The progress bar is hidden before loading starts, and nothing here shows it again.
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
        ((WebView) findViewById(R.id.webView1)).loadUrl(ServerEndpoints.buildUrl("/eas/verified/agreement.html", 3, 1));
    }
}
