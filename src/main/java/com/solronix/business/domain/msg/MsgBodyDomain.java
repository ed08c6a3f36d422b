/*
 * Message body filled either by its six-argument constructor or field by field, and copied for
 * sending by the copy constructor. The notice fields have setters, but getNoticeSender is the only
 * notice getter, so the create and expiry times cannot be read back through this class. Getters
 * hand out stored references, so the list from getAnnex is the live list.
 */
package com.solronix.business.domain.msg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Body of a pushed message and of a chat message, which sends it as JSON. The notice fields are
 * only set when a pushed message is forwarded into a chat. Every field is null until set.
 */
public class MsgBodyDomain implements Serializable {
    private String type;
    private String category;
    private String title;
    private List<MultimediaDomain> annex;
    private String content;
    private String redirectUrl;
    private String noticeSender;
    private String noticeCreateTime;
    private String noticeExpTime;

    /**
     * Leaves every field null.
     */
    public MsgBodyDomain() {
    }

    /**
     * The annex list is held by reference, not copied, and the three notice fields stay null.
     */
    public MsgBodyDomain(String type, String category, String title, List<MultimediaDomain> annex,
                         String content, String redirectUrl) {
        this.type = type;
        this.category = category;
        this.title = title;
        this.annex = annex;
        this.content = content;
        this.redirectUrl = redirectUrl;
    }

    /**
     * A copy to send, so later changes to the original do not reach it. Attachments are copied
     * without their local filePath, mid and _id: a receiver takes an attachment that has a
     * filePath for one it has already downloaded.
     */
    public MsgBodyDomain(MsgBodyDomain other) {
        // other must not be null, since its fields are read directly. Strings are shared rather
        // than copied, which is enough because String is immutable.
        this.type = other.type;
        this.category = other.category;
        this.title = other.title;
        this.content = other.content;
        this.redirectUrl = other.redirectUrl;
        this.noticeSender = other.noticeSender;
        this.noticeCreateTime = other.noticeCreateTime;
        this.noticeExpTime = other.noticeExpTime;
        // A null annex stays null in the copy; a non-null one becomes a new list of the same
        // length with null entries kept, so [a, null, b] becomes [copy of a, null, copy of b] and
        // indexes match the original.
        if (other.annex != null) {
            this.annex = new ArrayList<>();
            for (MultimediaDomain item : other.annex) {
                if (item == null) {
                    this.annex.add(null);
                    continue;
                }
                // Only these five fields are set, so the new object keeps filePath, mid and _id at
                // null.
                MultimediaDomain copy = new MultimediaDomain();
                copy.setFileName(item.getFileName());
                copy.setFileSize(item.getFileSize());
                copy.setFileUrl(item.getFileUrl());
                copy.setFileDuration(item.getFileDuration());
                copy.setType(item.getType());
                this.annex.add(copy);
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public List<MultimediaDomain> getAnnex() {
        return annex;
    }

    public void setAnnex(List<MultimediaDomain> annex) {
        this.annex = annex;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getNoticeSender() {
        return noticeSender;
    }

    public void setNoticeSender(String noticeSender) {
        this.noticeSender = noticeSender;
    }

    public void setNoticeCreateTime(String noticeCreateTime) {
        this.noticeCreateTime = noticeCreateTime;
    }

    public void setNoticeExpTime(String noticeExpTime) {
        this.noticeExpTime = noticeExpTime;
    }
}
