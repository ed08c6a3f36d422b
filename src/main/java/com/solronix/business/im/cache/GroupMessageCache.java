package com.solronix.business.im.cache;

import com.solronix.business.im.domain.MessageBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The group chat's messages in flight, by message id: those whose annex the message views are
 * fetching (messageMap) and those the group chat screen is uploading or downloading (cache).
 */
public class GroupMessageCache {

    private static final GroupMessageCache INSTANCE = new GroupMessageCache();

    private final Map<Long, MessageBean> messageMap = new ConcurrentHashMap<>();
    private final Map<Long, MessageBean> cache = new ConcurrentHashMap<>();

    public static GroupMessageCache getInstance() {
        return INSTANCE;
    }

    public Map<Long, MessageBean> getMessageMap() {
        return messageMap;
    }

    public Map<Long, MessageBean> getCache() {
        return cache;
    }
}
