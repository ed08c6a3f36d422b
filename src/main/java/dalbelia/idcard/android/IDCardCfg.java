/*
 * Lets the user pick one of a fixed set of numeric settings with radio buttons and keeps the
 * choice in a small text file, idcard.cfg, inside an AndroidWT folder on the storage path that
 * Common returns. onCreate reads the file through readConfig, splits the text on the ==## marker,
 * turns the first part into a number with parseSetting and checks the matching button. The save
 * button maps the checked button back to its number, builds the text value==##END and passes it to
 * writeConfig, then shows a success or failure toast. The close button and onStop both end the
 * activity.
 */
package dalbelia.idcard.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dalbelia.lisence.Common;
import com.solronix.business.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class IDCardCfg extends Activity {
	/**
	 * Each radio button stands for the number in its name. That pairing is written out twice, in
	 * the checks in onCreate and in the save handler, so adding an option means editing both
	 * places.
	 */
	private RadioButton radioOption1;
	private RadioButton radioOption2;
	private RadioButton radioOption3;
	private RadioButton radioOption4;
	private RadioButton radioOption5;
	private RadioButton radioOption6;
	private RadioButton radioOption7;
	private RadioButton radioOption8;
	private RadioButton radioOption9;
	private RadioButton radioOption10;
	private RadioButton radioOption11;
	private RadioButton radioOption12;
	private RadioButton radioOption13;
	private RadioButton radioOption14;
	private RadioButton radioOption15;
	private RadioButton radioOption16;
	private RadioButton radioOption1100;
	private RadioButton radioOption1000;
	private RadioButton radioOption1003;
	private RadioButton radioOption1004;
	private Button saveButton;
	private Button spareButton;
	private Button closeButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_base_activity);
		radioOption1 = (RadioButton)findViewById(R.style.SuperActivityToast_Button_TextView);
		radioOption2 = (RadioButton)findViewById(R.style.SuperActivityToast_Button_RootLayout);
		radioOption3 = (RadioButton)findViewById(R.style.SuperActivityToast_ProgressHorizontal_ProgressBar);
		radioOption4 = (RadioButton)findViewById(R.style.SuperActivityToast_ProgressHorizontal_RootLayout);
		radioOption5 = (RadioButton)findViewById(R.style.SuperActivityToast_ProgressHorizontal_TextView);
		radioOption6 = (RadioButton)findViewById(R.style.SuperActivityToast_Progress_ProgressBar);
		radioOption7 = (RadioButton)findViewById(R.style.SuperActivityToast_Progress_TextView);
		radioOption8 = (RadioButton)findViewById(R.style.SuperCardToast_Button_RootLayout);
		radioOption9 = (RadioButton)findViewById(R.style.SwitchButtonStyle);
		radioOption10 = (RadioButton)findViewById(R.style.TabRadioButtonStyle);
		radioOption11 = (RadioButton)findViewById(R.style.TranslucentTheme);
		radioOption12 = (RadioButton)findViewById(R.style.YMBGTheme);
		radioOption13 = (RadioButton)findViewById(R.style.YMTranslucentTheme);
		radioOption14 = (RadioButton)findViewById(R.style.YMYellowBGTheme);
		radioOption15 = (RadioButton)findViewById(R.style.activeLineStyle);
		radioOption16 = (RadioButton)findViewById(R.style.home_text_view);
		radioOption1100 = (RadioButton)findViewById(R.style.item_check_box2);
		radioOption1000 = (RadioButton)findViewById(R.style.iv_right_arrow_style);
		radioOption1003 = (RadioButton)findViewById(R.style.list_view_style);
		radioOption1004 = (RadioButton)findViewById(R.style.payeco_datepPickDialog);

		// Starts empty, so a read failure, a missing storage path or a missing file all end in the
		// no-selection case below.
		String str = "";
		try {
			str = readConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A saved file such as 12==##END splits into the two parts 12 and END. An empty string
		// splits into one part only, so the length check keeps the value at 0.
		String[] strArray = str.split("==##");
		int tmpVaule = 0;
		if(strArray!=null&&strArray.length>=2){
			tmpVaule = parseSetting(strArray[0]);
		}
		// Values outside the known set match none of these checks and leave the buttons as the
		// layout created them. This includes 0, which comes from a missing or unparsable setting.
		if(tmpVaule==1) radioOption1.setChecked(true);
		if(tmpVaule==2) radioOption2.setChecked(true);
		if(tmpVaule==3) radioOption3.setChecked(true);
		if(tmpVaule==4) radioOption4.setChecked(true);
		if(tmpVaule==5) radioOption5.setChecked(true);
		if(tmpVaule==6) radioOption6.setChecked(true);
		if(tmpVaule==7) radioOption7.setChecked(true);
		if(tmpVaule==8) radioOption8.setChecked(true);
		if(tmpVaule==9) radioOption9.setChecked(true);
		if(tmpVaule==10) radioOption10.setChecked(true);
		if(tmpVaule==11) radioOption11.setChecked(true);
		if(tmpVaule==12) radioOption12.setChecked(true);
		if(tmpVaule==13) radioOption13.setChecked(true);
		if(tmpVaule==14) radioOption14.setChecked(true);
		if(tmpVaule==15) radioOption15.setChecked(true);
		if(tmpVaule==16) radioOption16.setChecked(true);
		if(tmpVaule==1100) radioOption1100.setChecked(true);
		if(tmpVaule==1000) radioOption1000.setChecked(true);
		if(tmpVaule==1003) radioOption1003.setChecked(true);
		if(tmpVaule==1004) radioOption1004.setChecked(true);

		saveButton = (Button)findViewById(R.style.payeco_fullHeightDialog);
		saveButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The checks run in a fixed order and stop at the first checked button. If no
				// button is checked, the value stays empty, the file becomes ==##END, and it
				// reloads as 0.
				String setValue = "";
				if(radioOption1.isChecked()){
					setValue = "1";
				}else if(radioOption2.isChecked()){
					setValue = "2";
				}else if(radioOption3.isChecked()){
					setValue = "3";
				}else if(radioOption4.isChecked()){
					setValue = "4";
				}else if(radioOption5.isChecked()){
					setValue = "5";
				}else if(radioOption6.isChecked()){
					setValue = "6";
				}else if(radioOption7.isChecked()){
					setValue = "7";
				}else if(radioOption8.isChecked()){
					setValue = "8";
				}else if(radioOption9.isChecked()){
					setValue = "9";
				}else if(radioOption10.isChecked()){
					setValue = "10";
				}else if(radioOption11.isChecked()){
					setValue = "11";
				}else if(radioOption12.isChecked()){
					setValue = "12";
				}else if(radioOption13.isChecked()){
					setValue = "13";
				}else if(radioOption14.isChecked()){
					setValue = "14";
				}else if(radioOption15.isChecked()){
					setValue = "15";
				}else if(radioOption16.isChecked()){
					setValue = "16";
				}else if(radioOption1100.isChecked()){
					setValue = "1100";
				}else if(radioOption1000.isChecked()){
					setValue = "1000";
				}else if(radioOption1003.isChecked()){
					setValue = "1003";
				}else if(radioOption1004.isChecked()){
					setValue = "1004";
				}
				String content = "";
				// The END after ==## makes the split in onCreate give at least two parts even when
				// the value is empty: ==##END splits into an empty string and END.
				content = content+setValue+"==##";
				content = content+"END";
				// A false return means no storage path was found. An IOException from creating or
				// writing the file lands in the catch and shows the same failure message.
				try {
					if(writeConfig(content)){
						Toast.makeText(getApplicationContext(), "设置成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_SHORT).show();
					}
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_SHORT).show();
				}
			}
		});

		spareButton = (Button)findViewById(R.style.payeco_keyboardButton);
		spareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});

		closeButton = (Button)findViewById(R.style.payeco_keyboardDigitButton_hx);
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * 写入配置文件
	 */
	public boolean writeConfig(String str) throws IOException{
		// Nothing changes result, so the method returns true whenever it reaches the end and false
		// only through the early return.
		boolean result = true;
		Common instance = new Common();
		String tmpPath = instance.getSDPath();
		if(tmpPath.equals("")||tmpPath==null){
			return false;
		}
		// This folder and file name must match the path readConfig builds, or the saved setting
		// will not be found on the next start.
		String path = tmpPath+"/AndroidWT";
		StringBuffer sb = new StringBuffer();
		File file = new File(path);
		// mkdirs also creates any missing parent folders, so the file can be created below even on
		// first use.
		if(!file.exists()){
			file.mkdirs();
		}
		File desfile = new File(path+"/"+"idcard.cfg");
		// Deleting and recreating the file means the append-mode stream below starts on an empty
		// file. The file then holds exactly str and does not pile up old saves.
		if(desfile.exists()){
			desfile.delete();
		}
		desfile.createNewFile();
		FileOutputStream fos = new FileOutputStream(desfile, true);
		// The loop body runs once and writes str as UTF-8 bytes.
		for(int i=0;i<1;i++){
			sb.append(str);
			fos.write(sb.toString().getBytes("utf-8"));
		}
		fos.close();
		return result;
	}

	/**
	 * 解析设置值
	 */
	public int parseSetting(String str){
		// Returns 0 for null, empty or non-numeric text such as abc, and for numbers too large for
		// an int, since parseInt throws and the catch keeps 0. Because 0 matches no radio button,
		// onCreate treats it as nothing selected.
		int iValue = 0;
		if(str==null||str.equals("")){
			return iValue;
		}
		try {
			iValue = Integer.parseInt(str);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iValue;
	}

	/**
	 * 读取配置文件
	 */
	public String readConfig() throws IOException{
		Common instance = new Common();
		String path = instance.getSDPath();
		String str = "";
		if(path.equals("")||path==null){
			return str;
		}
		String filePath = path +"/AndroidWT/idcard.cfg";
		File file = new File(filePath);
		if(!file.exists()){
			return str;
		}
		FileReader fr = new FileReader(filePath);
		BufferedReader br = new BufferedReader(fr);

		// Lines are joined with no separator, so a file with line breaks reads back as one string.
		// The text writeConfig stores has no line breaks, so it comes back unchanged.
		String data = br.readLine();
		while (data != null) {
			str += data;
			data = br.readLine();
		}
		br.close();
		fr.close();
		return str;
	}

	@Override
	protected void onStop() {
		// Finishing whenever the activity stops throws it away when the user leaves. Reopening
		// then runs onCreate again, which reloads the saved setting from the file.
		super.onStop();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else {

		}
	}

}
