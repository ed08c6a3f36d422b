/*
 * Loads every group from the chat store once in onCreate and shows each one as its name with its
 * member count; for example, a group of three members reads "name (3)". The list's positions match
 * the groups list, and the click listener relies on that to find the tapped group.
 */
package com.solronix.business.im.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.GroupMember;
import com.solronix.business.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组: the chat groups the user belongs to, from the chat store; a tap opens the group's chat.
 */
public class ContactsDiscussActivity extends BaseActivity {

    /**
     * A group just made and the members put into it.
     */
    public static class AddToGroupData {
        public GroupItem group;
        public List<GroupMember> members;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<GroupItem> groups = AppVersionStore.getInstance(context).getGroupItems();
        List<String> names = new ArrayList<>();
        for (GroupItem group : groups) {
            // Each row's text is built here, so the adapter holds plain strings and the tapped
            // position is the only link back to a GroupItem.
            names.add(group.getName() + " (" + group.getGroupMembers().size() + ")");
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // groups is captured by the listener and never changes after onCreate, so
                // positions stay valid.
                GroupItem group = groups.get(position);
                startActivity(GroupChatActivity.createIntent(context, group.getGroupId(), group.getName(), 300, Long.MAX_VALUE));
            }
        });
        setContentView(listView);
    }
}
