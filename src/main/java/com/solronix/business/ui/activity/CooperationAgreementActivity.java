/*
 * Shows an agreement page bundled with the app in a WebView and signs the agreement with the
 * server when the agree button is pressed. onCreate binds the views before setupWebView uses
 * webView. The agree click calls HttpApi.signAgreement on an IO thread with a token built from a
 * timestamp. On code 200, the main thread saves the registration and opens the welcome page or the
 * main tab screen, as shouldShowWelcome decides, then closes this screen; any other code shows an
 * error toast.
 */
package com.solronix.business.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpApi;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.base.BaseActivity;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CooperationAgreementActivity extends BaseActivity {

    @Bind(R.id.wv_agreement)
    WebView webView;

    private WebSettings webSettings;

    /**
     * A new sign request starts only when no subscription exists or the last one is unsubscribed,
     * which RxJava does once the request completes; taps while a request is pending are ignored.
     */
    private Subscription subscription;

    @OnClick(R.id.btn_agree)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_agree:
                if (subscription == null || subscription.isUnsubscribed()) {
                    subscription = Observable.create(new Observable.OnSubscribe<HttpBase>() {
                        @Override
                        public void call(Subscriber<? super HttpBase> subscriber) {
                            // The timestamp is read once and passed both to generateToken and, as
                            // a string, to the request, so the two values always agree.
                            long timestamp = System.currentTimeMillis();
                            subscriber.onNext(HttpApi.signAgreement(RegistrationStore.getInfo(appContext).generateToken(timestamp), String.valueOf(timestamp)));
                            subscriber.onCompleted();
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<HttpBase>() {
                                @Override
                                public void call(HttpBase httpBase) {
                                    // A null response is ignored without any message; only code
                                    // 200 counts as success.
                                    if (httpBase != null) {
                                        if (httpBase.getCode() == 200) {
                                            if (shouldShowWelcome()) {
                                                RegistrationStore.saveCurrent(appContext);
                                                Intent intent = new Intent(CooperationAgreementActivity.this, WelcomePageActivity.class);
                                                startActivity(intent);
                                                finish();
                                            } else {
                                                RegistrationStore.saveCurrent(appContext);
                                                Intent intent = new Intent(CooperationAgreementActivity.this, MainTabFragmentActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        } else {
                                            // The toast text is looked up in ErrorMessages by the
                                            // numeric code, and the server's own message is passed
                                            // along with it.
                                            Toast.makeText(CooperationAgreementActivity.this, ErrorMessages.getInstance().getMessage(Integer.valueOf(httpBase.code), httpBase.msg), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultHeadContentView();
        setChildContentView(R.layout.activity_cooperation_agreement);
        // bind has to follow setChildContentView so the views exist, and has to precede
        // setupWebView, which uses webView.
        ButterKnife.bind(this);
        setupHeader();
        setupWebView();
    }

    private void setupHeader() {
        new TitleBarHelper(this).setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setContactNameClick(0, null).setTitle("合作协议在线签订");
    }

    /**
     * 初始化WebView组件
     */
    private void setupWebView() {
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.requestFocus();
        webView.setWebChromeClient(new WebChromeClient());
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        // The page is loaded from the app's assets rather than over the network.
        webView.loadUrl("file:///android_asset/agreement/agreement.html");
    }

    /**
     * True when no version code is stored, when the stored one differs from the running app's, or
     * when the launch state is 0; for example, a stored "12" against an app version of "13" shows
     * the welcome page.
     */
    private boolean shouldShowWelcome() {
        String versionNumber = commDBDAO.getLastVersionCode();
        if (TextUtils.isEmpty(versionNumber) || !TextUtils.equals(
                versionNumber, YMengApp.getDeviceInfo().appVersionCode)
                || commDBDAO.getLaunchState() == 0) {
            return true;
        }
        return false;
    }

}
