/*
 * Stand-in for the IVSign identity-card photo SDK (com.ivsign.android.IDCReader.IDCReaderSDK),
 * which no registry serves. Init loads its licence from <external storage>/wltlib/license.lic and
 * unpack decodes a card's 1024-byte WLT photo into wltlib/zp.bmp. The stand-in accepts no licence:
 * Init answers -1 without the licence file and -2 with one (not valid for this device), and unpack
 * answers -1 (not initialised) and writes nothing, so card reads arrive without a photo.
 */
package com.ivsign.android.IDCReader;

import android.os.Environment;

import java.io.File;

public class IDCReaderSDK {

	/**
	 * 0 once the licence is accepted.
	 */
	public static int Init() {
		File licence = new File(Environment.getExternalStorageDirectory(), "wltlib/license.lic");
		return licence.canRead() ? -2 : -1;
	}

	/**
	 * 1 once the photo is written to wltlib/zp.bmp.
	 */
	public static int unpack(byte[] wlt, byte[] licence) {
		return -1;
	}
}
