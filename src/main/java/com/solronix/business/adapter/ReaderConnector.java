/*
 * Connects to one of four identity-card reader kinds and reads a card, reporting progress only
 * through EventBus: connection state as ByteHolder codes and read results as IdCardEvent. The
 * constructor prepares the kind-specific object. startConnect runs a ConnectThread and startRead a
 * WorkThread, and both threads dispatch on readerType to the matching connect or read method. For
 * the serial socket kind, a read needs the streams set by an earlier connectSocket. Parsed card
 * fields live in shared fields that each successful read overwrites before posting them.
 */
package com.solronix.business.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Handler;

import cn.com.senter.mediator.BluetoothReader;
import cn.com.senter.model.IdentityCardZ;

import com.google.gson.Gson;
import com.dallavex.IdCardReader;
import com.ivsign.android.IDCReader.IDCReaderSDK;
import com.otg.idcard.OTGReadCardAPI;
import com.solronix.business.domain.event.ByteHolder;
import com.solronix.business.domain.event.IdCardEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 阅读器类型: 1 身份证SDK, 2 串口蓝牙, 3 OTG, 4 森塔;
 * 连接事件: 0 连接中, 1 连接成功, 2 连接失败; 读卡事件: 1 成功, 2 失败
 */
public class ReaderConnector {
    /**
     * Set only for reader type 2 and used to open the RFCOMM socket.
     */
    private UUID sppUuid;
	private BluetoothSocket socket; // 用于蓝牙连接的Socket
	private InputStream inputStream; // 读取连接后获取的InputStream
	private OutputStream outputStream; // 获取连接后的OutputStream
	/**
	 * Set and cleared inside ConnectThread.run; startConnect does not start another thread while
	 * it is true, and working plays the same role for WorkThread and startRead.
	 */
	private boolean connecting = false; // 标志是否正在连接中
	private boolean working = false; // 标志是否正在读取中
	/**
	 * readSerialCard sends the three frames in the order poll, read, photo, checking the reply's
	 * status byte at index 9 after each.
	 */
	private byte[] identityPollCommand = {(byte) 0xaa,(byte) 0xaa,(byte) 0xaa,(byte) 0x96,(byte) 0x69,(byte) 0x00,(byte) 0x03,
			 (byte) 0x20,(byte) 0x01,(byte) 0x22}; // 寻卡指令
	private byte[] identityReadCommand = {(byte) 0xaa,(byte) 0xaa,(byte) 0xaa,(byte) 0x96,(byte) 0x69,(byte) 0x00,(byte) 0x03,
			 (byte) 0x20,(byte) 0x02,(byte) 0x21}; // 读卡指令
	private byte[] identityPhotoCommand = {(byte) 0xaa,(byte) 0xaa,(byte) 0xaa,(byte) 0x96,(byte) 0x69,(byte) 0x00,(byte) 0x03,
			 (byte) 0x30,(byte) 0x01,(byte) 0x32}; // 读照片指令
	private byte readerType; // 标识阅读器类型
	private IdCardReader identitySdk; //身份证阅读器sdk
	private BluetoothAdapter adapter; // 蓝牙适配器
	private BluetoothDevice device; // 连接设备

	/**
	 * Values from the latest successful read; each read method overwrites them before posting an
	 * IdCardEvent.
	 */
	private String name = "";
	private String birth = "";
	private String address = "";
	private String cardNo = "";
	private String authority = "";
	private String validPeriod = "";
	private String sex = "";
	private String photoPath = ""; // 身份证照片路径
	/**
	 * Holds the connect thread for every reader type, not only type 1.
	 */
	private ConnectThread identitySdkThread; //身份证Sdk连接线程
	private WorkThread workThread; //阅读线程
	private OTGReadCardAPI otgReader;
	private BluetoothReader senterReader;

	/**
	 * Prepares only the object for mReaderType; for any other value nothing is created, and both
	 * threads then post no events.
	 */
	public ReaderConnector(Activity activity, BluetoothAdapter mAdapter,
			BluetoothDevice mDevice, byte mReaderType) {
		adapter = mAdapter;
		device = mDevice;
		readerType = mReaderType;

		switch (mReaderType) {
		case 1:
			identitySdk = new IdCardReader(activity);
			identitySdk.setListener(new IdCardReader.StateListener() {

				@Override
				public void onAclEvent(int state, int reason, Activity activity) {
					// Only ACL state 8 is forwarded, as connection-failure code 2; other states
					// are ignored.
					if (state == 8) {
						EventBus.getDefault().post(new ByteHolder((byte) 2));
					}
				}
			});
			break;
		case 2:
			 sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			try {
				// If creation throws, socket stays null and connectSocket later reports failure.
				socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			ArrayList<String> ports = new ArrayList<>();
			// The OTG reader is given a one-entry list holding ServerEndpoints.apiHost.
			ports.add(com.solronix.business.config.ServerEndpoints.apiHost);
			otgReader = new OTGReadCardAPI(activity.getApplicationContext(), ports);
			break;
			case 4:
				// new Handler() binds to the calling thread's Looper, so this constructor must run
				// on a thread that has one, such as the UI thread.
				senterReader=new BluetoothReader(new Handler(),activity);
				senterReader.setServerAddress("senter-online.cn");
				senterReader.setServerPort(10002);
			break;
		}
	}

	/** 连接线程
	 * @ClassName: ConnectThread
	 */
	private class ConnectThread extends Thread {
		@Override
		public void run() {
			connecting = true;

			switch (readerType) {
			case 1:
				connectIdentitySdk();
				break;
			case 2:
				connectSocket();
				break;
			case 3:
				notifyConnected();
				break;
			case 4:
				connectSenterReader();
				break;
			}

			connecting = false;
		}
	}

	private class WorkThread extends Thread{
		@Override
		public void run() {
			working = true;

			switch (readerType){
			case 1:
				readIdentitySdkCard();
				break;
			case 2:
				readSerialCard();
				break;
			case 3:
				readOtgCard();
				break;
				case 4:
					readSenterCard();
					break;
			}

			working = false;
		}

	}

	/**
	 * The guard reads connecting, which the new thread sets once it runs, so no new connect starts
	 * while an earlier one is still in progress.
	 */
	public void startConnect() {
		if (!connecting) {
			identitySdkThread = new ConnectThread();
			identitySdkThread.start();
		}
	}

	public void startRead() {
		if (!working){
			workThread = new WorkThread();
			workThread.start();
		}
	}

	/**
	 * Types 3 and 4 have nothing to release here; the OTG reader is released at the end of a
	 * successful read. For type 2 the streams and socket are closed only when both streams exist,
	 * which is after a successful connectSocket.
	 */
	public void close() {
		switch (readerType){
			case 1:
				if (identitySdk != null) {
					identitySdk.disconnect();
					identitySdk.unregister();
				}
				break;
			case 2:
				try {
					if (inputStream != null && outputStream != null) {
						inputStream.close();
						outputStream.close();
						socket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
		}
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * 与身份证阅读器建立连接
	 */
	private void connectIdentitySdk() {
		// 与身份证阅读器建立连接
		EventBus.getDefault().post(new ByteHolder((byte) 0));

		// Every path posts 0 first and then exactly one of 1 or 2.
		if (device == null || identitySdk == null) {
			EventBus.getDefault().post(new ByteHolder((byte) 2));
			return;
		}

		try{
			if (identitySdk.connect(device.getAddress())){
				EventBus.getDefault().post(new ByteHolder((byte) 1));
			}else{
				EventBus.getDefault().post(new ByteHolder((byte) 2));
			}
		}catch (Exception e){
			EventBus.getDefault().post(new ByteHolder((byte) 2));
		}
	}

	/**
	 * 读取身份证
	 */
	private void readIdentitySdkCard() {
		if (identitySdk != null) {
			try{
				// readCard returning 0 means success; every field is then parsed from the single
				// buffer returned by loadKey.
				if (identitySdk.readCard() == 0){
					byte[] keyData = identitySdk.loadKey();
					name = identitySdk.parseName(keyData).trim();
					birth = identitySdk.parseBirthDate(keyData).trim();
					address = identitySdk.parseAddress(keyData).trim();
					cardNo = identitySdk.parseCardNo(keyData).trim();
					authority = identitySdk.parseIssuingAuthority(keyData).trim();
					validPeriod = identitySdk.parseStartDate(keyData) + " - " + identitySdk.parseEndDate(keyData);
					// Gender code 0 maps to 女 and any other value to 男.
					sex = identitySdk.parseGender(keyData) == 0 ? "女" : "男";
					photoPath = "";

					// photoPath stays empty unless decodePhoto returns a positive value, so a card
					// without a decodable photo still succeeds with an empty path.
					if (identitySdk.decodePhoto("/data/data/com.solronix.business/files/", com.solronix.business.im.media.FileHelper.getFilesDir()) > 0){
						photoPath = "/data/data/com.solronix.business/files/zp.bmp";
					}

					EventBus.getDefault().post(new IdCardEvent(
							(byte) 1,
							name,
							birth,
							address,
							cardNo,
							authority,
							validPeriod,
							sex,
							photoPath
					));
				}else{
					EventBus.getDefault().post(new IdCardEvent((byte) 2));
				}
			}catch (Exception e){
				e.printStackTrace();
				EventBus.getDefault().post(new IdCardEvent((byte) 2));
			}
		}else{
			EventBus.getDefault().post(new IdCardEvent((byte) 2));
		}
	}

	/**
	 * 建立连接
	 */
	private void connectSocket() {
		// Success is judged afterwards by both streams being non-null, not by the catch alone.
		EventBus.getDefault().post(new ByteHolder((byte) 0));
		if (socket != null) {
			try {
				socket.connect();
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				EventBus.getDefault().post(new ByteHolder((byte) 2));
			}

			if (inputStream != null && outputStream != null) {
				EventBus.getDefault().post(new ByteHolder((byte) 1));
			} else {
				EventBus.getDefault().post(new ByteHolder((byte) 2));
			}
		} else {
			EventBus.getDefault().post(new ByteHolder((byte) 2));
		}
	}

	/**
	 * 读取串口阅读卡
	 */
	private void readSerialCard(){
		try{
			// Each command is followed by a fixed sleep before a single read, not by a wait for a
			// known length. After the poll, the reply's status byte at index 9 must be 0x9f.
			outputStream.write(identityPollCommand);
			Thread.sleep(200);
			byte[] requestRet = new byte[1500];
			inputStream.read(requestRet);
			if (requestRet[9] != (byte)0x9f){
				EventBus.getDefault().post(new IdCardEvent((byte) 2));
				return;
			}

			outputStream.write(identityReadCommand);
			Thread.sleep(200);
			int n = inputStream.read(requestRet);
			// After the read command the status byte must be 0x90. n, the length of this reply,
			// seeds count in case no photo data arrives.
			if (requestRet[9] != (byte) 0x90){
				EventBus.getDefault().post(new IdCardEvent((byte) 2));
				return;
			}

			// The photo reply may arrive in one or two chunks. After a 1000 ms wait, plus 500 ms
			// more if nothing is available, a first chunk under 1294 bytes is stored and one more
			// chunk is awaited the same way. Chunks are copied from offset 0, overwriting the
			// earlier replies in requestRet.
			outputStream.write(identityPhotoCommand);
			Thread.sleep(1000);
			int off = 0;
			byte[] temp = new byte[1500];
			int count = n;
			if (inputStream.available() > 0) {
				count = inputStream.read(temp);
			} else {
				Thread.sleep(500);
				if (inputStream.available() > 0) {
					count = inputStream.read(temp);
				}
			}

			if (count < 1294) {
				for (int i = 0; i < count; i++) {
					requestRet[off + i] = temp[i];
				}
				off = off + count;
				Thread.sleep(1000);
				if (inputStream.available() > 0) {
					count = inputStream.read(temp);
				} else {
					Thread.sleep(500);
					if (inputStream.available() > 0) {
						count = inputStream.read(temp);
					}
				}
				for (int i = 0; i < count; i++) {
					requestRet[off + i] = temp[i];
				}
				off = off + count;
			} else {
				for (int i = 0; i < count; i++) {
					requestRet[off + i] = temp[i];
				}
				off = off + count;
			}

			// Example: chunks of 800 and 495 bytes give off 1295 and pass. Any other total, or a
			// status byte other than 0x90, fails the read.
			if (off != 1295 || (requestRet[9] != (byte) 0x90)) {
				EventBus.getDefault().post(new IdCardEvent((byte) 2));
				return;
			}

			// Bytes 14 to 269 hold the text block, decoded as UTF-16LE into 128 characters; the
			// substrings below are character offsets into it.
			byte[] data=new byte[256];
			for(int i=0;i<256;i++){
				data[i] = requestRet[14+i];
			}
			String str = new String(data, "UTF-16LE");
			byte[] bytes = str.getBytes("UTF-8");
			String UTF8Str = new String(bytes);

			// Fixed widths in characters: name 15 from 0, gender 1 at 15, birth 8 from 18, address
			// 35 from 26, card number 18 from 61, authority 15 from 79, then two 8-character dates
			// from 94 and 102.
			name = UTF8Str.substring(0, 15).trim();
			birth = UTF8Str.substring(18, 26).trim();
			address = UTF8Str.substring(26, 61).trim();
			cardNo = UTF8Str.substring(61, 79).trim();
			authority = UTF8Str.substring(79, 94).trim();
			validPeriod = UTF8Str.substring(94, 102) + " - " + UTF8Str.substring(102, 110);
			// Only "0" gives 女; any other character gives 男.
			if (UTF8Str.substring(15, 16).equals("0")){
				sex = "女";
			}else{
				sex = "男";
			}

			photoPath = "";
			try{
				// Photo decoding has its own catch, so a failure here leaves photoPath empty but
				// still posts the text fields as a success.
				int ret = IDCReaderSDK.Init();
				if (ret == 0){
					byte[] buffer = new byte [1024];
					byte[] bs = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

					// The 1024 bytes after the text block, starting at index 270, are the photo
					// data passed to unpack; photoPath is set only when unpack returns 1.
					for(int i = 0; i < 1024; i++){
						buffer[i] = requestRet[14 + 256 + i];
					}

					ret = IDCReaderSDK.unpack(buffer, bs);
					if (ret == 1){
						photoPath = Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp";
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			EventBus.getDefault().post(new IdCardEvent(
					(byte) 1,
					name,
					birth,
					address,
					cardNo,
					authority,
					validPeriod,
					sex,
					photoPath
			));

		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new IdCardEvent((byte) 2));
		}
	}

	/**
	 * 持续连接状态
	 */
	private void notifyConnected(){
		// Type 3 has no connect step of its own; success is posted at once and readOtgCard does
		// all device work.
		EventBus.getDefault().post(new ByteHolder((byte) 1));
	}

	/**
	 * 读取OTG身份证阅读器
	 */
	private void readOtgCard(){
		otgReader.setmac(device.getAddress());
		otgReader.setpathflag(2);
		// Success is the return value 0x5A; on any other value the reader is not released and
		// failure is posted.
		if (otgReader.BtReadCard(adapter) == 0x5A){
			name = otgReader.Name().trim();
			birth = otgReader.Born().trim();
			address = otgReader.Address().trim();
			cardNo = otgReader.CardNo().trim();
			authority = otgReader.Police().trim();
			// Activity() is split after its eighth character into the start and end of the
			// validity period.
			validPeriod = otgReader.Activity().substring(0, 8) + " - " + otgReader.Activity().substring(8);
			sex = otgReader.SexL();
			photoPath = "";

			try{
				int ret = IDCReaderSDK.Init();

				if (ret == 0){
					byte[] ucCHMsg = otgReader.GetImage();
					byte[] bs = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
					ret = IDCReaderSDK.unpack(ucCHMsg, bs);

					if (ret == 1){
						photoPath = Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp";
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			// Released only on the success path, after the photo attempt.
			otgReader.release();

			EventBus.getDefault().post(new IdCardEvent(
					(byte) 1,
					name,
					birth,
					address,
					cardNo,
					authority,
					validPeriod,
					sex,
					photoPath
			));
		}else{
			EventBus.getDefault().post(new IdCardEvent((byte) 2));
		}
	}

	/**
	 * 连接森塔阅读器
	 */
	private void connectSenterReader() {
		// Only checks that a device and a reader object exist. The device is first contacted when
		// readSenterCard registers it, so a success here does not ensure a later read works.
		EventBus.getDefault().post(new ByteHolder((byte) 0));

		if (device == null || senterReader == null) {
			EventBus.getDefault().post(new ByteHolder((byte) 2));
			return;
		}

		EventBus.getDefault().post(new ByteHolder((byte) 1));

	}

	/**
	 * 读森塔身份证阅读器
	 */
	private void readSenterCard(){
		// A registration failure posts connection-failure code 2 but does not return, so
		// readCard_Sync still runs and a read event follows.
		if(!senterReader.registerBlueCard(device.getAddress())){
			EventBus.getDefault().post(new ByteHolder((byte) 2));
		}

		String cardReadResult = senterReader.readCard_Sync();
		// A result of two characters or fewer counts as no card; longer results are parsed as JSON
		// into IdentityCardZ.
		if (cardReadResult.length() <= 2) {
			EventBus.getDefault().post(new IdCardEvent((byte) 2));
		}else{
			Gson gson = new Gson();
			IdentityCardZ idcard = new IdentityCardZ();

			try{
				idcard = gson.fromJson(cardReadResult, IdentityCardZ.class);
				// Spaces are stripped from name and address. A null name or address throws here
				// and is reported as a read failure.
				name = idcard.name.replaceAll(" ", "");
				birth = idcard.birth;
				address = idcard.address.replaceAll(" ", "");
				cardNo = idcard.cardNo;
				authority = idcard.authority;
				validPeriod = idcard.period;
				sex = idcard.sex;
				photoPath = savePhoto(idcard.avatar);

				EventBus.getDefault().post(new IdCardEvent(
						(byte) 1,
						name,
						birth,
						address,
						cardNo,
						authority,
						validPeriod,
						sex,
						photoPath
				));
			}catch (Exception e){
				EventBus.getDefault().post(new IdCardEvent((byte) 2));
			}
		}
	}

	/**
	 * 取出身份证头像并存储, 失败时返回空字符串
	 */
	private String savePhoto(byte[] avatarBytes){
		// Writes the avatar bytes over a fixed file on external storage and returns its path. It
		// returns an empty string if anything throws, such as a missing wltlib directory or null
		// bytes.
		String photoPath = "";
		try {
			File photoFile = new File(Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp");
			FileOutputStream fos = new FileOutputStream(photoFile);
			fos.write(avatarBytes);
			fos.flush();
			fos.close();
			photoPath=Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp";
		}catch (Exception e){
			e.printStackTrace();
		}

		return photoPath;
	}
}
