/*
 * Static helpers for raw byte buffers: offset copy, prefix fill, spaced hex text for logs, and
 * warning log lines under the tag ComShell.
 */
package com.dallavex;

import android.util.Log;

/**
 * Byte helpers for the reader frames: copying, filling, hex text and the reader log.
 */
public class ByteUtils {

	public static void log(String msg) {
		Log.w("ComShell", msg);
	}

	/**
	 * Copies count bytes of src from srcOffset into dst at dstOffset.
	 */
	public static void copy(byte[] dst, int dstOffset, byte[] src, int srcOffset, int count) {
		System.arraycopy(src, srcOffset, dst, dstOffset, count);
	}

	/**
	 * Sets the first count bytes of buf to value, e.g. the eight 0x55 bytes that open a frame.
	 */
	public static void fill(byte[] buf, int value, int count) {
		for (int i = 0; i < count; i++) {
			buf[i] = (byte) value;
		}
	}

	/**
	 * The first len bytes as upper-case hex pairs separated by spaces.
	 */
	public static String toHexString(byte[] buf, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// The 0xFF mask turns the signed byte into 0 to 255, so byte -1 prints as FF rather
			// than FFFFFFFF.
			sb.append(String.format("%02X ", buf[i] & 0xFF));
		}
		// trim drops the space after the last pair; len 0 gives an empty string.
		return sb.toString().trim();
	}
}
