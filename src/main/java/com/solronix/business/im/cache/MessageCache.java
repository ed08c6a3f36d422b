/*
 * Holds one map for the whole process, reached through getInstance, that both the one-to-one
 * message views and the chat screen read and write. A ConcurrentHashMap lets callers on different
 * threads use it without their own locking. getMessageMap and getPendingMessages return the same
 * object.
 */
package com.solronix.business.im.cache;

import com.solronix.business.im.domain.MessageBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one-to-one chat's messages in flight, by message id: those the message views hand to the
 * chat screen to fetch or upload their annex, and those the chat screen is uploading or fetches
 * again. One map under both names, since the views put a message in it for the screen to find.
 */
public class MessageCache {

    private static final MessageCache INSTANCE = new MessageCache();

    /**
     * ConcurrentHashMap accepts no null keys or values, so putting a null message here throws.
     */
    private final Map<Long, MessageBean> messageMap = new ConcurrentHashMap<>();

    public static MessageCache getInstance() {
        return INSTANCE;
    }

    public Map<Long, MessageBean> getMessageMap() {
        return messageMap;
    }

    /**
     * The same map as getMessageMap, so a message put through one name can be found through the
     * other.
     */
    public Map<Long, MessageBean> getPendingMessages() {
        return messageMap;
    }
}
