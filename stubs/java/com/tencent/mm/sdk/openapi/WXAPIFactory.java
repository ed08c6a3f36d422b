/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), a billing service no registry serves.
 * WeChat itself is stood in for too: a pay request is never paid. As WeChat does, the answer
 * (errCode -2, the user's cancel) comes back by starting the app's <package>.wxapi.WXPayEntryActivity,
 * whose handleIntent hands it to the app. Only a test's own call of setNextPayErrCode changes the
 * answer of the next request.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.Build;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {
    private static int nextPayErrCode = PayResp.ERR_USER_CANCEL;

    private WXAPIFactory() {
    }

    /** For tests only: the errCode WeChat answers the next pay request with. */
    public static void setNextPayErrCode(int errCode) {
        nextPayErrCode = errCode;
    }

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                // Always true here; the real SDK checks whether the WeChat app is installed on the
                // device.
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                // A fixed value here; the real SDK reads the level supported by the installed
                // WeChat app.
                return Build.PAY_SUPPORTED_SDK_INT;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Only pay requests are answered here; the real SDK also sends other kinds of
                // request, such as shares, to WeChat.
                if (!(req instanceof PayReq)) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = nextPayErrCode;
                resp.prepayId = ((PayReq) req).prepayId;
                resp.transaction = req.transaction;
                nextPayErrCode = PayResp.ERR_USER_CANCEL;
                Bundle extras = new Bundle();
                resp.toBundle(extras);
                String pkg = context.getPackageName();
                Intent intent = new Intent().setComponent(new ComponentName(pkg, pkg + ".wxapi.WXPayEntryActivity"))
                        .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || extras.getInt("_wxapi_command_type", 0) != 5) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
