/*
 * Shows two switches that turn message sound and vibration on or off. Each choice is stored as 0
 * or 1 in the "data" preferences and copied into MsgSoundConfig's static fields, so other code can
 * read the current choice without opening preferences. onCreate sets the layout and header, wires
 * the switches, and then builds the title bar. initSwitches attaches both listeners first and then
 * sets each switch from MsgSoundConfig.
 */
package com.solronix.business.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.solronix.business.R;
import com.solronix.business.app.AppGlobals.MsgSoundConfig;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.switchbutton.SwitchButton;

/**
 * 设置
 */
public class SettingsActivity extends BaseActivity {

    private TitleBarHelper headBar;
    private SwitchButton vibrateSwitch;
    private SwitchButton soundSwitch;
    /**
     * Application context used by the listeners to open the "data" preferences. It is set in
     * onCreate before initSwitches runs, so the listeners never see it as null.
     */
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_settings);
        setDefaultHeadContentView();

        appContext = getApplicationContext();
        headBar = new TitleBarHelper(this);
        // Must run after setChildContentView, because findViewById needs the inflated layout to
        // find the switches.
        initSwitches();
        initHeadBar();
    }

    private void initHeadBar() {
        headBar = new TitleBarHelper(this);
        // The back button only closes this screen, and the title is fixed text.
        headBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        }).setTitle("设置").setContactNameClick(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * 设置开关
     */
    private void initSwitches() {
        soundSwitch = (SwitchButton) findViewById(R.id.cb_msg_sound);
        vibrateSwitch = (SwitchButton) findViewById(R.id.cb_msg_vibrate);
        // The listeners are attached before the initial setChecked calls below. If setting the
        // state fires them, the stored value is written back to preferences and
        // MsgSoundConfig.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking writes 0 under "sys_msg_sound" and checking writes 1, with mode 0
                // meaning a private file. apply() saves in the background, but the static field
                // changes at once, so code in this process sees the new value before the file is
                // written.
                if (!isChecked) {
                    SharedPreferences.Editor edit = appContext.getSharedPreferences("data", 0)
                            .edit();
                    edit.putInt("sys_msg_sound", 0);
                    edit.apply();
                    MsgSoundConfig.sound = 0;
                } else {
                    SharedPreferences.Editor edit = appContext.getSharedPreferences("data", 0)
                            .edit();
                    edit.putInt("sys_msg_sound", 1);
                    edit.apply();
                    MsgSoundConfig.sound = 1;
                }
            }
        });
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the same 0/1 scheme as the sound switch, under the key "sys_msg_vibrator"
                // and the field MsgSoundConfig.vibrator.
                if (!isChecked) {
                    SharedPreferences.Editor edit = appContext.getSharedPreferences("data", 0)
                            .edit();
                    edit.putInt("sys_msg_vibrator", 0);
                    edit.apply();
                    MsgSoundConfig.vibrator = 0;
                } else {
                    SharedPreferences.Editor edit = appContext.getSharedPreferences("data", 0)
                            .edit();
                    edit.putInt("sys_msg_vibrator", 1);
                    edit.apply();
                    MsgSoundConfig.vibrator = 1;
                }
            }
        });
        // The initial state is the stored choice, which MsgSoundConfig holds. Only 1 turns the
        // switch on; any other value leaves it off.
        if(MsgSoundConfig.sound == 1){
            soundSwitch.setChecked(true);
        }else {

            soundSwitch.setChecked(false);

        }
        // Example: a stored vibrator value of 0, or any value other than 1, takes the else branch
        // and calls setChecked(false), so the switch shows off.
        if (MsgSoundConfig.vibrator == 1) {
            vibrateSwitch.setChecked(true);
        } else{
            vibrateSwitch.setChecked(false);

        }

    }
}
