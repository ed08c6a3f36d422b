/*
 * Declares what a chat session offers the screens: listeners for its incoming messages, the peer
 * contact, typing and chat state, and sending. BaseChatSession makes an implementation its own
 * binder, so a session is passed around as the object itself within the process.
 */
package com.solronix.business.im.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.solronix.business.im.domain.Contact;
import com.solronix.business.im.domain.MessageItem;

/**
 * One chat session, with a member or a group (im.chat.ChatStub).
 */
public interface Chat2 extends IInterface {

    void addListener(ChatListener listener) throws RemoteException;

    void removeListener(ChatListener listener) throws RemoteException;

    Contact getContact() throws RemoteException;

    String getChatState() throws RemoteException;

    boolean isTyping() throws RemoteException;

    void setTyping(boolean typing) throws RemoteException;

    void setChatState(String chatState) throws RemoteException;

    /**
     * Sends the item; false when it could not go out.
     */
    boolean sendMessage(MessageItem msg) throws RemoteException;

    /**
     * Sends the item asking for the events of a self-destructing message.
     */
    boolean sendMessageWithEvents(MessageItem msg) throws RemoteException;

    boolean isGroupChat() throws RemoteException;

    /**
     * Implementations extend this so that asBinder returns the session itself; it defines no
     * transaction handling of its own.
     */
    abstract class BaseChatSession extends Binder implements Chat2 {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
