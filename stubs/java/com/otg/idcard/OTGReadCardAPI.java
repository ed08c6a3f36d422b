/*
 * Stand-in for the OTG/Bluetooth identity-card reader SDK (com.otg.idcard.OTGReadCardAPI), which no
 * registry serves. The real SDK reads the card through the reader at the given MAC address and has
 * it decoded by the vendor's servers (the addresses given at construction). The stand-in reaches no
 * server: BtReadCard answers 0x41 when the reader isn't a bonded device of the adapter and 0x42
 * (no decoding server answered) otherwise, never 0x5A (card read), and the fields stay empty.
 */
package com.otg.idcard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

public class OTGReadCardAPI {
	private final ArrayList<String> servers;
	private String mac = "";
	private int pathFlag;

	public OTGReadCardAPI(Context context, ArrayList<String> servers) {
		this.servers = servers;
	}

	public void setmac(String mac) {
		this.mac = mac;
	}

	/**
	 * Where the photo is put (2: the app's files).
	 */
	public void setpathflag(int flag) {
		this.pathFlag = flag;
	}

	public int BtReadCard(BluetoothAdapter adapter) {
		if (adapter == null) {
			return 0x41;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (device.getAddress().equalsIgnoreCase(mac)) {
				return 0x42;
			}
		}
		return 0x41;
	}

	public String Name() {
		return "";
	}

	public String Born() {
		return "";
	}

	public String Address() {
		return "";
	}

	public String CardNo() {
		return "";
	}

	public String Police() {
		return "";
	}

	/**
	 * The validity period, "yyyyMMdd-yyyyMMdd".
	 */
	public String Activity() {
		return "";
	}

	public String SexL() {
		return "";
	}

	/**
	 * The card's 1024-byte WLT photo.
	 */
	public byte[] GetImage() {
		return new byte[1024];
	}

	public void release() {
		mac = "";
	}
}
