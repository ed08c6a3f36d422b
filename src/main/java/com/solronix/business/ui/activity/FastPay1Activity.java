/*
 * Shows the amount passed in the starting intent and a bank card field prefilled from private
 * preferences, regrouping the digits into blocks of four as the user edits. The Next button is
 * enabled while the field has text and passes the card text and amount on to FastPay2Activity.
 */
package com.solronix.business.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;

public class FastPay1Activity extends BaseActivity {

    private TextView moneyView;
    private EditText cardNumberInput;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.init(this);
        }
        setChildContentView(R.layout.activity_fast_pay1);
        setDefaultHeadContentView();
        setupTitleBar();
        // initViews looks up views with findViewById, so it must run after setChildContentView has
        // set the layout.
        initViews();
    }

    private void setupTitleBar() {
        TitleBarHelper titleBarHelper = new TitleBarHelper(this);
        titleBarHelper
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .setContactNameClick(0,null)
                .setTitleInfoEnabled(false);
        titleBarHelper.setTitle("银行卡信息");
    }

    private void initViews() {
        moneyView = (TextView) findViewById(R.id.activity_fast_pay1_value);
        cardNumberInput = (EditText) findViewById(R.id.activity_fast_pay1_et);
        nextButton = (Button) findViewById(R.id.activity_fast_pay1_btn);

        Intent intent = getIntent();
        String money = intent.getStringExtra("money");
        moneyView.setText(money);
        SharedPreferences sp = getSharedPreferences("19fuInfo", MODE_PRIVATE);
        String bankCard = sp.getString("bankCardNum", "");
        // The saved number is set before the watcher is attached, so it is shown as stored, not
        // regrouped, until the first edit.
        cardNumberInput.setText(bankCard);
        // 每四位插入一个空格显示卡号
        cardNumberInput.addTextChangedListener(new TextWatcher() {

            //标记数据是否是程序自动修改变换
            private boolean isChangRef = false;

            // Calling setText inside this method fires it again. The isChangRef flag makes that
            // nested call only clear the flag, so the text is not regrouped a second time.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isChangRef) {
                    isChangRef = false;
                } else {
                    isChangRef = true;
                    //记录修改前的光标位置
                    int keySite = cardNumberInput.getSelectionStart();
                    int maxlength = 4;
                    // Spaces are stripped so regrouping always starts from the bare digits,
                    // whatever was typed or deleted.
                    String str = s.toString().replaceAll(" ", "");
                    String result = "";
                    int i = 0;
                    // The loop uses a strict less-than, so no trailing space is added. For
                    // example, "12345678" gives "1234 5678" and "12345" gives "1234 5".
                    while (i + maxlength < str.length()) {
                        String get = str.substring(i, i + maxlength);
                        result += get + " ";
                        i = i + maxlength;
                    }
                    result += str.substring(i, str.length());
                    // Replacing the text moves the cursor, so one of the branches below then sets
                    // the selection again.
                    cardNumberInput.setText(result);
                    //让光标在修改前的位置附近
                    // start文本开始的位置，keySite 记录修改前的光标位置
                    if (start == keySite && keySite <= result.length()){
                        //键盘连续直接输入
                        if(keySite == 5){
                            cardNumberInput.setSelection(keySite - 1);
                        }else if(keySite == 10){
                            cardNumberInput.setSelection(keySite - 1);
                        }else if(keySite == 15){
                            cardNumberInput.setSelection(keySite - 1);
                        }else{
                            cardNumberInput.setSelection(keySite);
                        }

                    } else if (keySite < result.length() && keySite > start && count > 0 && (keySite + count) < result.length()) {
                        if (keySite == 5 || keySite == 10 || keySite == 15) {
                            cardNumberInput.setSelection(keySite + count);
                        } else {
                            cardNumberInput.setSelection((keySite - 1) + count);
                        }
                    } else {
                        // For example, typing a fifth digit after "1234" gives start 4, cursor 5
                        // and result "1234 5". Here 5 + 1 is not less than 6, so the cursor lands
                        // at the end, 6.
                        cardNumberInput.setSelection(result.length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The button tracks only whether the field is non-empty. The digit count is not
                // checked.
                if (s.length() > 0) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, FastPay2Activity.class);
                // The extra is the field's Editable text, sent as a CharSequence, so it still
                // contains the grouping spaces.
                intent.putExtra("bankCard", cardNumberInput.getText());
                intent.putExtra("money", moneyView.getText());
                startActivity(intent);
            }
        });
    }
}
