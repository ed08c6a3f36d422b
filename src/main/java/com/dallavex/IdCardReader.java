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
	public boolean clientReady = false;

	private static int maxBufferSize = 5120;
	private static byte[] scratchBuffer = new byte[1024];
	private static HashMap<String, Object> result = new HashMap<String, Object>();
	private static final byte[][] permutationTables = {
			{ 1, 2, 4, 3, 6, 5, 0, 7 }, { 4, 2, 1, 6, 5, 0, 3, 7 }, { 2, 5, 4, 6, 0, 3, 1, 7 },
			{ 5, 1, 0, 4, 2, 6, 3, 7 }, { 3, 5, 1, 0, 6, 2, 4, 7 }, { 5, 0, 2, 3, 4, 6, 1, 7 },
			{ 6, 3, 5, 2, 1, 4, 0, 7 } };

	public byte[] textData = new byte[256];
	public boolean receiverRegistered = false;
	private HashMap<String, Object> response = new HashMap<String, Object>();
	private BroadcastReceiver aclReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context paramAnonymous2Context, Intent paramAnonymous2Intent) {
			String str = paramAnonymous2Intent.getAction();
			if (listener == null)
				return;
			if (str.equals("android.bluetooth.device.action.ACL_CONNECTED"))
				listener.onAclEvent(7, 0, activity);
			else if (str.equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
				listener.onAclEvent(8, 0, activity);
		}
	};

	static {
		try {
			System.loadLibrary("Wlt");
			System.out.println("load wlt ok");
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	public IdCardReader(Activity paramActivity) {
		this.activity = paramActivity;
		this.appContext = this.activity.getApplicationContext();
		try {
			fileStore = new FileStore(this.appContext);
			this.ready = true;
			this.listener = null;
			IntentFilter localIntentFilter = new IntentFilter();
			localIntentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
			localIntentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			this.activity.registerReceiver(this.aclReceiver, localIntentFilter);
			this.receiverRegistered = true;
		} catch (SecurityException localSecurityException) {
			localSecurityException.printStackTrace();
			return;
		} catch (IllegalArgumentException localIllegalArgumentException) {
			localIllegalArgumentException.printStackTrace();
			return;
		} catch (Exception localException) {
			localException.printStackTrace();
			return;
		}
	}

	public void setListener(StateListener paramStateListener) {
		this.listener = paramStateListener;
	}

	public boolean connect(String paramString) {
		long l = System.currentTimeMillis();
		new Thread(new ConnectTask(paramString)).start();
		for (;;) {
			if (this.clientReady || System.currentTimeMillis() - l >= 10000L)
				return this.clientReady;
			try {
				Thread.sleep(100L);
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		}
	}

	public void unregister() {
		if (this.receiverRegistered) {
			this.receiverRegistered = false;
			this.activity.unregisterReceiver(this.aclReceiver);
		}
	}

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
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		}
	}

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

	private boolean checkData(byte[] paramArrayOfByte, int paramInt) {
		boolean bool = false;
		byte b = 0;
		for (int i = 0;; i++) {
			if (i >= paramInt - 1) {
				byte b2 = paramArrayOfByte[(paramInt - 1)];
				byte b1 = 0;
				if (b2 == b)
					b1 = 1;
				if (b1 != 0) {
					Log.w("ComShell", "checkId2Data true");
					bool = true;
				} else {
					Log.w("ComShell", "checkId2Data false");
				}
				return bool;
			}
			b = (byte) (paramArrayOfByte[i] ^ b);
		}
	}

	public int sendCommand(byte paramByte1,
	byte paramByte2,
	byte paramByte3,
	int paramInt1,
	byte[] paramArrayOfByte,
	int paramInt2,
	int paramInt3) {
		byte[] arrayOfByte1 = new byte[256];
		byte[] arrayOfByte2 = new byte[256];
		byte[] arrayOfByte3 = new byte[4196];
		byte[] arrayOfByte4 = new byte[maxBufferSize];
		ByteUtils.fill(arrayOfByte1, 85, 8);
		arrayOfByte1[8] = 4;
		int i = 5 + paramInt1;
		arrayOfByte1[9] = (byte) (i % 256);
		arrayOfByte1[10] = (byte) (i / 256);
		arrayOfByte1[11] = paramByte1;
		arrayOfByte1[12] = paramByte2;
		arrayOfByte1[13] = paramByte3;
		if (paramInt1 > 0)
			ByteUtils.copy(arrayOfByte1, 14, paramArrayOfByte, 0, paramInt1);
		ByteUtils.copy(arrayOfByte2, 0, arrayOfByte1, 9, 5 + paramInt1);
		short s = Crc16.crc16(arrayOfByte2, paramInt1 + 5);
		arrayOfByte1[(paramInt1 + 14)] = (byte) (s & 0xFF);
		arrayOfByte1[(1 + (paramInt1 + 14))] = (byte) (0xFF & s >> 8);
		arrayOfByte1[(2 + (paramInt1 + 14))] = 6;
		int j = paramInt1 + 14 + 3;
		this.client.send(arrayOfByte1, j);
		this.response.clear();
		if (paramInt3 > 0) {
			this.response = this.client.receive(paramInt3, 5000);
			if (this.response.size() == 0)
				return -2;
			byte[] arrayOfByte5 = extractData(this.response);
			j = getDataLength(this.response);
			Log.w("ComShell", "In sendCmdChinaUnicom rLen is:" + j);
			if (j == paramInt3)
				System.arraycopy(arrayOfByte5, 0, arrayOfByte3, 0, paramInt3);
			else
				return -1;
		}
		if (j >= 18) {
			int k = checkResponse(arrayOfByte3, j);
			Log.w("ComShell", "tmpRecvBuff len is:" + j);
			Log.w("ComShell", "tmpRecvBuff is:" + ByteUtils.toHexString(arrayOfByte3, j));
			result.put("returnFlag", Integer.valueOf(k));
			result.put("recvBuffLen", Integer.valueOf(j - 17));
			System.arraycopy(arrayOfByte3, 14, arrayOfByte3, 0, j - 17);
			result.put("recvData", arrayOfByte3);
			return 0;
		}
		return -1;
	}

	private static int checkResponse(byte[] paramArrayOfByte, int paramInt) {
		byte[] arrayOfByte = new byte[4196];
		if ((paramArrayOfByte[0] != 85) && (paramArrayOfByte[8] != 4) && (paramArrayOfByte[(paramInt - 1)] != 6))
			return -1;
		if (paramInt != 12 + (256 * (paramArrayOfByte[10] & 0xFF) + (paramArrayOfByte[9] & 0xFF)))
			return -2;
		System.arraycopy(paramArrayOfByte, 9, arrayOfByte, 0, paramInt - 12);
		short s = Crc16.crc16(arrayOfByte, paramInt - 12);
		if (((paramArrayOfByte[(paramInt - 2)] & 0xFF) != (0xFF & s >> 8)) || ((paramArrayOfByte[(paramInt - 3)] & 0xFF) != (s & 0xFF)))
			return -3;
		return 0;
	}

	private class ConnectTask implements Runnable {
		String address;

		public ConnectTask(String address) {
			this.address = address;
		}

		public void run() {
			int i = 0;
			while (!IdCardReader.this.clientReady) {
				if (i >= 1)
					return;
				i++;
				IdCardReader.this.client = new BtSocketClient(this.address);
				IdCardReader.this.clientReady = IdCardReader.this.client.connected;
			}
		}
	}

	private class DisconnectTask implements Runnable {
		public DisconnectTask() {
		}

		public void run() {
			if (IdCardReader.this.client != null) {
				try {
					Thread.sleep(40L);
				} catch (InterruptedException localInterruptedException) {
					localInterruptedException.printStackTrace();
				}
				IdCardReader.this.client.close();
			}
		}
	}

	static String byteToHex(byte paramByte) {
		return new String(new char[] { Character.forDigit(0xF & paramByte >> 4, 16), Character.forDigit(paramByte & 0xF, 16) });
	}

	public static String bytesToHex(byte[] paramArrayOfByte, int paramInt) {
		StringBuffer localStringBuffer = new StringBuffer();
		for (int i = 0;; i++) {
			if (i >= paramInt)
				return localStringBuffer.toString().toUpperCase();
			localStringBuffer.append(byteToHex(paramArrayOfByte[i]));
		}
	}

	private static byte[] longToBytes(long paramLong) {
		byte[] arrayOfByte = new byte[4];
		arrayOfByte[0] = (byte) (int) (0xFF & paramLong);
		arrayOfByte[1] = (byte) (int) ((0xFF00 & paramLong) >> 8);
		arrayOfByte[2] = (byte) (int) ((0xFF0000 & paramLong) >> 16);
		arrayOfByte[3] = (byte) (int) ((-16777216L & paramLong) >> 24);
		return arrayOfByte;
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
	public static String mixWithTime(byte[] paramArrayOfByte) {
		byte[] arrayOfByte = new byte[8];
		Time localTime = new Time();
		localTime.setToNow();
		int i = localTime.year;
		int j = 1 + localTime.month;
		int k = localTime.monthDay;
		int m = localTime.hour;
		int n = localTime.minute;
		int i1 = localTime.second;
		int i2 = (i * 100 + j) * 100 + k;
		int i3 = (m * 100 + n) * 100 + i1;
		arrayOfByte[0] = (byte) (i2 & 0xFF);
		arrayOfByte[1] = (byte) (0xFF & i2 >> 8);
		arrayOfByte[2] = (byte) (0xFF & i2 >> 16);
		arrayOfByte[3] = (byte) (0xFF & i2 >> 24);
		arrayOfByte[4] = (byte) (i3 & 0xFF);
		arrayOfByte[5] = (byte) (0xFF & i3 >> 8);
		arrayOfByte[6] = (byte) (0xFF & i3 >> 16);
		arrayOfByte[7] = 0;
		paramArrayOfByte[3] = (byte) (paramArrayOfByte[3] + i1);
		int i4 = i1 % 7;
		for (int i5 = 0;; i5++) {
			if (i5 >= 7)
				return bytesToHex(paramArrayOfByte, 8);
			if (i5 < 3)
				paramArrayOfByte[i5] = (byte) (paramArrayOfByte[i5] ^ arrayOfByte[permutationTables[i4][i5]]);
			else
				paramArrayOfByte[(i5 + 1)] = (byte) (paramArrayOfByte[(i5 + 1)] ^ arrayOfByte[permutationTables[i4][i5]]);
		}
	}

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

	public String parseName(byte[] data) throws UnsupportedEncodingException {
		byte[] bb = new byte[30];
		ByteUtils.copy(bb, 0, data, 0, 30);
		return new String(bb, "UTF-16LE");
	}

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

	private byte[] extractData(HashMap<String, Object> map) {
		byte[] paramArrayOfByte = new byte[this.getDataLength(map)];
		try {
			ByteUtils.copy(paramArrayOfByte, 0, (byte[]) map.get("recvData"), 0, getDataLength(map));
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return paramArrayOfByte;
	}

	private int getDataLength(HashMap<String, Object> map) {
		return Integer.parseInt(String.valueOf(map.get("recvBuffLen")));
	}

	public abstract interface StateListener {
		public abstract void onAclEvent(int paramInt1, int paramInt2, Activity paramActivity);
	}
}
