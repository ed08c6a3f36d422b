/*
 * A response extending HttpBase whose data field carries a FileUri; it stays null until setData is
 * called.
 */
package com.solronix.business.domain.http;

public class HttpUploadHeadPicDomain extends HttpBase {

    private FileUri data;

    public FileUri getData() {
        return data;
    }

    public void setData(FileUri data) {
        this.data = data;
    }
}
