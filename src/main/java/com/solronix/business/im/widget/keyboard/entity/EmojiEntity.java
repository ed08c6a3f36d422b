/*
 * A plain value holder for one emoji, filled once through the three-argument constructor and only
 * read afterwards; the no-argument constructor leaves both strings null and eventType zero.
 */
package com.solronix.business.im.widget.keyboard.entity;

/**
 * One emoji: its code in the text ("[微笑]", desc), the drawable it shows (fileName) and its
 * EmojiType (eventType: a plain emoji, the delete key, or a user-defined one).
 */
public class EmojiEntity {

    /**
     * Holds an EmojiType constant; EmojisPageView builds its delete cell with FACE_TYPE_DEL.
     */
    private long eventType;
    private String fileName;
    private String desc;

    public EmojiEntity() {
    }

    public EmojiEntity(long eventType, String fileName, String desc) {
        this.eventType = eventType;
        this.fileName = fileName;
        this.desc = desc;
    }

    public long getEventType() {
        return eventType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDesc() {
        return desc;
    }
}
