/*
 * Plain holder of public setting and result fields for an ID card scan; its only logic is the
 * defaults set in its constructor.
 */
package dalbelia.idcard.android;

public class IDCardParams {
	
	public boolean autoCapture;
	public String deviceId;
	public String languageCode;
	public byte[] imageData;
	public int quality;
	public int scanMode;
	public int rotation;
	public boolean vibrate;
	public String userName;
	public String userCode;
	
	public boolean debugEnabled;
	public String tag;
	
	public boolean flashOn;

	public String filePath;
	
	public String outputPath;
	
	public String fileName;
	
	public String fileExtension;
	
	public int retryCount;
	
	public boolean saveImage;
	
	public boolean showPreview;
	
	public boolean enableSound;
	
	
	public String errorMessage;
	
	public int errorCode;
	
	public int contrast;
	
	public int sharpness;
	
	public int colorMode;
	
	public int minBrightness;
	
	public int maxBrightness;
	
	public int outputLength;
	
	public int[] resultBuffer;
	
	public int roiLeft;
	
	public int roiTop;
	
	public int roiRight;
	
	public int roiBottom;
	
	public int[] roiValues;
	
	public boolean isVerified;
	
	public boolean isRunning;
	
	public int displayMode;
	
	public int maxFaces;
	
	public String serialNumber;
	
	/**
	 * Sets strings to empty rather than null, quality to 2, displayMode to 1, maxFaces to 3, and
	 * autoCapture and vibrate to true. The arrays stay null. Contrast, sharpness, colorMode, the
	 * brightness limits, outputLength and the roi fields keep Java's default of 0, so callers
	 * reading them get null or 0 until they are set.
	 */
	public IDCardParams(){
		this.scanMode = 0;
		this.rotation = 0;
		this.quality = 2;
		this.autoCapture = true;
		this.languageCode = "";
		this.deviceId = "";
		this.vibrate = true;
		this.userName = "";
		this.userCode = "";
		this.debugEnabled = false;
		this.tag = "";
		this.flashOn = false;
		this.filePath = "";
		this.outputPath = "";
		this.fileName = "";
		this.fileExtension = "";
		this.retryCount = 0;
		this.saveImage = false;
		this.showPreview = false;
		this.enableSound = false;
		this.errorMessage = "";
		this.errorCode = 0;
		this.isVerified = false;
		this.isRunning = false;
		this.displayMode = 1;
		this.maxFaces = 3;
		this.serialNumber = "";
	}
	
	
}
