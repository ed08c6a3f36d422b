/*
 * Stand-in for the Senter identity-card reader SDK's Bluetooth reader
 * (cn.com.senter.mediator.BluetoothReader), which no registry serves. The real SDK links to the
 * reader at a MAC address and has the card decoded by Senter's server (setServerAddress/Port);
 * readCard_Sync answers the card as JSON (cn.com.senter.model.IdentityCardZ) or a short error code.
 * The stand-in reaches no server: registerBlueCard accepts a bonded reader, and readCard_Sync
 * answers "-1" with no reader registered and "-2" (the decoding server didn't answer) otherwise.
 */
package cn.com.senter.mediator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public class BluetoothReader {
	private String serverAddress = "";
	private int serverPort;
	private String registered;

	public BluetoothReader(Handler handler, Context context) {
	}

	public void setServerAddress(String address) {
		this.serverAddress = address;
	}

	public void setServerPort(int port) {
		this.serverPort = port;
	}

	public boolean registerBlueCard(String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		registered = null;
		if (adapter != null && adapter.isEnabled()) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				if (device.getAddress().equalsIgnoreCase(mac)) {
					registered = mac;
				}
			}
		}
		return registered != null;
	}

	public String readCard_Sync() {
		return registered == null ? "-1" : "-2";
	}
}
