/*
 * Declares the notifications the chat service sends to registered screens: refreshes,
 * incoming-message summaries, login status, data changes and per-message state changes.
 */
package com.solronix.business.im.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the chat service tells the screens that registered with it (MessagerService2.registerCallback).
 */
public interface MessagerCallback extends IInterface {

    void onRefresh() throws RemoteException;

    void onMessageReceived(int type, int count, String from, String body, int chatType, int unread, int total)
            throws RemoteException;

    /**
     * 1 logged in, 0 offline, negative: the login was refused (see MessagerService.login()).
     */
    void onLoginStatusChanged(int status) throws RemoteException;

    void onDataChanged() throws RemoteException;

    /**
     * reason: 1 sent, 2 delivered, 3 displayed, 25 revoked here, 26 being revoked, 27 revoked by the
     * receiver, 32 destructed.
     */
    void onMessageStateChanged(String messageId, int reason, int messageType) throws RemoteException;

    /**
     * Screens subclass this so the object they register is its own binder.
     */
    abstract class CallbackStub extends Binder implements MessagerCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
