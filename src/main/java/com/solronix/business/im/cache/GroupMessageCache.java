/*
 * Holds one map for the whole process, reached through getInstance, that both the group message
 * views and the group chat screen read and write. It is a ConcurrentHashMap so callers on
 * different threads can use it without their own locking. getMessageMap and getCache return the
 * same object.
 */
package com.solronix.business.im.cache;

import com.solronix.business.im.domain.MessageBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The group chat's messages in flight, by message id: those the message views hand to the group
 * chat screen to fetch or upload their annex, and those the screen is uploading or downloading.
 * One map under both names, since the views put a message in it for the screen to find.
 */
public class GroupMessageCache {

    private static final GroupMessageCache INSTANCE = new GroupMessageCache();

    /**
     * ConcurrentHashMap accepts no null keys or values, so putting a null message here throws.
     */
    private final Map<Long, MessageBean> messageMap = new ConcurrentHashMap<>();

    public static GroupMessageCache getInstance() {
        return INSTANCE;
    }

    public Map<Long, MessageBean> getMessageMap() {
        return messageMap;
    }

    /**
     * The same map as getMessageMap, so a message put through one name can be found through the
     * other.
     */
    public Map<Long, MessageBean> getCache() {
        return messageMap;
    }
}
