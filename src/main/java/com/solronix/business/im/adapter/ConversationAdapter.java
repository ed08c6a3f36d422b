/*
 * Shows the conversation list as two-line rows built in code, not inflated from a layout. The
 * first line holds the name and unread count, and the second the draft or else the last message.
 * setConversations swaps in the list and redraws, and every other method reads that list by
 * position, so positions refer only to the list set last. Pinned rows get view type 0 and a light
 * grey background; other rows get type 1 and white.
 */
package com.solronix.business.im.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.business.im.domain.ConversationBean;
import com.solronix.business.tools.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation list's rows: the peer's or group's name, the draft (marked) or last message and
 * the unread count. Pinned rows are view type 0 (their swipe menu unpins), others 1.
 */
public class ConversationAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty so the adapter can be attached before the first setConversations. The list
     * passed later is kept as the same object, so a caller that changes it must call
     * setConversations or notifyDataSetChanged to redraw.
     */
    private List<ConversationBean> conversations = new ArrayList<>();

    public ConversationAdapter(Context context) {
        this.context = context;
    }

    public void setConversations(List<ConversationBean> conversations) {
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id changes whenever the list order changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return conversations.get(position).isTop() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is one this method built, so it is a LinearLayout whose children 0 and 1
        // are the name and last-message TextViews; changing how rows are built means changing
        // these lookups too.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = DisplayUtils.dpToPx(context, 10f);
            row.setPadding(padding, padding, padding, padding);
            row.addView(new TextView(context));
            row.addView(new TextView(context));
        }
        ConversationBean bean = conversations.get(position);
        TextView nameText = (TextView) row.getChildAt(0);
        TextView lastText = (TextView) row.getChildAt(1);
        // A null or empty user name falls back to the user id.
        String name = TextUtils.isEmpty(bean.getUserName()) ? bean.getUserId() : bean.getUserName();
        // With an unread count of 3 the line reads "Name (3)"; a count of 0 or below shows the
        // bare name.
        nameText.setText(bean.getUnread() > 0 ? name + " (" + bean.getUnread() + ")" : name);
        // Text and colour are set in both branches because a recycled row still holds whatever its
        // previous position set.
        if (!TextUtils.isEmpty(bean.getDraft())) {
            lastText.setTextColor(Color.RED);
            lastText.setText("[草稿] " + bean.getDraft());
        } else {
            lastText.setTextColor(Color.GRAY);
            lastText.setText(bean.getLastMessage());
        }
        // Set on every bind for the same reason: a recycled pinned row would otherwise keep its
        // grey background.
        row.setBackgroundColor(bean.isTop() ? 0xfff0f0f0 : Color.WHITE);
        return row;
    }
}
