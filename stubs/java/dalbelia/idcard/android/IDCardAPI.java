/*
 * Stand-in for the identity-card recognition SDK's frame API (dalbelia.idcard.android.IDCardAPI),
 * which no registry serves. The real engine finds a document's edges, MRZ lines and sharpness in
 * preview frames once its licence is accepted. The stand-in accepts no licence, so its engine is
 * never loaded: every check answers 0 (nothing found) and the camera screen keeps waiting for a
 * manual photo or a picked image.
 */
package dalbelia.idcard.android;

public class IDCardAPI {

	/**
	 * 1, 2 or 3 (the MRZ's kind) when the frame holds a readable MRZ in the box; 0 otherwise.
	 */
	public int GetAcquireMRZSignalEx(byte[] frame, int width, int height, int left, int right, int top, int bottom, int flag) {
		return 0;
	}

	public void SetROI(int left, int top, int right, int bottom) {
	}

	/**
	 * 1 when the document's four edges are found in the region; the edges go into bounds.
	 */
	public int ConfirmSideLine(byte[] frame, int width, int height, int[] bounds) {
		return 0;
	}

	/**
	 * 1 when the frame is sharp enough to recognise.
	 */
	public int CheckPicIsClear(byte[] frame, int width, int height) {
		return 0;
	}
}
