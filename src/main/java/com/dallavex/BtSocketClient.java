/*
 * Opens one RFCOMM Bluetooth socket to a remote device by address and moves raw bytes over it. The
 * socket and both streams are static, so every instance shares one link. The constructor connects
 * at once and sets connected. send and receive call reconnect first whenever the socket is null,
 * so a link dropped by close or by a read error is rebuilt on the next call. receive returns what
 * it read in a map under the keys recvBuffLen and recvData.
 */
package com.dallavex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.UUID;

public class BtSocketClient {
	public static boolean headerPending = false;
	private static BluetoothDevice remoteDevice = null;
	public static BluetoothSocket socket = null;
	private static OutputStream outStream = null;
	private static InputStream inStream = null;
	private static BufferedReader reader = null;
	private static PrintWriter writer = null;
	private static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Volatile so that a thread polling it sees the write that close makes on another thread.
	 */
	public volatile boolean closed = false;
	public boolean connected = false;
	BluetoothAdapter adapter = null;

	@SuppressLint("NewApi")
	public BtSocketClient(String address) {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		// Goes ahead only when an adapter exists and its state equals 12; otherwise connected
		// stays false and no socket is created.
		if ((this.adapter != null) && (this.adapter.getState() == 12)) {
			remoteDevice = this.adapter.getRemoteDevice(address);
			int sdkVersion = Build.VERSION.SDK_INT;
			if (remoteDevice != null) {
				try {
					this.adapter.cancelDiscovery();
					this.adapter = null;
					Log.w("BT", "In Communication 11");
					// Below SDK level 9 a secure RFCOMM socket is created, otherwise an insecure
					// one, both for the same service UUID.
					if (sdkVersion < 9)
						socket = remoteDevice.createRfcommSocketToServiceRecord(sppUuid);
					else
						socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
					socket.connect();
					Log.w("BT", "In Communication 22");
					inStream = socket.getInputStream();
					outStream = socket.getOutputStream();
					this.connected = true;
				} catch (Exception ex) {
					Log.w("BT", "In Communication 33");
					this.connected = false;
					close();
					ex.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	public void reconnect() {
		try {
			if (socket == null) {
				int sdkVersion = Build.VERSION.SDK_INT;
				if (sdkVersion < 9)
					socket = remoteDevice.createRfcommSocketToServiceRecord(sppUuid);
				else
					socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
			}
			socket.connect();
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
		} catch (Exception e) {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException closeException) {
				closeException.printStackTrace();
			}
			socket = null;
		}
	}

	/**
	 * Closes input, output, then socket, nulling each. closed turns true only if all three steps
	 * finish; an exception partway leaves the later fields set and closed false.
	 */
	public void close() {
		try {
			Log.w("BT", "In communication destroy ");
			if (inStream != null) {
				inStream.close();
				inStream = null;
			}
			if (outStream != null) {
				outStream.close();
				outStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
			this.closed = true;
		} catch (IOException e) {
			this.closed = false;
			Log.w("BT", "In communication destroy IOException", e);
		} catch (Exception ex) {
			this.closed = false;
			Log.w("BT", "In communication destroy Exception", ex);
		}
	}

	/**
	 * Polls instead of blocking. Every 10 ms it reads whatever available() reports, up to the
	 * bytes still missing, until expectedLength bytes have arrived or timeoutMillis has passed.
	 * Example: with expectedLength 1313, chunks of 1000 and then 313 bytes end the loop. The map
	 * stays empty unless more than 600 bytes were read, and its recvBuffLen is expectedLength, not
	 * the count read.
	 */
	public HashMap<String, Object> receive(int expectedLength, int timeoutMillis) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		if (socket == null) {
			Log.w("test", "a");
			try {
				reconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		byte[] nReadBuffer = new byte[expectedLength];
		byte[] tmpReadBuff = new byte[expectedLength];
		try {
			long startTime = System.currentTimeMillis();
			int nRead;
			int nReadBytes = 0;
			for (;;) {
				if (System.currentTimeMillis() - startTime >= timeoutMillis)
					break;
				if (inStream.available() > 0) {
					nReadBytes += (nRead = inStream.read(tmpReadBuff, 0, expectedLength - nReadBytes));
					System.arraycopy(tmpReadBuff, 0, nReadBuffer, nReadBytes - nRead, nRead);
				}
				Thread.sleep(10L);
				if (nReadBytes == expectedLength)
					break;
			}

			Log.w("ReceiveMessage ", "in.read nReadBytes is:" + nReadBytes);
			int nPos = 0;
			if (headerPending) {
				ByteUtils.log("ReceiveMessage 33");
				while (nPos < nReadBytes) {
					// A frame start is 0xAA at nPos with 0x9A four bytes later; with no match the
					// scan runs to nReadBytes.
					if ((nPos + 4 < nReadBytes) && (nReadBuffer[nPos] == (byte) 0xAA) && (nReadBuffer[nPos + 4] == (byte) 0x9A)) {
						break;
					}
					nPos++;
				}
				// When bytes come before the frame start, the data is shifted down by nPos, and
				// after a 50 ms pause up to nPos more bytes are read to refill the tail.
				if (nPos != 0) {
					Log.w("ReceiveMessage ", "nWill!=0, nPos:" + nPos + "nLen:" + expectedLength);
					Thread.sleep(50L);
					tmpReadBuff = new byte[expectedLength];
					System.arraycopy(nReadBuffer, nPos, nReadBuffer, 0, nReadBytes - nPos);
					nReadBytes -= nPos;
					nReadBytes += inStream.read(nReadBuffer, nReadBytes, nPos);
					headerPending = false;
				}
			}
			if (nReadBytes > 600) {
				response.put("recvBuffLen", Integer.valueOf(expectedLength));
				response.put("recvData", nReadBuffer);
			}
		} catch (IOException e) {
			// A read error tears down the shared socket and streams, so the next call reconnects.
			try {
				inStream.close();
				outStream.close();
				socket.close();
			} catch (IOException closeException) {
				closeException.printStackTrace();
			}
			inStream = null;
			outStream = null;
			socket = null;
			Log.w("BT", "yy Socket read data failed !", e);
		} catch (Exception e) {
			Log.w("BT", "zz Socket read data failed!", e);
		} 
		return response;
	}

	public void send(byte[] data, int length) {
		if (socket == null) {
			reconnect();
		}
		try {
			outStream.write(data, 0, length);
			outStream.flush();
		} catch (Exception e) {
			Log.w("BT", "zz SendMessage failed!", e);
		}
	}
}
