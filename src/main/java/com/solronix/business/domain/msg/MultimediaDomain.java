/*
 * Mutable attachment record of eight strings with no checks; sizes, durations and types are all
 * text. _id has only a setter, so nothing reads it back through this class. MsgBodyDomain's copy
 * constructor copies every field except filePath, mid and _id, so a field added here is left out
 * of sent copies unless that constructor copies it too.
 */
package com.solronix.business.domain.msg;

import java.io.Serializable;

/**
 * One attachment of a message. fileUrl is where the file is on the server, filePath where it is
 * on this device. mid is the id of the message it belongs to and _id its local row id; both are
 * only set locally. Every field is null until set.
 */
public class MultimediaDomain implements Serializable {
    private String _id;
    private String mid;
    private String fileName;
    private String filePath;
    /**
     * Kept as text, so a caller parses it before comparing or adding sizes.
     */
    private String fileSize;
    private String fileUrl;
    /**
     * Text as well; this class fixes no unit for it.
     */
    private String fileDuration;
    private String type;

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(String fileDuration) {
        this.fileDuration = fileDuration;
    }

    /**
     * The kind of file, for example "1" for a picture and "4" for a document.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
