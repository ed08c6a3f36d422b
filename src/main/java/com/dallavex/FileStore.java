/*
 * Wraps an Android Context to write, read and delete named files in the app's private file
 * storage.
 */
package com.dallavex;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStore {
	private Context context;

	public FileStore (Context context) {
		this.context = context;
	}

	public void writeFile(String filename, byte[] buf, int offset, int cnt, boolean append) throws IOException {
		FileOutputStream out = null;
		// Mode 32768 (Context.MODE_APPEND) appends to the file; mode 0 replaces its contents.
		out = this.context.openFileOutput(filename, !append ? 0 : 32768);
		// Copies cnt bytes starting at offset into their own array, so only that slice is written.
		byte[] tmp = new byte[cnt];
		ByteUtils.copy(tmp, 0, buf, offset, cnt);
		try {
			out.write(tmp);
			out.close();
		} catch (IOException e) {
			Log.w("\ufffd\ufffd\u0434\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd", e.getMessage());
			throw e;
		} finally {
			out.close();
		}
	}

	/**
	 * Reads one byte at a time to the end of the file and returns the count; buf must be large
	 * enough for the whole file, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public int readFile(String filename, byte[] buf)
			throws IOException
	{
		FileInputStream in = null;
		in = this.context.openFileInput(filename);
		int c;
		int pos = 0;
		while ((c = in.read()) != -1) {
			buf[pos++] = ((byte)c);
		}
		in.close();
		return pos;
	}

	public boolean deleteFile(String filename) {
		return this.context.deleteFile(filename);
	}
}
