/*
 * Stand-in for the Payeco (UnionPay) payment plugin, a billing service no registry serves. The
 * plugin is started with the order ("upPay.Req") and the broadcast action to answer on
 * ("Broadcast"); it answers with the extra "upPay.Rsp", a JSON text. The stand-in pays nothing:
 * it answers at once that the payment was not made (respCode not W101) and closes. Only a test's
 * own call of setNextResponse changes the answer of the next start (null sends the answer without upPay.Rsp).
 */
package com.payeco.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayecoPluginLoadingActivity extends Activity {
    public static final String UNPAID = "{\"respCode\":\"cancel\",\"respDesc\":\"支付未完成\"}";

    private static String nextResponse = UNPAID;

    /** For tests only: the upPay.Rsp the next start answers with. */
    public static void setNextResponse(String response) {
        nextResponse = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getStringExtra("Broadcast");
        String response = nextResponse;
        nextResponse = UNPAID;
        if (action != null) {
            Intent answer = new Intent(action);
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            answer.putExtra("Environment", getIntent().getStringExtra("Environment"));
            if (response != null) {
                answer.putExtra("upPay.Rsp", response);
            }
            sendBroadcast(answer);
        }
        finish();
    }
}
