package com.solronix.business.im.cache;

import com.solronix.business.im.domain.MessageBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one-to-one chat's messages in flight, by message id: those whose annex the message views
 * are fetching (messageMap) and those the chat screen is still uploading or will fetch again
 * (pendingMessages).
 */
public class MessageCache {

    private static final MessageCache INSTANCE = new MessageCache();

    private final Map<Long, MessageBean> messageMap = new ConcurrentHashMap<>();
    private final Map<Long, MessageBean> pendingMessages = new ConcurrentHashMap<>();

    public static MessageCache getInstance() {
        return INSTANCE;
    }

    public Map<Long, MessageBean> getMessageMap() {
        return messageMap;
    }

    public Map<Long, MessageBean> getPendingMessages() {
        return pendingMessages;
    }
}
