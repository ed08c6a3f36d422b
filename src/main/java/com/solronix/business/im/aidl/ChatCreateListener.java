/*
 * Callback that ChatSessionManager broadcasts for every session it stores: a joined room, or a
 * one-to-one chat started here or by a peer's message.
 */
package com.solronix.business.im.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told when a chat session starts, by this side (createdLocally) or by a message from the peer.
 */
public interface ChatCreateListener extends IInterface {

    void onChatCreated(Chat2 chat, boolean createdLocally) throws RemoteException;

    /**
     * Supplies only asBinder; subclasses still implement onChatCreated.
     */
    abstract class Adapter extends Binder implements ChatCreateListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
