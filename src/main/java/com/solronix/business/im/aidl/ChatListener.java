/*
 * Callback a session calls for its incoming messages and for changes in the peer's chat state,
 * with the session passed along so one listener can serve several sessions.
 */
package com.solronix.business.im.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.solronix.business.im.domain.MessageItem;

/**
 * Told of a chat session's incoming messages (after they are stored) and of the peer's chat state.
 */
public interface ChatListener extends IInterface {

    void onMessageReceived(Chat2 chat, MessageItem item) throws RemoteException;

    void onStateChanged(Chat2 chat) throws RemoteException;

    /**
     * Both callbacks have empty bodies, so a subclass overrides only the one it needs; asBinder
     * returns the adapter itself for in-process use.
     */
    abstract class Adapter extends Binder implements ChatListener {
        @Override
        public void onMessageReceived(Chat2 chat, MessageItem item) throws RemoteException {
        }

        @Override
        public void onStateChanged(Chat2 chat) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
