package com.solronix.business.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;

/**
 * 套餐办理: takes the customer's phone number and opens the package list page for it
 * (Business3Activity), from which the handling page (Business4Activity) follows.
 */
public class Business1Activity extends BaseActivity {
    private EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_business1);
        setDefaultHeadContentView();
        new TitleBarHelper(this).setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setTitle(getString(R.string.ymeng_package_handle_title)).setContactNameClick(0, null);
        phoneEdit = (EditText) findViewById(R.id.et_business1_phone);
        findViewById(R.id.btn_business1_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = phoneEdit.getText().toString().replace(" ", "");
                if (phoneNum.length() != 11) {
                    Toast.makeText(appContext, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Business1Activity.this, Business3Activity.class);
                intent.putExtra("phoneNum", phoneNum);
                startActivity(intent);
            }
        });
    }
}
