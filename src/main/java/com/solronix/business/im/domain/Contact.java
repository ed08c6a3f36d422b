/*
 * Holds the JID of a session's other side, fixed at construction; ChatSessionManager.registerChat
 * keys sessions by its bare form.
 */
package com.solronix.business.im.domain;

/**
 * The other side of a chat session: a member's or a group's JID.
 */
public class Contact {
    private final String jid;

    public Contact(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
