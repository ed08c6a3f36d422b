/*
 * Stand-in for AigeStudio's downloader library (cn.aigestudio.downloader), which no registry
 * serves: what a download tells its caller, on the main thread. a(fileName, contentLength) when
 * the answer starts, a(int) the percentage done, a(File) the finished file, a(int code, String)
 * an error with the HTTP status (or -1), asked first: true when the caller has dealt with it,
 * else a(String) follows with the error.
 */
package cn.aigestudio.downloader.c;

import java.io.File;

public interface b {
    void a(String fileName, String contentLength);

    void a(int progress);

    void a(File file);

    boolean a(int errorCode, String errorInfo);

    void a(String errorInfo);
}
