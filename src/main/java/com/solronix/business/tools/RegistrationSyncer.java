/*
 * Hands the registration sync to BingdingUCIDService by starting it with the user's id and the
 * caller's tag as extras; the work itself happens in that service.
 */
package com.solronix.business.tools;

import android.content.Context;
import android.content.Intent;

import com.solronix.business.service.BingdingUCIDService;
import com.solronix.business.tools.registration.RegistrationInfo;

/**
 * 同步注册信息到服务器: starts BingdingUCIDService, which binds this device's push client id to
 * the signed-in user.
 */
public class RegistrationSyncer {

    /**
     * @param tag the caller, handed on as the service's "classStack"
     */
    public static void syncRegistration(Context context, String tag, RegistrationInfo info) {
        Intent intent = new Intent(context, BingdingUCIDService.class);
        // info must not be null; its user id goes out as the "uid" extra.
        intent.putExtra("uid", info.getUserId());
        intent.putExtra("classStack", tag);
        context.startService(intent);
    }
}
