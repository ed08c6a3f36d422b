/*
 * Stand-in for the recognition SDK's licence helper (com.dalbelia.lisence.Common), which no registry
 * serves; the app only asks it for the storage path where the SDK keeps its files (IDCardCfg's
 * AndroidWT/idcard.cfg): the external storage when mounted, else "".
 */
package com.dalbelia.lisence;

import android.os.Environment;

public class Common {
	public String getSDPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return "";
		}
		return Environment.getExternalStorageDirectory().getPath();
	}
}
