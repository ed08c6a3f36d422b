/*
 * Describes one file for a multipart upload and offers two ways to read it. getStream opens a
 * FileInputStream once and caches it in the stream field. getBytes opens its own stream on every
 * call and reads the whole file into memory. The names and the content type are only stored and
 * returned, and getContentType fills in the default type when none was given.
 */
package com.solronix.business.im.domain.upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 表单上传中的一个文件部分: 表单字段名、文件名、文件本身与内容类型。
 * getStream() 每次返回同一个流, 读完关闭后不能再次发送。
 */
public class FilePart {
    private final String fileName;
    private final File file;
    private final String name;
    private final String contentType;
    /**
     * Cached by getStream and null until the first open succeeds, so a failed open is tried again
     * on the next call.
     */
    private InputStream stream;

    /**
     * @param fileName    文件名
     * @param file        要上传的文件
     * @param name        表单字段名
     * @param contentType 内容类型, null 时为 application/octet-stream
     */
    public FilePart(String fileName, File file, String name, String contentType) {
        this.fileName = fileName;
        this.file = file;
        this.name = name;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return file.getPath();
    }

    public File getFilePath() {
        return file;
    }

    public String getContentType() {
        return contentType == null ? "application/octet-stream" : contentType;
    }

    /**
     * 文件的输入流, 首次调用时打开; 文件打不开时为 null。
     */
    public InputStream getStream() {
        if (stream == null) {
            try {
                stream = new FileInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stream;
    }

    /**
     * 文件的全部内容; 读取失败时为空数组。
     */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes this private stream even when a read fails; it is separate
        // from the cached stream.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return out.toByteArray();
    }
}
