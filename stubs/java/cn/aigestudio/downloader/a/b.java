/*
 * Stand-in for AigeStudio's downloader library (cn.aigestudio.downloader), which no registry
 * serves: a small working downloader. b.a(context) is the single manager; a(url, dir, fileName,
 * listener) fetches the URL over HTTP on a thread of its own into dir/fileName (written to a
 * ".part" file first, so a failed download leaves no file) and tells the listener.
 */
package cn.aigestudio.downloader.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class b {
    private static b instance;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private b() {
    }

    public static synchronized b a(Context context) {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    public void a(final String url, final String dir, final String fileName, final cn.aigestudio.downloader.c.b listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(url, dir, fileName, listener);
            }
        });
    }

    private void download(String url, String dir, final String fileName, final cn.aigestudio.downloader.c.b listener) {
        final File target = new File(dir, fileName);
        File part = new File(dir, fileName + ".part");
        HttpURLConnection conn = null;
        try {
            target.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            final int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                fail(listener, status, "HTTP " + status);
                return;
            }
            final long length = conn.getContentLengthLong();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(fileName, String.valueOf(length));
                }
            });
            long done = 0;
            int lastPercent = -1;
            // The whole body comes over one connection on one pool thread, whereas the library
            // splits a download across several threads.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    final int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.a(percent);
                            }
                        });
                    }
                }
            }
            if (!part.renameTo(target)) {
                throw new java.io.IOException("cannot move " + part + " to " + target);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(target);
                }
            });
        } catch (Exception e) {
            // A failure deletes the partial file, so a retry starts again from the first byte; the
            // library instead keeps a download's progress so that it can resume.
            part.delete();
            fail(listener, -1, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void fail(final cn.aigestudio.downloader.c.b listener, final int code, final String error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!listener.a(code, error)) {
                    listener.a(error);
                }
            }
        });
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
