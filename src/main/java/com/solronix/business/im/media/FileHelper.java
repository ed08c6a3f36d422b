/*
 * Static helpers for the app's media storage on external storage. Each folder getter creates its
 * folder on demand and returns the path with a trailing slash, so callers can append a file name
 * directly. The import methods give each copy a fresh name, create the file, and then stream the
 * source into it through copyStreamToFile. Voice and JPEG saves use UUID names and return only the
 * name, while the image, video and audio imports use timestamp names and return the full path. The
 * remaining helpers report a file's size and an audio file's duration.
 */
package com.solronix.business.im.media;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class FileHelper {

    /**
     * The same pattern holds for every folder getter below: mkdirs runs when the folder is
     * missing, and the constant path string is returned.
     */
    public static String getWltLibDir(){
        File newFile = new File("/sdcard/wltlib/");
        if (!newFile.exists()) {
            newFile.mkdirs();
        }
        return "/sdcard/wltlib/";
    }

    public static String getHiddenImageDir(){
        File newFile = new File("/sdcard/.demo_app/messages/images/");
        if (!newFile.exists()) {
        	newFile.mkdirs();
        }
        return "/sdcard/.demo_app/messages/images/";
    }

    public static String getHiddenVideoDir(){
        File newFile = new File("/sdcard/.demo_app/messages/video/");
        if (!newFile.exists()) {
        	newFile.mkdirs();
        }
        return "/sdcard/.demo_app/messages/video/";
    }

    public static String getFilesDir(){
        File newFile = new File("/sdcard/demo_app/messages/files/");
        if (!newFile.exists()) {
        	newFile.mkdirs();
        }
        return "/sdcard/demo_app/messages/files/";
    }

    public static String getHiddenVoiceDir(){
        File newFile = new File("/sdcard/.demo_app/messages/voice/");
        if (!newFile.exists()) {
        	newFile.mkdirs();
        }
        return "/sdcard/.demo_app/messages/voice/";
    }


    public static String getHiddenVcardDir(){
        File newFile = new File("/sdcard/.demo_app/messages/vcard/");
        if (!newFile.exists()) {
        	newFile.mkdirs();
        }
        return "/sdcard/.demo_app/messages/vcard/";
    }

    public static String getVisibleImageDir(){
        File newFile = new File("/sdcard/demo_app/messages/images/");
        if (!newFile.exists()) {
        	newFile.mkdirs();
        }
        return "/sdcard/demo_app/messages/images/";
    }

    public static String getVisibleVideoDir(){
        File newFile = new File("/sdcard/demo_app/messages/video/");
        if (!newFile.exists()) {
        	newFile.mkdirs();
        }
        return "/sdcard/demo_app/messages/video/";
    }

    public static String getVisibleVoiceDir(){
        File newFile = new File("/sdcard/demo_app/messages/voice/");
        if (!newFile.exists()) {
        	newFile.mkdirs();
        }
        return "/sdcard/demo_app/messages/voice/";
    }

	/**
	 * Saves the bitmap as a JPEG in the hidden image folder and recycles it.
	 *
	 * @param bitmap
	 * @return the file name, or null if the file could not be created
	 */
	public static String saveBitmapAsJpeg(android.graphics.Bitmap bitmap) throws IOException {
		// Only the generated name is returned, never the full path, so callers must prefix it with
		// getHiddenImageDir themselves.
		String fileName = randomUuid() + ".jpeg";
		String fileFullPath = FileHelper.getHiddenImageDir() + fileName;
		File file = new File(fileFullPath);
		file.deleteOnExit();
		if (file.createNewFile()) {
			FileOutputStream fileOs = new FileOutputStream(file.getAbsolutePath());
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			// Compresses at quality 100. An IOException from the stream is passed on to the
			// caller.
			bitmap.compress(format, 100, fileOs);
			fileOs.flush();
			fileOs.close();
			bitmap.recycle();//记得释放资源，否则会内存溢出
		} else {
			fileName = null;
		}
		return fileName;
	}


    /**
     * Returns the new UUID-based .amr name, or null if the file cannot be created or an exception
     * is thrown.
     */
    public static String importVoice(String filePath) {
    	String fileName = null;
        try {
			fileName = randomUuid() + ".amr";
			String fileFullPath = FileHelper.getHiddenVoiceDir() + fileName;
			File newFile = new File(fileFullPath);
			newFile.deleteOnExit();
			if (newFile.createNewFile()) {
				FileInputStream oStream = new FileInputStream(filePath);
				FileHelper.copyStreamToFile(oStream, newFile.getAbsolutePath());
			} else {
				fileName = null;
			}
		} catch (Exception ex) {
			fileName = null;
			ex.printStackTrace();
		}
		return fileName;
    }

    public static String randomUuid() {
		// Removing the four hyphens from a 36-character UUID leaves 32 hex characters.
		String id = UUID.randomUUID().toString().replaceAll("-", "");
		return id;
	}

    /**
     * Every exception is logged and swallowed, so the caller cannot tell that a copy failed. Both
     * streams are closed in the finally block, and closing the buffered input also closes
     * inStream.
     */
    public static void copyStreamToFile(InputStream inStream, String filePath) {
		BufferedInputStream bufInStream = null;
		BufferedOutputStream bufOutStream = null;
		Log.i("FileHelper", " copy file ...." + filePath);
		try {
			// The copy runs only when the avatar folder exists or can be made, whatever folder
			// filePath points to.
			File folder = new File("/sdcard/demo_app/messages/avatar/");
			if (!folder.exists()) {
				if (!folder.mkdirs()) {
					return;
				}
			}
			if (folder.isDirectory()) {
				// Reads and writes pass through 16 KB buffers, and each loop writes only the
				// bytesRead part of the buffer.
				bufInStream = new BufferedInputStream(inStream, 16384);
				bufOutStream = new BufferedOutputStream(new FileOutputStream(filePath), 16384);
				byte[] buffer = new byte[16384];
				int bytesRead = -1;
				while ((bytesRead = bufInStream.read(buffer)) != -1) {
					bufOutStream.write(buffer, 0, bytesRead);
				}
			}
		} catch (Exception ex) {
			Log.e("FileHelper", "Exception", ex);
		} finally {
			try {
				if (bufOutStream != null) {
					bufOutStream.close();
				}
				if (bufInStream != null) {
					bufInStream.close();
				}
			} catch (Exception ex) {
				Log.e("FileHelper", "Exception", ex);
			}
		}
	}

    /**
     * Returns what available() gives on a freshly opened stream, as an int. It returns 0 if the
     * file cannot be opened.
     */
    public static int getFileSize(String filePath) {
    	int fileSize = 0;
		File newFile = new File(filePath);
		FileInputStream oFileInputStream = null;
		try {
			oFileInputStream = new FileInputStream(newFile);
			try {
				fileSize = oFileInputStream.available();
				oFileInputStream.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileSize;
    }

	/**
	 * Names are precise only to the second, so a second import in the same second hits an existing
	 * file and returns null. importVideo and importAudio follow the same pattern in their own
	 * folders.
	 */
	public static String importImage(String filePath) {
    	String fileFullPath = null;
    	String fileName = null;
		try {
			fileName = "Image_" + generateTimestamp() + ".jpeg";
			File newFile = new File(FileHelper.getVisibleImageDir() + fileName);
			newFile.deleteOnExit();
			if (newFile.createNewFile()) {
				FileInputStream oInputStream = new FileInputStream(filePath);
				FileHelper.copyStreamToFile(oInputStream, newFile.getAbsolutePath());
				fileFullPath = newFile.getAbsolutePath();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return fileFullPath;
    }

	public static String importVideo(String filePath) {
    	String fileFullPath = null;
    	String fileName = null;
		try {
			fileName = "Video_" + generateTimestamp() + ".mp4";
			File newFile = new File(FileHelper.getVisibleVideoDir() + fileName);
			newFile.deleteOnExit();
			if (newFile.createNewFile()) {
				FileInputStream oInputStream = new FileInputStream(filePath);
				FileHelper.copyStreamToFile(oInputStream, newFile.getAbsolutePath());
				fileFullPath = newFile.getAbsolutePath();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return fileFullPath;
    }

    public static String importAudio(String filePath) {
    	String fileFullPath = null;
    	String fileName = null;
		try {
			fileName = "Audio_" + generateTimestamp() + ".amr";
			File newFile = new File(FileHelper.getVisibleVoiceDir() + fileName);
			newFile.deleteOnExit();
			if (newFile.createNewFile()) {
				FileInputStream oInputStream = new FileInputStream(filePath);
				FileHelper.copyStreamToFile(oInputStream, newFile.getAbsolutePath());
				fileFullPath = newFile.getAbsolutePath();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return fileFullPath;
    }

    /**
     * Formats the current time as yyyyMMddHHmmss in the default time zone, creating a new
     * formatter on every call.
     */
    private static String generateTimestamp() {
    	Date date = new Date();
    	long timeMilli = date.getTime();
    	SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    	String timestamp = oSimpleDateFormat.format(timeMilli);
    	return timestamp;
    }

    /**
     * Returns the duration in whole seconds, so 4700 ms gives 4. It returns 0 if setting the
     * source or preparing fails, and the player is released on both paths.
     */
    public static int getAudioDuration(String audioFilePath) {
    	int duration = 0;
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(audioFilePath);
			mediaPlayer.prepare();
		} catch (Exception exception) {
			mediaPlayer.release();
			return duration;
		}

		int totalTime = mediaPlayer.getDuration() / 1000;
		mediaPlayer.release();
		duration = totalTime;
		return duration;
    }

}
