/*
 * List adapter that keeps the chat rows in one in-memory list and draws each row through a single
 * shared ChatItemView. Rows come in through addMessages, addMessage, replaceMessages and
 * updateSendStatus, which end in notifyDataSetChanged so the list view redraws. getView binds
 * every row with a new RowActions holding that row's message; its callbacks either edit the list
 * and the message store directly or pass the call on to the listener, which may be null. Nothing
 * here locks the list, so all calls belong on the UI thread, as Android adapters require.
 */
package com.solronix.business.im.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.widget.ChatItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen's rows, oldest first: the user's own messages (row type 0), the peer's (1) and
 * notices such as a revoke (subject 51, type 2), each drawn by ChatItemView. The message views'
 * actions come back here and go on to the screen's Listener (none for the group screen).
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * What the rows ask of the chat screen.
     */
    public interface Listener {
        void onSendMessage(MessageBean message);

        void onSystemNotice(long msgId, String tag);

        void onReadReceipt(String packetId);

        void onCancelRequest(String packetId);

        void onForwardRequest(long msgId, String message);
    }

    /**
     * May be null; every use below checks it first.
     */
    private final Listener listener;
    private final AppVersionStore messageStore;
    /**
     * One view helper for all rows, created once with the user id and chat type.
     */
    private final ChatItemView itemView;
    private final List<MessageBean> messages = new ArrayList<>();

    /**
     * activity is only passed on to ChatItemView and not kept.
     */
    public ChatAdapter(Activity activity, Listener listener, AppVersionStore messageStore, String userId, int chatType) {
        this.listener = listener;
        this.messageStore = messageStore;
        this.itemView = new ChatItemView(activity, userId, chatType);
    }

    /**
     * Hands out the live list, so changes made through it show only after a notifyDataSetChanged.
     */
    public List<MessageBean> getMessages() {
        return messages;
    }

    /**
     * Adds the rows at the end (append) or before the first row (prepend, older history).
     */
    public void addMessages(List<MessageBean> list, boolean append, boolean prepend) {
        // A null list returns before notifying, so nothing redraws.
        if (list == null) {
            return;
        }
        // prepend wins when both flags are true; when both are false nothing is added but the list
        // still redraws.
        if (prepend) {
            messages.addAll(0, list);
        } else if (append) {
            messages.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addMessage(MessageBean message, boolean append, boolean prepend) {
        // Wraps one message in a list so it follows the same flag rules as addMessages.
        List<MessageBean> one = new ArrayList<>();
        one.add(message);
        addMessages(one, append, prepend);
    }

    public void replaceMessages(List<MessageBean> list) {
        messages.clear();
        addMessages(list, true, false);
    }

    /**
     * A sent message's new state (1 sent, 2 delivered, 3 read, -1 failed), found by its row id or
     * packet id, which it takes (a message sent in the open chat learns its id so); a destructed one
     * (32) leaves the list.
     */
    public void updateSendStatus(long id, String packetId, int status) {
        // Stops at the first row whose row id or packet id matches; later matching rows are left
        // as they are.
        for (int i = 0; i < messages.size(); i++) {
            MessageBean message = messages.get(i);
            if (message.getId() == id || (packetId != null && packetId.equals(message.getPacketID()))) {
                message.setPacketID(packetId);
                // 32 removes the row; the return right after keeps the loop from reading past the
                // removed index.
                if (status == 32) {
                    messages.remove(i);
                } else if (status <= 3 && status > message.getSendFlag()) {
                    message.setSendFlag(status);
                }
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the message's own id, so row ids are unique only as far as message ids are.
        return messages.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType returns, or recycled views could be handed
        // to the wrong kind of row.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        MessageBean message = messages.get(position);
        // Checked before the sender, so a notice the user sent still gets type 2.
        if (message.getSubject() == 51) {
            return 2;
        }
        return message.isFromMe() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // The list view recycles a view only within its own type, so createItemView runs just for
        // a new view.
        if (convertView == null) {
            convertView = itemView.createItemView(type);
        }
        // A new RowActions per bind ties the callbacks to this position's message even when the
        // view is recycled.
        itemView.bindView(convertView, type, position, messages, new RowActions(messages.get(position)));
        return convertView;
    }

    /**
     * One row's actions: a message view's tap marks it read, a self-destructing one is told read
     * when opened, the long-press menu deletes, revokes, forwards or resends it.
     */
    private class RowActions implements ChatItemView.ChatActionListener {
        /**
         * The message this row was bound to; resendMessage acts on the bean it is given instead.
         */
        private final MessageBean message;

        RowActions(MessageBean message) {
            this.message = message;
        }

        @Override
        public void onRefresh() {
            // The stored row is deleted first, then the first equal entry is removed from the list
            // and the list redrawn.
            messageStore.deleteChatMessages(new long[]{message.getId()});
            messages.remove(message);
            notifyDataSetChanged();
        }

        @Override
        public void onAvatarClick(String account) {
            if (listener != null) {
                listener.onReadReceipt(account);
            }
        }

        @Override
        public void onNameClick(String account) {
            if (listener != null) {
                listener.onCancelRequest(account);
            }
        }

        @Override
        public void onOpenRequest(long requestKey, String path) {
            if (listener != null) {
                listener.onForwardRequest(requestKey, path);
            }
        }

        @Override
        public void onDownloadRequest(long requestKey, String path) {
            if (listener != null) {
                listener.onSystemNotice(requestKey, path);
            }
        }

        @Override
        public void resendMessage(MessageBean messageBean) {
            // Without a listener nothing happens, not even the delete; with one, the old stored
            // row is deleted before the message is handed to onSendMessage.
            if (listener != null) {
                messageStore.deleteChatMessages(new long[]{messageBean.getId()});
                listener.onSendMessage(messageBean);
            }
        }
    }
}
