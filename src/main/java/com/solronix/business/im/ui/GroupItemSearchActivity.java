/*
 * Copies the stored groups into groups once. On every edit it rebuilds two parallel lists: shown,
 * the matching GroupItems, and the adapter's names, kept in the same order so a tapped position
 * indexes both. A tap returns the chosen group with type 1 and closes the screen.
 */
package com.solronix.business.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.im.domain.GroupItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组搜索: the user's groups whose name holds the typed text; a tap answers the group (type 1,
 * "group"), as the group picker does.
 */
public class GroupItemSearchActivity extends Activity {

    private final List<GroupItem> groups = new ArrayList<>();
    /**
     * Always the same length and order as the adapter's rows; filter clears and fills both
     * together.
     */
    private final List<GroupItem> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<GroupItem> items = AppVersionStore.getInstance(getApplicationContext()).getGroupItems();
        // A null result from the store leaves groups empty, so every search shows nothing.
        if (items != null) {
            groups.addAll(items);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(this);
        input.setHint("搜索群组");
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        layout.addView(input);
        layout.addView(listView);
        setContentView(layout);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The text is trimmed first, so a query made only of spaces counts as empty.
                filter(s.toString().trim());
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("type", 1);
                intent.putExtra("group", shown.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Matching is a case-sensitive substring test on the name; for example, the key "ab" keeps
     * "xab" but not "AB". An empty key shows no rows rather than every group, and a group without
     * a name never matches.
     */
    private void filter(String key) {
        shown.clear();
        adapter.clear();
        if (key.length() == 0) {
            return;
        }
        for (GroupItem item : groups) {
            if (item.getName() != null && item.getName().contains(key)) {
                shown.add(item);
                adapter.add(item.getName());
            }
        }
    }
}
