/*
 * Shows the outcome of a WeChat payment. WeChat delivers its result in an Intent, this activity
 * passes that Intent to the SDK's API object, and the SDK calls back onResp. onCreate must build
 * the title bar and look up the text views before the first handleIntent call, because onResp
 * writes to them. Results that reach an existing instance go through onNewIntent to the same
 * handler.
 */
package com.solronix.business.wxapi;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.solronix.business.R;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private TextView tv_order;
    private TextView tv_result;

    private TitleBarHelper titleBuilder;

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_pay_result);
        setDefaultHeadContentView();

        initTitle();
        initUI();

        // The API object is kept in a field so onNewIntent can reuse it for later Intents.
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER");
        api.handleIntent(getIntent(), this);
    }

    private void initTitle(){
        titleBuilder = new TitleBarHelper(this).setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }

    private void initUI() {
        tv_order = (TextView) findViewById(R.id.tv_activity_pay_result_order);
        tv_result = (TextView) findViewById(R.id.tv_activity_pay_result);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored Intent keeps getIntent in step with the newest result delivered.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests from WeChat are ignored, and only responses update the screen.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 5: response to a WeChat pay request
        if (resp.getType() == 5) {
            // Only errCode 0 counts as success, and every other code goes to the failure branch.
            if (resp.errCode == 0) {
                titleBuilder.setTitle("微信支付结果").setContactNameClick(0,null);
                tv_result.setText("恭喜您，支付成功！");
                Drawable drawable = getResources().getDrawable(R.drawable.ic_succeed);
                // setCompoundDrawables draws nothing unless bounds are set, so the icon is sized
                // to its own minimum width and height.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
                tv_result.setCompoundDrawables(null, drawable, null, null);
            } else {
                titleBuilder.setTitle("微信支付结果").setContactNameClick(0,null);
                tv_result.setText("抱歉，支付失败，请稍候再试!");
                Drawable drawable = getResources().getDrawable(R.drawable.ic_defeated);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
                tv_result.setCompoundDrawables(null, drawable, null, null);
            }
            // The response is copied into a Bundle so the prepay id can be read by key, and it is
            // shown after both success and failure.
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            tv_order.setText(bundle.getString("_wxapi_payresp_prepayid"));
        }
    }
}
