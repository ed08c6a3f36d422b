/*
 * Shows a fixed list of sixteen bank names and returns the one the user taps to the calling
 * activity. initBankList builds one map per bank under the single key "bank", a SimpleAdapter
 * binds that key to the row layout's text view, and the click listener reads the name back from
 * the same list by position. A tap sets RESULT_OK with the name in the "bank" extra and finishes;
 * the title back button finishes without calling setResult here.
 */
package com.solronix.business.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solronix.business.R;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 选择银行卡界面
 *
 */
public class PickBankCardActivity extends BaseActivity {

    /**
     * Assigned in initBankList and used there to attach the adapter and the click listener.
     */
    private ListView bankListView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_pick_bank_card);
        setDefaultHeadContentView();
        initTitleBar();
        initBankList();
    }

    private void initTitleBar() {
        TitleBarHelper titleBarHelper = new TitleBarHelper(this);
        titleBarHelper
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                }).setTitleInfoEnabled(false);

        titleBarHelper.setTitle("选择银行卡");
    }

    private void initBankList() {
        bankListView = (ListView) this.findViewById(R.id.activity_pick_bank_card_lv);
        // Final so the click listener below can read it; the order of adds is the display order,
        // so a click position indexes this list directly.
        final List<Map<String, Object>> bankList = new ArrayList<>();

        Map<String, Object> bank1 = new HashMap<>();
        bank1.put("bank", "中国工商银行");
        bankList.add(bank1);

        Map<String, Object> bank2 = new HashMap<>();
        bank2.put("bank", "中国建设银行");
        bankList.add(bank2);

        Map<String, Object> bank3 = new HashMap<>();
        bank3.put("bank", "中国邮政储蓄银行");
        bankList.add(bank3);

        Map<String, Object> bank4 = new HashMap<>();
        bank4.put("bank", "中国银行");
        bankList.add(bank4);

        Map<String, Object> bank5 = new HashMap<>();
        bank5.put("bank", "中国交通银行");
        bankList.add(bank5);

        Map<String, Object> bank6 = new HashMap<>();
        bank6.put("bank", "中国农业银行");
        bankList.add(bank6);

        Map<String, Object> bank7 = new HashMap<>();
        bank7.put("bank", "中信银行");
        bankList.add(bank7);

        Map<String, Object> bank8 = new HashMap<>();
        bank8.put("bank", "北京银行");
        bankList.add(bank8);

        Map<String, Object> bank9 = new HashMap<>();
        bank9.put("bank", "浦东发展银行");
        bankList.add(bank9);

        Map<String, Object> bank10 = new HashMap<>();
        bank10.put("bank", "华夏银行");
        bankList.add(bank10);

        Map<String, Object> bank11 = new HashMap<>();
        bank11.put("bank", "兴业银行");
        bankList.add(bank11);

        Map<String, Object> bank12 = new HashMap<>();
        bank12.put("bank", "中国光大银行");
        bankList.add(bank12);

        Map<String, Object> bank13 = new HashMap<>();
        bank13.put("bank", "北京农商银行");
        bankList.add(bank13);

        Map<String, Object> bank14 = new HashMap<>();
        bank14.put("bank", "招商银行");
        bankList.add(bank14);

        Map<String, Object> bank15 = new HashMap<>();
        bank15.put("bank", "上海银行");
        bankList.add(bank15);

        Map<String, Object> bank16 = new HashMap<>();
        bank16.put("bank", "平安银行");
        bankList.add(bank16);

        // Each row uses item_pick_bank_card; the from and to arrays pair the "bank" key with
        // item_pick_bank_card_tv, so the two arrays must keep the same length and order.
        SimpleAdapter bankCardAdapter = new SimpleAdapter(appContext,
                bankList,
                R.layout.item_pick_bank_card,
                new String[]{"bank"},
                new int[]{R.id.item_pick_bank_card_tv});

        bankListView.setAdapter(bankCardAdapter);
        bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // For example, tapping the top row (position 0) puts "中国工商银行" into the extra.
                intent.putExtra("bank", (String) bankList.get(position).get("bank"));
                // The result is set before finish so it is delivered to the activity that started
                // this one for a result.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
