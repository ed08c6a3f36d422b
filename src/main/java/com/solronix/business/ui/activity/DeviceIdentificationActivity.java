/*
 * Runs a two-step flow, first choosing a card reader and then reading an ID card, with both
 * fragments added once and switched by hide and show. step is 0 while SelectDeviceFragment is
 * shown and becomes 1 when onDeviceSelected gives the reader to ReadIdCardFragment; the title bar,
 * back handling and title action all branch on it. In step 0 the title action opens the system
 * Bluetooth settings; in step 1 it returns the card fields to the caller with RESULT_OK, or warns
 * if no card has been read yet.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.solronix.business.R;
import com.solronix.business.adapter.ReaderConnector;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseFragmentActivity;
import com.solronix.business.ui.fragment.ReadIdCardFragment;
import com.solronix.business.ui.fragment.SelectDeviceFragment;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

public class DeviceIdentificationActivity extends BaseFragmentActivity
        implements View.OnClickListener{

    // fragments
    private SelectDeviceFragment scanFragment;
    private ReadIdCardFragment infoFragment;

    /**
     * 0 during device selection and 1 during reading; set only by onDeviceSelected and the two
     * paths back to selection.
     */
    private byte step = 0;
    // fragment manager
    private FragmentManager fragmentManager;
    // titles
    private TitleBarHelper titleBar;

    /**
     * Created on first use and then reused; reset to null if showing it throws, so the next call
     * builds a new one.
     */
    private Dialog exitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_device_identification);
        StatusBarUtils.init(this);
        initFragments();
        initTitleBar();
    }

    public void onDeviceSelected(ReaderConnector reader) {
        // The reader is passed to the info fragment before that fragment is shown.
        infoFragment.setReader(reader);
        fragmentManager.beginTransaction().hide(scanFragment).show(infoFragment).commit();
        step = 1;
        updateTitleBar();
    }

    private void initFragments() {
        scanFragment = new SelectDeviceFragment();

        infoFragment = new ReadIdCardFragment();

        fragmentManager = getSupportFragmentManager();
        // Both fragments are added in one transaction with the info fragment hidden, so each later
        // step only toggles visibility and each fragment keeps its state.
        fragmentManager.beginTransaction()
                .add(R.id.fl_fragment_container,scanFragment)
                .add(R.id.fl_fragment_container,infoFragment)
                .hide(infoFragment)
                .show(scanFragment)
                .commit();
    }

    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setTitle("选择设备")
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In step 0 this closes with RESULT_CANCELED. In step 1 it asks for
                        // confirmation only when a card has been read; otherwise it goes straight
                        // back to device selection.
                        if (step == 0) {
                            setResult(RESULT_CANCELED);
                            finish();
                        } else if (infoFragment.isCardRead()) {
                            showExitDialog();
                        } else {
                            step = 0;
                            fragmentManager.beginTransaction().hide(infoFragment).show(scanFragment).commit();
                            updateTitleBar();
                        }
                    }
                })
                .setContactNameClick(0, null)
                .setTitleInfo(0, "匹配", this);
    }

    private void updateTitleBar() {
        if (step == 0) {
            titleBar.setTitle("选择设备").setTitleInfo(0, "匹配", this);
        } else {
            titleBar.setTitle("读取信息").setTitleInfo(0, "确定", this);
        }
    }

    private void showExitDialog(){
        // Does nothing while the dialog is already showing, so it is never shown twice.
        if (exitDialog == null || !exitDialog.isShowing()){
            if (exitDialog == null) {
                exitDialog = DialogUtils.createFinishTwoDialog(this,
                        "提示", "您确定要放弃本次识别的身份证信息？", "我要放弃", "我再想想",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Confirming the discard returns to device selection and restores
                                // its title.
                                step = 0;
                                fragmentManager.beginTransaction().hide(infoFragment).show(scanFragment).commit();
                                updateTitleBar();
                            }
                        },
                        null);
            }
            try {
                exitDialog.show();
                WindowManager.LayoutParams lp = exitDialog.getWindow().getAttributes();
                // The width is set after show, at four fifths of the screen with integer division
                // done first; for example, 1080 / 5 * 4 = 864.
                lp.width =  DisplayUtils.screenWidth/5*4;
                exitDialog.getWindow().setAttributes(lp);
            } catch (Exception e){
                e.printStackTrace();
                exitDialog = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) in step 1 is caught, and it always asks for
        // confirmation, even before a card is read; in step 0 the key gets the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            if (step == 1) {
                showExitDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if(step == 0) {
            Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intent,0);
        } else {
            // The card fields go back under fixed extra keys; if no card has been read, a warning
            // toast shows for 4000 ms instead.
            if (infoFragment.isCardRead()) {
                Intent intent = new Intent();
                intent.putExtra("id",infoFragment.getCardId());
                intent.putExtra("name",infoFragment.getCardName());
                intent.putExtra("addrs",infoFragment.getCardAddress());
                intent.putExtra("avatar",infoFragment.getCardValidity());
                intent.putExtra("devName",infoFragment.getDeviceName());
                intent.putExtra("devAddr",infoFragment.getDeviceAddress());
                intent.putExtra("deadLine",infoFragment.getCardDate());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                SuperToastFactory.create(this,"还没有读取身份证信息，请读取成功后再试！",SuperToast.ToastStyle.WARNING, 4000).show();
            }
        }
    }
}
