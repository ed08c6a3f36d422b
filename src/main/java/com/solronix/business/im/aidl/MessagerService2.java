/*
 * Declares the chat service's binder interface: access to the session manager, callback
 * registration, presence, sending, read and destruct receipts, and the login session key.
 * MessagerServiceStub attaches itself under a fixed descriptor, so asInterface returns the stub
 * when the binder belongs to this process.
 */
package com.solronix.business.im.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The chat service's binder (im.service.MessagerService) as the chat screens hold it: a
 * hand-written Binder/IInterface pair. The service runs in the app's process, so asInterface hands
 * back the service's own stub.
 */
public interface MessagerService2 extends IInterface {

    ChatManager2 getChatManager() throws RemoteException;

    void registerCallback(MessagerCallback callback) throws RemoteException;

    void unregisterCallback(MessagerCallback callback) throws RemoteException;

    void setPresence(int presence, String status) throws RemoteException;

    void refresh() throws RemoteException;

    void sendMessage(String message) throws RemoteException;

    boolean isLoggedIn() throws RemoteException;

    void sendDisplayedNotification(String to, String messageId, byte messageType) throws RemoteException;

    void sendDestructedNotification(String to, String messageId) throws RemoteException;

    /**
     * The session key the XMPP server gave at login (SASL success data), for the chat's HTTP calls.
     */
    String getPrivateKey() throws RemoteException;

    abstract class MessagerServiceStub extends Binder implements MessagerService2 {
        /**
         * attachInterface registers under this string and asInterface looks up by it, so the two
         * must match.
         */
        private static final String DESCRIPTOR = "com.solronix.business.im.aidl.MessagerService2";

        public MessagerServiceStub() {
            // Attaching the stub as its own local interface is what lets queryLocalInterface
            // return it for this binder.
            attachInterface(this, DESCRIPTOR);
        }

        public static MessagerService2 asInterface(IBinder binder) {
            // A null binder gives null. A binder from another process has no local interface, so
            // the lookup gives null there too rather than a proxy.
            return binder == null ? null : (MessagerService2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
