/*
 * Stand-in for the ToBmp photo decoder of the identity-card reader SDK (class ToBmp.Wlt, native
 * library "Wlt"), which no registry serves. GetBmp turns the card's 1024-byte WLT photo into a
 * BMP once its licence file (Termb.Lic) is accepted for this device. The stand-in holds no decoder
 * and accepts no licence, as the library refuses without one: it answers -1 when the licence file
 * is missing, -2 when a licence file is there (not valid for this device), and writes no BMP, so
 * the card's text arrives without a photo. The native half is stubs/native/wlt.c, the library that
 * com.dallavex.IdCardReader loads.
 */
package ToBmp;

public class Wlt {

	/**
	 * Returns 1 when the BMP was written beside the WLT file; -1 or -2 for the licence refusals.
	 */
	public native int GetBmp(String wltPath, String key, String licencePath);
}
