/*
 * Stand-in for the recognition SDK's service (dalbelia.idcard.android.RecogService), which no
 * registry serves. A bound client hands it a request (b) and gets the document's fields back; the
 * real service first checks its authority against the device's licence. The stand-in accepts no
 * licence: every request answers ReturnAuthority -10601 and reads nothing, so CameraActivity hands
 * its caller the authority failure. b and c are the SDK's flags that CameraActivity sets (b: the
 * image was taken by hand or picked, c: a scan is under way).
 */
package dalbelia.idcard.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class RecogService extends Service {
	public static boolean b;
	public static boolean c;

	@Override
	public IBinder onBind(Intent intent) {
		return new a_2();
	}

	public class a_2 extends Binder {
		public ResultMessage a(dalbelia.idcard.android.b request) {
			ResultMessage result = new ResultMessage();
			result.ReturnAuthority = AuthService.NO_LICENCE;
			return result;
		}
	}
}
