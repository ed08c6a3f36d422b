/*
 * Shows the current user's integral figures, fetched fresh on every resume. onResume cancels any
 * earlier request and calls loadIntegral, which checks login and network, then runs
 * HttpApi.getUserIntegral on an IO thread. The response goes to handleResult on the main thread,
 * which fills or clears the five text views. Clicks on the bound views all arrive at onClick; only
 * the total-integral container leads to another screen, UserIntegralDetailActivity.
 */
package com.solronix.business.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.domain.UserIntegralDomain;
import com.solronix.business.domain.http.HttpQueryUserIntegralRspDomain;
import com.solronix.business.tools.NetworkUtils2;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UserIntegralActivity extends BaseActivity {
    /**
     * Holds the running fetch so onResume and onDestroy can cancel it; null until the first load.
     */
    private Subscription integralSubscription;
    @Bind({2131427900})
    TextView mTvConvertedIntegral;
    @Bind({2131427898})
    TextView mTvConvertibleIntegral;
    @Bind({2131427901})
    TextView mTvOriginalIntegral;
    @Bind({2131427893})
    TextView mTvStatisticalDeadline;
    @Bind({2131427895})
    TextView mTvTotalIntegral;

    /**
     * Shared handler for the three views bound in the binder, dispatched by view id; the convert
     * button and the converted container only show a toast.
     */
    @OnClick({2131427903, 2131427905, 2131427909})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_user_integral_activity_convert:
                SuperToastFactory.create(this.appContext, getString(R.string.this_feature_is_under_construction), SuperToast.ToastStyle.INFO, 4500).show();
                return;
            case R.id.ll_user_integral_activity_total_integral_container:
                startActivity(new Intent(this, UserIntegralDetailActivity.class));
                return;
            case R.id.ll_user_integral_activity_converted_integral_container:
                SuperToastFactory.create(this.appContext, getString(R.string.this_feature_is_under_construction), SuperToast.ToastStyle.INFO, 4500).show();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultHeadContentView();
        setChildContentView(R.layout.activity_user_integral);
        // Binding comes after both content views are set, since the binder fails if a required
        // view is not yet in the hierarchy.
        ButterKnife.bind(this);
        setupHeader();
    }

    private void setupHeader() {
        new TitleBarHelper(this).setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserIntegralActivity.this.finish();
            }
        }).setContactNameClick(0, null).setTitle(getString(R.string.more_integral));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancelling first keeps at most one fetch running when the screen resumes repeatedly.
        cancelRequest();
        loadIntegral();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a fetch still in flight so its result is not delivered to a destroyed activity.
        cancelRequest();
    }

    private void cancelRequest() {
        // Skips a subscription that never started or has already ended.
        if (this.integralSubscription != null && !this.integralSubscription.isUnsubscribed()) {
            this.integralSubscription.unsubscribe();
        }
    }

    private void loadIntegral() {
        final RegistrationInfo info = RegistrationStore.getInfo(this.appContext);
        // No stored registration means the session is gone: the user is sent to the login screen,
        // the stored info is cleared and this screen closes.
        if (info == null) {
            SuperToastFactory.create(this.appContext, getString(R.string.login_time_out_please_login_again), SuperToast.ToastStyle.ERROR, 4500).show();
            Intent login = new Intent(this, LoginActivity.class);
            login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(login);
            RegistrationStore.clearInfo(this.appContext);
            finish();
        } else if (!NetworkUtils2.isNetworkConnected(this.appContext)) {
            SuperToastFactory.create(this.appContext, getString(R.string.common_net_discnnect_show_notice), SuperToast.ToastStyle.ERROR, 5500).show();
        } else {
            this.integralSubscription = Observable.create(new Observable.OnSubscribe<HttpQueryUserIntegralRspDomain>() {
                @Override
                public void call(Subscriber<? super HttpQueryUserIntegralRspDomain> subscriber) {
                    // One timestamp feeds both the token and the request's time parameter, so the
                    // two match.
                    long timestamp = System.currentTimeMillis();
                    HttpQueryUserIntegralRspDomain result = HttpApi.getUserIntegral(info.generateToken(timestamp), String.valueOf(timestamp));
                    // A request cancelled while the blocking call ran emits nothing.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<HttpQueryUserIntegralRspDomain>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(HttpQueryUserIntegralRspDomain rspDomain) {
                    handleResult(rspDomain);
                }

                private void handleResult(HttpQueryUserIntegralRspDomain rspDomain) {
                    // A null response, a code other than 200 or missing data all count as failure:
                    // an error toast is shown and all five views are emptied rather than left with
                    // old figures.
                    if (rspDomain == null || rspDomain.code != 200 || rspDomain.getData() == null) {
                        SuperToastFactory.create(UserIntegralActivity.this.appContext, UserIntegralActivity.this.getString(R.string.query_user_integral_fail), SuperToast.ToastStyle.ERROR, 5500).show();
                        UserIntegralActivity.this.mTvStatisticalDeadline.setText("");
                        UserIntegralActivity.this.mTvTotalIntegral.setText("");
                        UserIntegralActivity.this.mTvConvertedIntegral.setText("");
                        UserIntegralActivity.this.mTvConvertibleIntegral.setText("");
                        UserIntegralActivity.this.mTvOriginalIntegral.setText("");
                        return;
                    }
                    UserIntegralDomain userIntegralDomain = rspDomain.getData();
                    UserIntegralActivity.this.mTvStatisticalDeadline.setText(userIntegralDomain.getDeadlineTime());
                    // The total and converted amounts, whose rows take clicks, are underlined
                    // through Html.fromHtml; e.g. a total of 120 becomes "<u>120</u>" and shows as
                    // an underlined 120.
                    UserIntegralActivity.this.mTvTotalIntegral.setText(Html.fromHtml("<u>" + userIntegralDomain.getCreditTotal() + "</u>"));
                    UserIntegralActivity.this.mTvConvertibleIntegral.setText(userIntegralDomain.getCreditRemain());
                    UserIntegralActivity.this.mTvConvertedIntegral.setText(Html.fromHtml("<u>" + userIntegralDomain.getCreditAlready() + "</u>"));
                    UserIntegralActivity.this.mTvOriginalIntegral.setText(userIntegralDomain.getCreditForzen());
                }
            });
        }
    }
}
