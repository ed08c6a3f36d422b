/*
 * Stand-in for the recognition SDK's result (dalbelia.idcard.android.ResultMessage), which no
 * registry serves: each stage's return code (0 is success, ReturnRecogIDCard > 0 is the recognised
 * document) and the field names and values read.
 */
package dalbelia.idcard.android;

public class ResultMessage {
	public int ReturnAuthority;
	public int ReturnInitIDCard;
	public int ReturnLoadImageToMemory;
	public int ReturnRecogIDCard;
	public String[] GetFieldName;
	public String[] GetRecogResult;
}
