/*
 * Collects the customer's phone number and service password, checks them with the server in a
 * VerifyTask, and on success opens Business3Activity with the number. The button is enabled only
 * while both fields hold text. The number is checked for 11 digits before any request. The
 * password is sent only as the lower-cased RegistrationStore.md5 of the password followed by salt.
 */
package com.solronix.business.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;

/**
 * 套餐办理: the customer's number and service password are checked, then the package list page for
 * the number opens (Business3Activity), from which the handling page (Business4Activity) follows.
 */
public class Business1Activity extends BaseActivity {
    /**
     * Appended to the typed password before RegistrationStore.md5; changing it changes every value
     * sent.
     */
    private final String salt = "ytcrm";
    private EditText phoneEdit;
    private EditText pwdEdit;
    private Button submitButton;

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
        phoneEdit = (EditText) findViewById(R.id.business1_et_phone);
        pwdEdit = (EditText) findViewById(R.id.business1_et_pwd);
        submitButton = (Button) findViewById(R.id.business1_btn_done);
        // One watcher serves both fields; afterTextChanged re-checks both lengths, so clearing
        // either one disables the button.
        TextWatcher bothFilled = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                submitButton.setEnabled(phoneEdit.length() > 0 && pwdEdit.length() > 0);
            }
        };
        phoneEdit.addTextChangedListener(bothFilled);
        pwdEdit.addTextChangedListener(bothFilled);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces are dropped before the length check, so "138 0000 0000" counts as 11
                // digits.
                String phoneNum = phoneEdit.getText().toString().replace(" ", "");
                if (phoneNum.length() != 11) {
                    Toast.makeText(appContext, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The number and the hashed password reach the task as params[0] and params[1].
                new VerifyTask().execute(phoneNum, RegistrationStore.md5(pwdEdit.getText().toString() + salt).toLowerCase());
            }
        });
    }

    /**
     * Checks number and service password; a pass opens the package list for the number.
     */
    private class VerifyTask extends AsyncTask<String, Void, HttpBase> {
        private String phoneNum;

        @Override
        protected HttpBase doInBackground(String... params) {
            // Kept in a field because onPostExecute needs the number and receives only the result.
            phoneNum = params[0];
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            if (info == null) {
                // Without registration info there is no token; the null result makes onPostExecute
                // do nothing.
                return null;
            }
            // One timestamp feeds both the token and the time text sent with the request.
            long time = System.currentTimeMillis();
            return HttpApi.checkPhoneNumberAndPassword(info.generateToken(time), phoneNum, params[1], String.valueOf(time));
        }

        @Override
        protected void onPostExecute(HttpBase result) {
            // isFinishing stops the next page from opening after the user has already left this
            // one.
            if (result == null || isFinishing()) {
                return;
            }
            if (result.code == 200) {
                Intent intent = new Intent(Business1Activity.this, Business3Activity.class);
                intent.putExtra("phoneNum", phoneNum);
                startActivity(intent);
            } else {
                // For a non-200 code, the toast shows the text that ErrorMessages gives for the
                // code and the server's msg.
                Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
