/*
 * Stand-in for the recognition SDK's activation service (dalbelia.idcard.android.AuthService), which
 * no registry serves. A bound client activates the SDK with a developer code; the real service
 * checks it against a licence issued for the device. The stand-in accepts no licence: activation
 * answers -10601 (no licence for this device) whatever the code, so the card screens hide the
 * camera option as their own code does on a refusal.
 */
package dalbelia.idcard.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class AuthService extends Service {
	public static final int NO_LICENCE = -10601;

	@Override
	public IBinder onBind(Intent intent) {
		return new a_2();
	}

	public class a_2 extends Binder {
		/**
		 * 0 when the SDK is activated.
		 */
		public int a(dalbelia.idcard.android.a_2 request) {
			return NO_LICENCE;
		}
	}
}
