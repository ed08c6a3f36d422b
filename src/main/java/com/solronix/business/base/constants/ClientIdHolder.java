/*
 * Client-wide string constants for the chat: this client's XMPP name, which is a mutable field,
 * and the system message type.
 */
package com.solronix.business.base.constants;

/**
 * The name this client gives itself on the XMPP server: the resource of its JID and its service
 * discovery identity.
 */
public class ClientIdHolder {
    public static String clientId = "android";

    /**
     * The system messages' type, whose notification the system message screen takes away.
     */
    public static final String SYSTEM_MSG = "100";
}
