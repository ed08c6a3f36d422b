/*
 * A Gson target for the upload answer: fields are filled by name from the JSON, and any missing
 * field stays null, or 0 for fileSize.
 */
package com.solronix.business.im.http.domain;

/**
 * The media server's answer to a chat upload: code "200" and the stored file's URL.
 */
public class HttpUploadFileRespDomain {

    private String code;
    private String msg;
    private FileData data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public FileData getData() {
        return data;
    }

    /**
     * Maps the JSON data object; when the answer has no data, getData() returns null.
     */
    public static class FileData {
        private String fileUrl;
        private String fileName;
        private long fileSize;

        public String getFileUrl() {
            return fileUrl;
        }

        public String getFileName() {
            return fileName;
        }

        public long getFileSize() {
            return fileSize;
        }
    }
}
