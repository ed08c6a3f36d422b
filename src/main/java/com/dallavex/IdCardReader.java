/*
 * Drives an identity card reader over the Bluetooth link in BtSocketClient. connect and disconnect
 * start worker threads and poll their flags for up to 10 seconds. readCard sends one framed
 * command through sendCommand, which leaves the checked reply in the static result map. readCard
 * then saves the reply's 256-byte text block and 1024-byte photo block as files. loadKey rebuilds
 * authKey from idLow, idHigh and the clock, which decodePhoto passes to the native Wlt decoder.
 * The parse methods cut fields out of the text block as UTF-16LE strings.
 */
package com.dallavex;

import ToBmp.Wlt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class IdCardReader {
	private StateListener listener;
	private Activity activity;
	private Context appContext;
	private static FileStore fileStore;
	private boolean ready = false;
	private BtSocketClient client;
	private byte[] keyBytes = new byte[32];
	public static String authKey = "";

	public long idLow;
	public long idHigh;
	public byte[] challenge = new byte[8];
	public volatile boolean clientReady = false;

	private static int maxBufferSize = 5120;
	private static byte[] scratchBuffer = new byte[1024];
	/**
	 * Static and shared by all instances: sendCommand writes returnFlag, recvBuffLen and recvData
	 * here, and readCard reads them, so it holds only the latest reply.
	 */
	private static HashMap<String, Object> result = new HashMap<String, Object>();
	/**
	 * Seven orderings of the indexes 0 to 7. mixWithTime picks a row by second % 7 and uses its
	 * first seven entries to choose which time byte is XORed into each id byte.
	 */
	private static final byte[][] permutationTables = {
			{ 1, 2, 4, 3, 6, 5, 0, 7 }, { 4, 2, 1, 6, 5, 0, 3, 7 }, { 2, 5, 4, 6, 0, 3, 1, 7 },
			{ 5, 1, 0, 4, 2, 6, 3, 7 }, { 3, 5, 1, 0, 6, 2, 4, 7 }, { 5, 0, 2, 3, 4, 6, 1, 7 },
			{ 6, 3, 5, 2, 1, 4, 0, 7 } };

	public byte[] textData = new byte[256];
	public boolean receiverRegistered = false;
	private HashMap<String, Object> response = new HashMap<String, Object>();
	/**
	 * Forwards ACL connect and disconnect broadcasts to the listener as event codes 7 and 8;
	 * broadcasts are dropped while no listener is set.
	 */
	private BroadcastReceiver aclReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (listener == null)
				return;
			if (action.equals("android.bluetooth.device.action.ACL_CONNECTED"))
				listener.onAclEvent(7, 0, activity);
			else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
				listener.onAclEvent(8, 0, activity);
		}
	};

	static {
		try {
			System.loadLibrary("Wlt");
			System.out.println("load wlt ok");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * fileStore is static, so each new reader replaces the store used by every instance. An
	 * exception stops the constructor early, so receiverRegistered is true only when registration
	 * succeeded.
	 */
	public IdCardReader(Activity activity) {
		this.activity = activity;
		this.appContext = this.activity.getApplicationContext();
		try {
			fileStore = new FileStore(this.appContext);
			this.ready = true;
			this.listener = null;
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			this.activity.registerReceiver(this.aclReceiver, filter);
			this.receiverRegistered = true;
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts ConnectTask and checks clientReady every 100 ms, returning as soon as it is true or
	 * after 10 seconds. A false result can mean the blocking connect is still running.
	 */
	public boolean connect(String address) {
		long startTime = System.currentTimeMillis();
		new Thread(new ConnectTask(address)).start();
		for (;;) {
			if (this.clientReady || System.currentTimeMillis() - startTime >= 10000L)
				return this.clientReady;
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void unregister() {
		if (this.receiverRegistered) {
			this.receiverRegistered = false;
			this.activity.unregisterReceiver(this.aclReceiver);
		}
	}

	/**
	 * Closing runs on a worker thread while this thread waits up to 10 seconds for client.closed;
	 * connect must have created a client first.
	 */
	public boolean disconnect() {
		Log.w("ComShell", "In BtReaderClient disconnect...");
		long startTime;
		if (this.receiverRegistered) {
			this.receiverRegistered = false;
			this.activity.unregisterReceiver(this.aclReceiver);
		}
		new Thread(new DisconnectTask()).start();
		startTime = System.currentTimeMillis();
		for (;;) {
			if (this.client.closed || System.currentTimeMillis() - startTime >= 10000L)
				return this.client.closed;
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Succeeds only if sendCommand returns 0, returnFlag is 0 and more than 800 payload bytes
	 * remain. Example: a 1313-byte reply gives recvBuffLen 1296 once the 17 framing bytes are
	 * removed. The first 6 of those bytes are then skipped, and the remaining 1290 are checked
	 * against their trailing XOR byte.
	 */
	public int readCard() {
		int ret = 0;
		byte[] cmdData = new byte[1024];
		byte[] frame = new byte[4196];
		byte[] text = new byte[256];
		byte[] photo = new byte[1024];
		int nRet = sendCommand((byte) 0, (byte) 10, (byte) 4, 0, cmdData, 6000, 1313);
		Log.w("ComShell", "id2ReadCard sendCmdChinaUnicom nRet is:" + nRet);
		if (nRet == 0 && Integer.parseInt(String.valueOf(result.get("returnFlag"))) == 0) {
			int len = Integer.parseInt(String.valueOf(result.get("recvBuffLen")));
			Log.w("ComShell", "recvBuffLen is:" + len);
			if (len > 800) {
				Log.w("ComShell", "id2ReadCard 00");
				byte[] data = extractData(result);
				System.arraycopy(data, 6, frame, 0, len - 6);
				len -= 6;
				if (!checkData(frame, len)) {
					Log.w("ComShell", "checkId2Data error");
					return -1;
				}
				// Text starts at payload offset 15 and the photo at 271, right after the 256 text
				// bytes. They are saved as wz.txt and zp.wlt, which loadKey and decodePhoto later
				// read.
				System.arraycopy(data, 15, text, 0, 256);
				System.arraycopy(data, 15, textData, 0, 256);
				System.arraycopy(data, 271, photo, 0, 1024);
				try {
					fileStore.writeFile("wz.txt", text, 0, 256, false);
					fileStore.writeFile("zp.wlt", photo, 0, 1024, false);
				} catch (IOException e1) {
					e1.printStackTrace();
					return -1;
				}
				Log.w("ComShell", "id2ReadCard 99");
				return ret;
			}
		}
		return -1;
	}

	/**
	 * XORs every byte except the last and compares the result with the last byte. Example: {0x01,
	 * 0x02, 0x03} gives 0x01 ^ 0x02 = 0x03, which matches.
	 */
	private boolean checkData(byte[] data, int length) {
		boolean valid = false;
		byte checksum = 0;
		for (int i = 0;; i++) {
			if (i >= length - 1) {
				byte expectedChecksum = data[(length - 1)];
				byte match = 0;
				if (expectedChecksum == checksum)
					match = 1;
				if (match != 0) {
					Log.w("ComShell", "checkId2Data true");
					valid = true;
				} else {
					Log.w("ComShell", "checkId2Data false");
				}
				return valid;
			}
			checksum = (byte) (data[i] ^ checksum);
		}
	}

	/**
	 * Request layout: the preamble from ByteUtils.fill, a 4 at index 8, then the little-endian
	 * length 5 + dataLength. Next come the three command bytes, the data, the little-endian Crc16
	 * value over bytes 9 to 13 + dataLength, and a closing 6. With no data the frame is 17 bytes
	 * and the length field is 5. Returns -2 when nothing came back, -1 when the reply length
	 * differs from expectedLength or is under 18, and 0 once the result map is filled.
	 */
	public int sendCommand(byte paramByte1,
	byte paramByte2,
	byte paramByte3,
	int dataLength,
	byte[] data,
	int paramInt2,
	int expectedLength) {
		byte[] request = new byte[256];
		byte[] crcBuffer = new byte[256];
		byte[] responseFrame = new byte[4196];
		byte[] arrayOfByte4 = new byte[maxBufferSize];
		ByteUtils.fill(request, 85, 8);
		request[8] = 4;
		int lengthField = 5 + dataLength;
		request[9] = (byte) (lengthField % 256);
		request[10] = (byte) (lengthField / 256);
		request[11] = paramByte1;
		request[12] = paramByte2;
		request[13] = paramByte3;
		if (dataLength > 0)
			ByteUtils.copy(request, 14, data, 0, dataLength);
		ByteUtils.copy(crcBuffer, 0, request, 9, 5 + dataLength);
		short crc = Crc16.crc16(crcBuffer, dataLength + 5);
		request[(dataLength + 14)] = (byte) (crc & 0xFF);
		request[(1 + (dataLength + 14))] = (byte) (0xFF & crc >> 8);
		request[(2 + (dataLength + 14))] = 6;
		int frameLength = dataLength + 14 + 3;
		this.client.send(request, frameLength);
		this.response.clear();
		if (expectedLength > 0) {
			this.response = this.client.receive(expectedLength, 5000);
			if (this.response.size() == 0)
				return -2;
			byte[] receivedData = extractData(this.response);
			frameLength = getDataLength(this.response);
			Log.w("ComShell", "In sendCmdChinaUnicom rLen is:" + frameLength);
			if (frameLength == expectedLength)
				System.arraycopy(receivedData, 0, responseFrame, 0, expectedLength);
			else
				return -1;
		}
		if (frameLength >= 18) {
			int returnFlag = checkResponse(responseFrame, frameLength);
			Log.w("ComShell", "tmpRecvBuff len is:" + frameLength);
			Log.w("ComShell", "tmpRecvBuff is:" + ByteUtils.toHexString(responseFrame, frameLength));
			// The payload drops the 14 header bytes and 3 trailing bytes, so recvBuffLen is
			// frameLength - 17; it is then shifted to the start of responseFrame in place.
			result.put("returnFlag", Integer.valueOf(returnFlag));
			result.put("recvBuffLen", Integer.valueOf(frameLength - 17));
			System.arraycopy(responseFrame, 14, responseFrame, 0, frameLength - 17);
			result.put("recvData", responseFrame);
			return 0;
		}
		return -1;
	}

	/**
	 * Returns -2 unless the total length is 12 more than the little-endian length field, e.g.
	 * field 1301 for a 1313-byte frame. Returns -3 unless the bytes at length - 3 and length - 2
	 * equal the low and high bytes of the Crc16 value over length - 12 bytes starting at index 9.
	 */
	private static int checkResponse(byte[] frame, int length) {
		byte[] crcBuffer = new byte[4196];
		if ((frame[0] != 85) && (frame[8] != 4) && (frame[(length - 1)] != 6))
			return -1;
		if (length != 12 + (256 * (frame[10] & 0xFF) + (frame[9] & 0xFF)))
			return -2;
		System.arraycopy(frame, 9, crcBuffer, 0, length - 12);
		short crc = Crc16.crc16(crcBuffer, length - 12);
		if (((frame[(length - 2)] & 0xFF) != (0xFF & crc >> 8)) || ((frame[(length - 3)] & 0xFF) != (crc & 0xFF)))
			return -3;
		return 0;
	}

	/**
	 * Makes a single attempt: the loop returns after one BtSocketClient has been built and its
	 * connected flag copied into clientReady for connect to read.
	 */
	private class ConnectTask implements Runnable {
		String address;

		public ConnectTask(String address) {
			this.address = address;
		}

		public void run() {
			int attempts = 0;
			while (!IdCardReader.this.clientReady) {
				if (attempts >= 1)
					return;
				attempts++;
				IdCardReader.this.client = new BtSocketClient(this.address);
				IdCardReader.this.clientReady = IdCardReader.this.client.connected;
			}
		}
	}

	/**
	 * Waits 40 ms before closing the shared client; with no client it does nothing.
	 */
	private class DisconnectTask implements Runnable {
		public DisconnectTask() {
		}

		public void run() {
			if (IdCardReader.this.client != null) {
				try {
					Thread.sleep(40L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				IdCardReader.this.client.close();
			}
		}
	}

	/**
	 * Gives two lowercase hex digits, high nibble first, e.g. byte 0x3F gives "3f"; bytesToHex
	 * uppercases the joined result.
	 */
	static String byteToHex(byte value) {
		return new String(new char[] { Character.forDigit(0xF & value >> 4, 16), Character.forDigit(value & 0xF, 16) });
	}

	public static String bytesToHex(byte[] bytes, int length) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0;; i++) {
			if (i >= length)
				return hex.toString().toUpperCase();
			hex.append(byteToHex(bytes[i]));
		}
	}

	/**
	 * Keeps only the low 32 bits, least significant first: 0x12345678 gives {0x78, 0x56, 0x34,
	 * 0x12}.
	 */
	private static byte[] longToBytes(long value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (int) (0xFF & value);
		bytes[1] = (byte) (int) ((0xFF00 & value) >> 8);
		bytes[2] = (byte) (int) ((0xFF0000 & value) >> 16);
		bytes[3] = (byte) (int) ((-16777216L & value) >> 24);
		return bytes;
	}

	public static byte[] toIdBytes(long low, long high) {
		byte[] joined = new byte[8];
		byte[] lowBytes = longToBytes(low);
		byte[] highBytes = longToBytes(high);
		System.arraycopy(lowBytes, 0, joined, 0, 4);
		System.arraycopy(highBytes, 0, joined, 4, 4);
		return joined;
	}

	// Scrambles the given bytes with the current date and time and returns them as hex
	public static String mixWithTime(byte[] bytes) {
		// Date and time are packed as decimal numbers in yyyymmdd and hhmmss form, stored
		// little-endian in timeBytes 0-3 and 4-6, with byte 7 left 0. Byte 3 gets the seconds
		// added. Bytes 0-2 and 4-7 are each XORed with a time byte chosen through row second % 7,
		// e.g. row 2 at second 9; byte 3 is not XORed. The input is changed in place and needs at
		// least 8 bytes.
		byte[] timeBytes = new byte[8];
		Time now = new Time();
		now.setToNow();
		int year = now.year;
		int month = 1 + now.month;
		int day = now.monthDay;
		int hour = now.hour;
		int minute = now.minute;
		int second = now.second;
		int dateValue = (year * 100 + month) * 100 + day;
		int timeValue = (hour * 100 + minute) * 100 + second;
		timeBytes[0] = (byte) (dateValue & 0xFF);
		timeBytes[1] = (byte) (0xFF & dateValue >> 8);
		timeBytes[2] = (byte) (0xFF & dateValue >> 16);
		timeBytes[3] = (byte) (0xFF & dateValue >> 24);
		timeBytes[4] = (byte) (timeValue & 0xFF);
		timeBytes[5] = (byte) (0xFF & timeValue >> 8);
		timeBytes[6] = (byte) (0xFF & timeValue >> 16);
		timeBytes[7] = 0;
		bytes[3] = (byte) (bytes[3] + second);
		int tableIndex = second % 7;
		for (int i5 = 0;; i5++) {
			if (i5 >= 7)
				return bytesToHex(bytes, 8);
			if (i5 < 3)
				bytes[i5] = (byte) (bytes[i5] ^ timeBytes[permutationTables[tableIndex][i5]]);
			else
				bytes[(i5 + 1)] = (byte) (bytes[(i5 + 1)] ^ timeBytes[permutationTables[tableIndex][i5]]);
		}
	}

	/**
	 * Passes Wlt.GetBmp the zp.wlt path under dir, the Termb.Lic path under licDir and authKey,
	 * which loadKey sets. Both directories must end with a separator because the paths are built
	 * by plain concatenation.
	 */
	public int decodePhoto(String dir, String licDir) {
		Wlt wlt = new Wlt();
		String key = "";
		String filename = dir + "zp.wlt";
		String sq = licDir + "Termb.Lic";
		key = getKey();
		Log.w("GetPic", "filename is:" + filename);
		Log.w("GetPic", "sq is:" + sq);
		Log.w("GetPic", "TmpStr is:" + key);
		return wlt.GetBmp(filename, key, sq);
	}

	private String getKey() {
		return authKey;
	}

	/**
	 * When wz.txt exists in the app files directory and reads back more than 0 bytes, it is
	 * deleted, and authKey is rebuilt from idLow and idHigh mixed with the current time. The
	 * 256-byte buffer is then returned. Otherwise, or on an IOException, the result is null.
	 */
	public byte[] loadKey() {
		byte[] buf = null;
		FileStore fs = new FileStore(this.appContext);
		byte[] readBuf = new byte[256];
		String path = this.appContext.getFilesDir().getAbsolutePath() + "/";
		File file = new File(path + "wz.txt");
		if (file.exists() == false) {
			Log.w("ComShell", "wz.txt is null");
			return buf;
		}
		try {
			int len = fs.readFile("wz.txt", readBuf);
			if (len > 0) {
				fs.deleteFile("wz.txt");
				if (keyBytes != null) {
					new String(keyBytes);
					authKey = mixWithTime(toIdBytes(idLow, idHigh));
				}
				buf = readBuf;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf;
	}

	/**
	 * Text block layout, two bytes per UTF-16LE character: name 0-29, gender 30-31, nation 32-35,
	 * birth date 36-51, address 52-121, number 122-157, authority 158-187, start date 188-203, end
	 * date 204-219.
	 */
	public String parseName(byte[] data) throws UnsupportedEncodingException {
		byte[] bb = new byte[30];
		ByteUtils.copy(bb, 0, data, 0, 30);
		return new String(bb, "UTF-16LE");
	}

	/**
	 * Parses the single gender character as an integer and returns 1 only when it is 1, else 0; a
	 * non-digit makes Integer.valueOf throw NumberFormatException.
	 */
	public int parseGender(byte[] data) {
		byte[] bb = new byte[2];
		ByteUtils.copy(bb, 0, data, 30, 2);
		String mSex = "";
		try {
			mSex = new String(bb, "UTF-16LE");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		int xGender = Integer.valueOf(mSex).intValue();
		int v = xGender == 1 ? 1 : 0;
		return v;
	}

	/**
	 * Splitting into year, month and day and joining them again gives the first 8 decoded
	 * characters unchanged.
	 */
	public String parseBirthDate(byte[] data) throws UnsupportedEncodingException {
		byte[] dd = new byte[16];
		ByteUtils.copy(dd, 0, data, 36, 16);
		String mell = new String(dd, "UTF-16LE");
		String year = mell.substring(0, 4);
		String month = mell.substring(4, 6);
		String day = mell.substring(6, 8);
		String result = String.format("%s%s%s", year, month, day);
		return result;
	}

	public String parseAddress(byte[] data) throws UnsupportedEncodingException {
		byte[] dizhi_bt = new byte[70];
		ByteUtils.copy(dizhi_bt, 0, data, 52, 70);
		String mAddress = new String(dizhi_bt, "UTF-16LE");
		return mAddress;
	}

	public String parseCardNo(byte[] data) throws UnsupportedEncodingException {
		byte[] no_bt = new byte[36];
		ByteUtils.copy(no_bt, 0, data, 122, 36);
		return new String(no_bt, "UTF-16LE");
	}

	public String parseIssuingAuthority(byte[] data) throws UnsupportedEncodingException {
		byte[] zf_bt = new byte[30];
		ByteUtils.copy(zf_bt, 0, data, 158, 30);
		String mGrantDept = new String(zf_bt, "UTF-16LE");
		return mGrantDept;
	}

	public String parseNation(byte[] data) throws UnsupportedEncodingException {
		byte[] mz_bt = new byte[4];
		ByteUtils.copy(mz_bt, 0, data, 32, 4);
		String mNation = new String(mz_bt, "UTF-16LE");
		return mNation;
	}

	public String parseStartDate(byte[] data) throws UnsupportedEncodingException {
		byte[] dd = new byte[16];
		ByteUtils.copy(dd, 0, data, 0xbc, 0x10);
		String mell = new String(dd, "UTF-16LE");
		String year = mell.substring(0, 4);
		String month = mell.substring(4, 6);
		String day = mell.substring(6, 8);
		String result = String.format("%s%s%s", year, month, day);
		return result;
	}

	public String parseEndDate(byte[] data) throws UnsupportedEncodingException {
		byte[] dd = new byte[16];
		ByteUtils.copy(dd, 0, data, 0xcc, 0x10);
		String mell = new String(dd, "UTF-16LE");
		String year = mell.substring(0, 4);
		String month = "";
		String day = "";
		String mEnd = "";
		if (mell.length() >= 5) {
			month = mell.substring(4, 6);
			day = mell.substring(6, 8);
			mEnd = String.format("%s%s%s", year, month, day);
		} else {
			mEnd = year;
		}
		Log.w("777", "mEnd is:" + mEnd);
		return mEnd;
	}

	/**
	 * Copies recvBuffLen bytes of recvData into a new array of that size; a copy failure is only
	 * logged, and the array is returned anyway.
	 */
	private byte[] extractData(HashMap<String, Object> map) {
		byte[] data = new byte[this.getDataLength(map)];
		try {
			ByteUtils.copy(data, 0, (byte[]) map.get("recvData"), 0, getDataLength(map));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	private int getDataLength(HashMap<String, Object> map) {
		return Integer.parseInt(String.valueOf(map.get("recvBuffLen")));
	}

	public abstract interface StateListener {
		public abstract void onAclEvent(int eventCode, int paramInt2, Activity activity);
	}
}
