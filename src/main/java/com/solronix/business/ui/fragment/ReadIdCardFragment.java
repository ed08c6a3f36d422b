/*
 * Shows one card reader's link state and the fields of a card read through it, driven by events
 * posted on the default EventBus. The fragment registers itself when its view is created and
 * unregisters in onDestroyView. Becoming visible resets all fields and asks the reader given
 * through setReader to connect. ByteHolder events move the link between connecting, connected and
 * failed, and that state decides whether a button tap reconnects or starts a read. An IdCardEvent
 * with status 1 fills the screen and the fields the getters return to callers.
 */
package com.solronix.business.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.adapter.ReaderConnector;
import com.solronix.business.domain.event.ByteHolder;
import com.solronix.business.domain.event.IdCardEvent;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import de.greenrobot.event.EventBus;

public class ReadIdCardFragment extends Fragment implements View.OnClickListener{
	
	private ReaderConnector reader;
	
	private TextView deviceInfo;
	private TextView linkStatus;
	private Button readButton;
	
	private TextView nameText;
	private TextView genderText;
	private TextView birthText;
	private TextView addressText;
	private TextView idText;
	private TextView issueText;
	private TextView dateText;
	
	/**
	 * connected decides what a tap does and whether the reader is closed; cardRead tells callers,
	 * through isCardRead, whether the stored card fields come from a successful read.
	 */
	private boolean connected = false;
	private boolean cardRead = false;
	
	/**
	 * Copies returned by the getters; they are only overwritten on a successful read, so after a
	 * failed read or a reset they still hold the previous card's values while cardRead is false.
	 */
	private String cardId = "";
    private String cardName = "";
    private String cardAddress = "";
    private String cardValidity = "";
    private String deviceName = "";
    private String deviceAddress = "";
    private String cardDate = "";
	
	private ProgressDialog progressDialog;
	private Dialog infoDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This registration is paired with unregister in onDestroyView, so events only reach the
		// onEventMainThread handlers while the views found below exist.
		EventBus.getDefault().register(this);
		View rootView = inflater.inflate(R.layout.fragment_read_id_card, null);
		deviceInfo = (TextView)rootView.findViewById(R.id.tv_device_info);
		linkStatus = (TextView)rootView.findViewById(R.id.tv_link_status);
		readButton = (Button)rootView.findViewById(R.id.btn_read);
		
		nameText = (TextView)rootView.findViewById(R.id.tv_name);
		genderText = (TextView)rootView.findViewById(R.id.tv_gender);
		birthText = (TextView)rootView.findViewById(R.id.tv_birth);
		addressText = (TextView)rootView.findViewById(R.id.tv_address);
		idText = (TextView)rootView.findViewById(R.id.tv_id);
		issueText = (TextView)rootView.findViewById(R.id.tv_issue);
		dateText = (TextView)rootView.findViewById(R.id.tv_date);
		readButton.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			connected = false;
			cardRead = false;
			deviceInfo.setText(reader.getDevice().getName());
			linkStatus.setText("");
			readButton.setText("读取信息");
			readButton.setBackgroundResource(R.drawable.btn_shape_circle_grey);
			nameText.setText("");
			genderText.setText("");
			birthText.setText("");
			addressText.setText("");
			idText.setText("");
			issueText.setText("");
			dateText.setText("");
			reader.startConnect();
		} else {
			if(connected) {
				reader.close();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
		if(connected) {
			try {
				reader.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setReader(ReaderConnector reader) {
		this.reader = reader;
	}
	
	public boolean isCardRead() {
		return cardRead;
	}
	
	public String getCardId() {
		return cardId;
	}
	
	public String getCardName() {
		return cardName;
	}
	
	public String getCardAddress() {
		return cardAddress;
	}
	
	public String getCardValidity() {
		return cardValidity;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getCardDate() {
		return cardDate;
	}
	
	public String getDeviceAddress() {
		return deviceAddress;
	}
	
	/**
	 * Link status from the reader: 0 means connecting, 1 connected, and any other value a failure,
	 * which also opens the retry dialog. Running on the main thread lets the handler update views
	 * directly.
	 */
	public void onEventMainThread(ByteHolder linkReader) {
		byte ret = linkReader.getValue();
		if(ret == 0) {
			connected = false;
			linkStatus.setText("");
			readButton.setText("读取信息");
			readButton.setBackgroundResource(R.drawable.btn_shape_circle_grey);
			linkStatus.setText("正在连接...");
			linkStatus.setTextColor(getResources().getColor(R.color.linking_device));
		} else if(ret == 1) {
			connected = true;
			linkStatus.setText("连接成功");
			linkStatus.setTextColor(getResources().getColor(R.color.link_successed));
			readButton.setText("读取信息");
			readButton.setBackgroundResource(R.drawable.btn_shape_circle_green);
		} else {
			connected = false;
			linkStatus.setText("连接失败");
			linkStatus.setTextColor(getResources().getColor(R.color.link_failed));
			
			readButton.setText("重新连接");
			readButton.setBackgroundResource(R.drawable.btn_shape_circle_red);
			showConnectFailDialog();
		}
	}
	
	/**
	 * The progress dialog opened by onClick is dismissed first, whatever the result; an
	 * IllegalArgumentException from dismiss is only printed.
	 */
	public void onEventMainThread(IdCardEvent event) {
		if(progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// Status 1 is a successful read; any other status clears cardRead and shows a failure
		// toast, leaving stored fields from an earlier read untouched.
		if(event.getStatus() == 1) {
			cardRead = true;
			cardId = event.getId();
			cardName = event.getName();
			cardAddress = event.getAddress();
			cardValidity = event.getValidity();
			// Device name and address are captured at read time, so callers get the device that
			// produced this card.
			deviceName = reader.getDevice().getName();
			deviceAddress = reader.getDevice().getAddress();
			cardDate = event.getDate();
			nameText.setText(event.getName());
			genderText.setText(event.getGender());
			birthText.setText(event.getBirth());
			addressText.setText(event.getAddress());
			idText.setText(event.getId());
			issueText.setText(event.getIssue());
			dateText.setText(event.getDate());
			readButton.setText("重新读取");
		} else {
			cardRead = false;
			readButton.setText("重新读取");
			SuperToastFactory.create(getActivity(), "读取身份证信息失败，请稍后再试!", SuperToast.a_2.h, 3500).show();
		}
	}

	@Override
	public void onClick(View v) {
		// While not connected, a tap retries the connection instead of reading.
		if(!connected) {
			reader.startConnect();
		} else {
			nameText.setText("");
			genderText.setText("");
			birthText.setText("");
			addressText.setText("");
			idText.setText("");
			issueText.setText("");
			dateText.setText("");
			// The progress dialog is built once and reused for later reads.
			if(progressDialog == null) {
				progressDialog = DialogUtils.createProgressDialog(getActivity(), null, "正在读取身份证信息，请稍后...", false);
			}
			// A read starts only when the dialog is not already showing, so repeated taps during a
			// read do not start another. If show throws, the dialog is dropped so the next tap
			// rebuilds it, and the read still starts.
			if(!progressDialog.isShowing()) {
				try {
					progressDialog.show();
				} catch(Exception e) {
					e.printStackTrace();
					progressDialog = null;
				}
				reader.startRead();
			}
		}
	}
	
	/**
	 * Shows at most one retry dialog at a time; it is built on first use and reused. Its confirm
	 * button calls startConnect again, and the cancel button has no listener.
	 */
	private void showConnectFailDialog() {
		if(infoDialog == null || !infoDialog.isShowing()) {
			if(infoDialog == null) {
				infoDialog = DialogUtils.createFinishTwoDialog(getActivity(), "提示", "识别仪 " + reader.getDevice().getName() + " 连接失败，请检查后重新连接！", "重新连接", "取消连接", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(reader != null) {
							reader.startConnect();
						}
					}
				}, null);
			}
			try {
				infoDialog.show();
				WindowManager.LayoutParams params = infoDialog.getWindow().getAttributes();
				// The dialog takes four fifths of the screen width: with a width of 1080 this is
				// 1080 / 5 * 4 = 864.
				params.width = DisplayUtils.screenWidth / 5 * 4;
				infoDialog.getWindow().setAttributes(params);
			} catch(Exception e) {
				e.printStackTrace();
				// If showing fails, the dialog is discarded so the next failure builds a new one.
				infoDialog = null;
			}
		}
	}
}
