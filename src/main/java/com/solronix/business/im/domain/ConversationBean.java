/*
 * A mutable row model for ConversationAdapter. Only the name, unread count and draft have setters;
 * the peer, kind, last message, time and pinned flag stay as constructed.
 */
package com.solronix.business.im.domain;

/**
 * One row of the conversation list: the peer (a member's user id or a group's id), the name
 * shown, the kind (500 a group, 200 a member), the last message and its time, the unread count,
 * whether it is pinned to the top and the text left unsent (draft).
 */
public class ConversationBean {

    private String userId;
    private String userName;
    private int contactType;
    private String lastMessage;
    private long lastTime;
    private int unread;
    /**
     * Decides the row's view type and background in ConversationAdapter.
     */
    private boolean top;
    /**
     * The constructor turns a null draft into "". ConversationAdapter checks it with
     * TextUtils.isEmpty, so null and "" both mean no draft.
     */
    private String draft = "";

    public ConversationBean(String userId, String userName, int contactType, String lastMessage, long lastTime,
                            int unread, boolean top, String draft) {
        this.userId = userId;
        this.userName = userName;
        this.contactType = contactType;
        this.lastMessage = lastMessage;
        this.lastTime = lastTime;
        this.unread = unread;
        this.top = top;
        this.draft = draft == null ? "" : draft;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getContactType() {
        return contactType;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public long getLastTime() {
        return lastTime;
    }

    public int getUnread() {
        return unread;
    }

    /**
     * ConversationAdapter shows the count only when it is above 0.
     */
    public void setUnread(int unread) {
        this.unread = unread;
    }

    public boolean isTop() {
        return top;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }
}
