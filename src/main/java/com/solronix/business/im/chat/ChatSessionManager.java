/*
 * Keeps one ChatStub per bare JID for the logged-in connection and announces each new session to
 * the registered ChatCreateListeners. One-to-one sessions reach the map only through the Smack
 * ChatManagerListener installed in the constructor, which runs both when createChat starts a chat
 * and when a peer's first message does. Group sessions are joined and stored directly in
 * createChat. registerChat lets a caller put its own ChatStub in place. Code that touches the map
 * synchronizes on it, and broadcasts synchronize on the listener list.
 */
package com.solronix.business.im.chat;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.im.aidl.Chat2;
import com.solronix.business.im.aidl.ChatCreateListener;
import com.solronix.business.im.aidl.ChatListener;
import com.solronix.business.im.aidl.ChatManager2;
import com.solronix.business.im.listener.ChatEventHandler;
import com.solronix.business.im.media.ConferenceUtils;
import com.solronix.business.im.service.MessagerService;
import com.solronix.business.tools.JidUtils;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat sessions of the logged-in connection, one ChatStub a bare JID: a one-to-one chat over
 * Smack's ChatManager (started here or by the peer's first message), or a group's room at the
 * conference service, joined under the user's id as nickname.
 */
public class ChatSessionManager extends ChatManager2.Stub {
    private static final String TAG = "ChatSessionManager";

    private final ChatManager chatManager;
    private final MessagerService service;
    private final String userJid;
    private final AppVersionStore messageStore;
    private final ChatEventHandler eventHandler;
    /**
     * Keyed by bare JID with the resource stripped, so "a@host/phone" and "a@host/pc" share one
     * entry. A new session for the same key replaces the old one.
     */
    private final Map<String, ChatStub> chats = new HashMap<String, ChatStub>();
    /**
     * RemoteCallbackList keys listeners by binder, so registering the same listener twice still
     * leaves one entry.
     */
    private final RemoteCallbackList<ChatCreateListener> createListeners = new RemoteCallbackList<ChatCreateListener>();

    public ChatSessionManager(ChatManager chatManager, MessagerService service, String userJid,
                              AppVersionStore messageStore, ChatEventHandler eventHandler) {
        this.chatManager = chatManager;
        this.service = service;
        this.userJid = userJid;
        this.messageStore = messageStore;
        this.eventHandler = eventHandler;
        // Installed once per manager and never removed here; this listener is the only place that
        // creates one-to-one stubs.
        chatManager.addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                if (ConferenceUtils.isConferenceJid(StringUtils.parseBareAddress(chat.getParticipant()))) {
                    return; // a room's event notes come as private messages: the room's own session stays
                }
                ChatStub stub = new ChatStub(chat, ChatSessionManager.this.messageStore, ChatSessionManager.this.eventHandler);
                synchronized (chats) {
                    // Replaces any earlier stub for that peer, so getChat afterwards returns the
                    // newest session.
                    chats.put(StringUtils.parseBareAddress(chat.getParticipant()), stub);
                }
                // Listeners are told only after the stub is in the map, so a listener that calls
                // getChat finds it.
                notifyCreated(stub, createdLocally);
            }
        });
    }

    @Override
    public Chat2 createChat(String jid, ChatListener listener) throws RemoteException {
        // Stripped to the bare JID so createChat uses the same key as getChat and the Smack
        // listener.
        String bare = StringUtils.parseBareAddress(jid);
        ChatStub stub;
        if (ConferenceUtils.isConferenceJid(bare)) {
            MultiUserChat room = new MultiUserChat(service.getConnection(), bare);
            DiscussionHistory history = new DiscussionHistory();
            // Asks the room to send at most 50 earlier messages when the user joins.
            history.setMaxStanzas(50);
            try {
                // Joins under the user part of the user's JID as nickname, with no password. The
                // call blocks until the room answers or Smack's packet reply timeout runs out.
                room.join(JidUtils.parseUserName(userJid), null, history, SmackConfiguration.getPacketReplyTimeout());
            } catch (XMPPException e) {
                Log.e(TAG, "Cannot join " + bare, e);
                // On a failed join nothing is stored or announced, and the caller gets null.
                return null;
            }
            // Every createChat for a room joins again and replaces the stored stub.
            stub = new ChatStub(room, userJid, messageStore, eventHandler);
            synchronized (chats) {
                chats.put(bare, stub);
            }
            notifyCreated(stub, true);
        } else {
            // Smack tells its chat listeners from inside createChat, so the constructor's listener
            // has already stored the new stub when the lookup below runs. The returned Chat is not
            // kept here.
            chatManager.createChat(bare, null);
            synchronized (chats) {
                stub = chats.get(bare);
            }
        }
        // A null stub from a failed join, or a null listener, skips adding the listener.
        if (stub != null && listener != null) {
            stub.addListener(listener);
        }
        return stub;
    }

    @Override
    public Chat2 getChat(String jid) {
        synchronized (chats) {
            return chats.get(StringUtils.parseBareAddress(jid));
        }
    }

    @Override
    public void addChatCreationListener(ChatCreateListener listener) {
        if (listener != null) {
            createListeners.register(listener);
        }
    }

    @Override
    public void registerChat(Chat2 chat) throws RemoteException {
        synchronized (chats) {
            // Only ChatStub sessions can be registered; any other Chat2 throws ClassCastException.
            // The entry is keyed by the bare form of the contact's JID and replaces any session
            // already there.
            chats.put(StringUtils.parseBareAddress(chat.getContact().getJid()), (ChatStub) chat);
        }
    }

    @Override
    public void removeChatCreationListener(ChatCreateListener listener) {
        if (listener != null) {
            createListeners.unregister(listener);
        }
    }

    /**
     * Tells every creation listener about a newly stored session, one at a time, on the caller's
     * thread.
     */
    private void notifyCreated(Chat2 chat, boolean createdLocally) {
        // RemoteCallbackList allows only one broadcast at a time, so concurrent notifications wait
        // for each other on the list.
        synchronized (createListeners) {
            int count = createListeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    // A RemoteException from one listener is logged, and the remaining listeners
                    // are still told.
                    createListeners.getBroadcastItem(i).onChatCreated(chat, createdLocally);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e);
                }
            }
            // Must follow beginBroadcast even when listeners fail, or the next broadcast cannot
            // begin.
            createListeners.finishBroadcast();
        }
    }
}
