/*
 * Lists the paired Bluetooth devices whose names match the reader patterns and hands a
 * ReaderConnector for the tapped one to the hosting DeviceIdentificationActivity. The list is
 * reloaded when the activity is created, on every resume and each time the fragment is shown
 * again, but only while Bluetooth is on; otherwise a dialog offers to enable it. When no paired
 * device matches, an empty hint replaces the list and a dialog offers to open the Bluetooth
 * settings. The fragment's devices list is the source, and the adapter copies it on refresh.
 */
package com.solronix.business.ui.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.adapter.ReaderConnector;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.ui.activity.DeviceIdentificationActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SelectDeviceFragment extends Fragment {

	private ListView deviceList;
	private TextView emptyHint;
	
	private BluetoothAdapter bluetoothAdapter;
	
	private BondedDeviceAdapter deviceAdapter;
	
	private Dialog enableDialog;
	private Dialog settingsDialog;
	
	/**
	 * Set by a cast in onCreate, so hosting this fragment in any other activity throws
	 * ClassCastException there.
	 */
	private DeviceIdentificationActivity activity;
	
	/**
	 * Filtered paired readers; click positions index this list, which matches the adapter's copy
	 * because loadBondedDevices refreshes the adapter right after filling it.
	 */
	private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (DeviceIdentificationActivity)getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_select_device, null);
		deviceList = (ListView)rootView.findViewById(R.id.lv_bonded_devices);
		emptyHint = (TextView)rootView.findViewById(R.id.tv_no_device_hint);
		deviceAdapter = new BondedDeviceAdapter();
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Name patterns pick the reader type passed to ReaderConnector: "SS-" plus exactly
				// ten digits gives 1, the four fixed names give 2, "BT" plus exactly six digits
				// gives 3, and any name starting with "ST" gives 4. For example "BT123456" gives
				// 3, while "BT12345" matches nothing, type stays 0 and the tap is ignored.
				BluetoothDevice device = devices.get(position);
				byte type = 0;
				String name = device.getName();
				if(Pattern.matches("^SS-[0-9]{10}$", name)) {
					type = 1;
				} else if(name.equals("CVR-100B") || name.equals("IDCReader") || name.equals("COM2") || name.equals("BOLUTEK")) {
					type = 2;
				} else if(Pattern.matches("^BT[0-9]{6}$", name)) {
					type = 3;
				} else if(Pattern.matches("^ST.*", name)) {
					type = 4;
				}
				if(type != 0) {
					ReaderConnector reader = new ReaderConnector(getActivity(), bluetoothAdapter, device, type);
					activity.onDeviceSelected(reader);
				}
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both a thrown exception and a null result leave bluetoothAdapter null, which onResume
		// and onHiddenChanged check before reloading.
		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch(Exception e) {
			e.printStackTrace();
			SuperToastFactory.create(getActivity(), "本机不支持蓝牙功能", SuperToast.a_2.h, 4000).show();
		}
		if(bluetoothAdapter == null) {
			SuperToastFactory.create(getActivity(), "本机不支持蓝牙功能", SuperToast.a_2.h, 4000).show();
		} else {
			loadBondedDevices();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(bluetoothAdapter != null) {
			loadBondedDevices();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden && bluetoothAdapter != null) {
			loadBondedDevices();
		}
	}
	
	private void loadBondedDevices() {
		// While Bluetooth is not on, nothing is reloaded and the previous list stays; the dialog
		// offers to turn it on instead.
		if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			// Cleared before refilling, so repeated reloads do not duplicate entries.
			devices.clear();
			Set<BluetoothDevice> pairedDevice = bluetoothAdapter.getBondedDevices();
			if(pairedDevice.size() > 0) {
				for(BluetoothDevice device : pairedDevice) {
					String name = device.getName();
					// Devices with an empty or null name are skipped before matching; the four
					// rules are the same ones the item click uses to pick a reader type, so every
					// listed device matched one of them when loaded.
					if(!TextUtils.isEmpty(name)) {
						if(Pattern.matches("^SS-[0-9]{10}$", name)) {
							devices.add(device);
						} else if(name.equals("CVR-100B") || name.equals("IDCReader") || name.equals("COM2") || name.equals("BOLUTEK")) {
							devices.add(device);
						} else if(Pattern.matches("^BT[0-9]{6}$", name)) {
							devices.add(device);
						} else if(Pattern.matches("^ST.*", name)) {
							devices.add(device);
						}
					}
				}
			}
			// The adapter holds its own copy, so without this call the list view would keep
			// showing the old devices.
			deviceAdapter.refresh();
			if(devices.size() == 0) {
				showNoReaderDialog();
				emptyHint.setVisibility(View.VISIBLE);
				deviceList.setVisibility(View.GONE);
			} else {
				emptyHint.setVisibility(View.GONE);
				deviceList.setVisibility(View.VISIBLE);
			}
		} else {
			showEnableBluetoothDialog();
		}
	}
	
	private void showEnableBluetoothDialog() {
		// Only one enable dialog at a time: it is built once and shown again only when not already
		// showing. Its confirm button launches the system enable request, and on return onResume
		// reloads the list.
		if(enableDialog == null || !enableDialog.isShowing()) {
			if(enableDialog == null) {
				enableDialog = DialogUtils.createFinishTwoDialog(getActivity(), "提示", "蓝牙设备未启动，您确定要启动吗？", "确定", "取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, 0);
					}
				}, null);
			}
			try {
				enableDialog.show();
				WindowManager.LayoutParams params = enableDialog.getWindow().getAttributes();
				params.width = DisplayUtils.screenWidth / 5 * 4;
				enableDialog.getWindow().setAttributes(params);
			} catch(Exception e) {
				e.printStackTrace();
				// A failed show drops the dialog so the next call rebuilds it.
				enableDialog = null;
			}
		}
	}
	
	private void showNoReaderDialog() {
		// Same one-at-a-time pattern; confirming opens the system Bluetooth settings so a reader
		// can be paired, and onResume reloads the list on return.
		if(settingsDialog == null || !settingsDialog.isShowing()) {
			if(settingsDialog == null) {
				settingsDialog = DialogUtils.createFinishTwoDialog(getActivity(), "提示", "未找到读卡设备，您确定要匹配吗？", "确定", "取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
						startActivityForResult(intent, 0);
					}
				}, null);
			}
			try {
				settingsDialog.show();
				WindowManager.LayoutParams params = settingsDialog.getWindow().getAttributes();
				params.width = DisplayUtils.screenWidth / 5 * 4;
				settingsDialog.getWindow().setAttributes(params);
			} catch(Exception e) {
				e.printStackTrace();
				settingsDialog = null;
			}
		}
	}
	
	/**
	 * Keeps its own copy of the fragment's list, so the ListView only sees changes when refresh is
	 * called.
	 */
	private class BondedDeviceAdapter extends BaseAdapter {

		private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		
		/**
		 * Used only within a single getView call; each row view carries its own holder as its tag.
		 */
		private DeviceViewHolder holder;
		
		public BondedDeviceAdapter() {
			if(SelectDeviceFragment.this.devices != null) {
				this.devices.addAll(SelectDeviceFragment.this.devices);
			}
		}
		
		public void refresh() {
			this.devices.clear();
			if(SelectDeviceFragment.this.devices != null) {
				this.devices.addAll(SelectDeviceFragment.this.devices);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled: a new row is inflated once with its holder stored as the
			// tag, and a reused row takes the holder back instead of looking up its views again.
			if(convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_bonded_device, null);
				holder = new DeviceViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (DeviceViewHolder) convertView.getTag();
			}
			holder.nameView.setText(devices.get(position).getName());
			holder.addressView.setText(devices.get(position).getAddress());
			return convertView;
		}
		
		private class DeviceViewHolder {
			
			public TextView nameView;
			public TextView addressView;
			
			public DeviceViewHolder(View view) {
				nameView = (TextView)view.findViewById(R.id.tv_device_name);
				addressView = (TextView)view.findViewById(R.id.tv_device_addr);
			}
		}
	}
}
