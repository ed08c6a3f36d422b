/*
 * Declares the session registry the screens reach through MessagerService2.getChatManager.
 * Sessions are looked up by JID, created on demand and announced to creation listeners.
 * registerChat lets a caller put a session in place for its peer.
 */
package com.solronix.business.im.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The chat sessions of the logged-in connection (im.chat.ChatSessionManager): one Chat2 a peer or
 * group JID.
 */
public interface ChatManager2 extends IInterface {

    /**
     * A new session with the JID (a group's JID joins its room); the listener gets its messages.
     */
    Chat2 createChat(String jid, ChatListener listener) throws RemoteException;

    /**
     * The session with the JID, or null while there is none.
     */
    Chat2 getChat(String jid) throws RemoteException;

    /**
     * Listeners hear about every session stored after they register, whether created here or
     * started by the peer.
     */
    void addChatCreationListener(ChatCreateListener listener) throws RemoteException;

    void removeChatCreationListener(ChatCreateListener listener) throws RemoteException;

    /**
     * Keeps the chat as the session with its peer or group, the one getChat hands back.
     */
    void registerChat(Chat2 chat) throws RemoteException;

    /**
     * Makes the manager its own binder for in-process callers.
     */
    abstract class Stub extends Binder implements ChatManager2 {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
