/*
 * Builds its screen in code: two check boxes bound to preference keys, and a button that clears
 * the chat. Every change is written to the preferences and also put into one shared result intent,
 * and setResult is called again after each change, so the caller receives whatever the user did
 * last. onCreate sets the result once at the start, so closing the screen without any change still
 * returns the current Secret and Destruct values.
 */
package com.solronix.business.im.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;

/**
 * A one-to-one chat's settings: secret and self-destructing messages (kept in the preferences
 * "<own user id>_<peer id>" that the chat screen reads) and clearing the chat's messages. The
 * result carries the Secret, Destruct and ClearMsg extras.
 */
public class ChatSettingsActivity extends BaseActivity {

    /**
     * One intent reused for every setResult call, so extras from earlier actions, such as
     * ClearMsg, stay in it.
     */
    private final Intent result = new Intent();

    public static Intent createIntent(Context context, String jid) {
        Intent intent = new Intent(context, ChatSettingsActivity.class);
        intent.putExtra("jid", jid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String peer = JidUtils.parseUserName(getIntent().getStringExtra("jid"));
        RegistrationInfo info = RegistrationStore.getInfo(context);
        // The preference file name joins the own user id and the peer with an underscore. It must
        // match the name the chat screen reads, or the toggles would not reach that screen.
        final SharedPreferences sp = getSharedPreferences((info == null ? "" : info.getUserId()) + "_" + peer, MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(option("私密消息", "Secret", sp));
        root.addView(option("阅后即焚", "Destruct", sp));
        Button clear = new Button(this);
        clear.setText("清空聊天记录");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the stored messages immediately rather than when the screen closes; the
                // ClearMsg extra then lets the caller know the messages are gone.
                AppVersionStore.getInstance(context).deleteMessages(peer);
                result.putExtra("ClearMsg", true);
                setResult(RESULT_OK, result);
            }
        });
        root.addView(clear);
        setContentView(root);
        result.putExtra("Secret", sp.getBoolean("Secret", false));
        result.putExtra("Destruct", sp.getBoolean("Destruct", false));
        setResult(RESULT_OK, result);
    }

    private CheckBox option(String text, final String key, final SharedPreferences sp) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setChecked(sp.getBoolean(key, false));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putBoolean(key, isChecked).apply();
                result.putExtra(key, isChecked);
                setResult(RESULT_OK, result);
            }
        });
        return box;
    }
}
