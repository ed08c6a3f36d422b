/*
 * Uploads log files in batches on one worker thread started in onCreate. Each pass asks
 * LogFileManager to upload up to batchSize files, and the callback decides whether another pass is
 * needed. The loop stops after a short or failed batch and then stops the service. The uploading
 * flag is shared between the worker, the callback and onStartCommand.
 */
package com.solronix.business.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solronix.business.tools.log.LogFileManager;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 日志上传服务，负责分批上传日志文件
 */
public class LogUploadService extends Service {

    private LogFileManager logManager;
    /**
     * A batch that comes back exactly this size is taken to mean more files may remain.
     */
    private int batchSize = 20;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private Thread worker;

    @Override
    public void onCreate() {
        super.onCreate();
        logManager = LogFileManager.getInstance(getApplicationContext());
        worker = new Thread(uploadLoop);
        worker.start();
    }

    /**
     * Starts true, but the do-while runs one pass regardless, so the initial value only matters to
     * onStartCommand races.
     */
    private AtomicBoolean uploading = new AtomicBoolean(true);

    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            logManager.uploadLogs(new LogFileManager.UploadCallback() {
                // A fresh callback, and so a fresh flag, is created on each pass, so one failure
                // ends only the current run of the loop.
                boolean failed = false;

                @Override
                public void onFileUploaded(File f) {
                    logManager.handleUploadedLog(f);
                }

                @Override
                public void onBatchComplete(File[] fileArray) {
                    // For example, 20 files with no failure lead to another pass, while 7 files,
                    // or 20 with one failure, end the loop.
                    if (fileArray != null && fileArray.length == batchSize && !failed) {
                        uploading.set(true);
                    } else {
                        uploading.set(false);
                    }
                }

                @Override
                public boolean onFileFail(File f, String result) {
                    // Setting failed makes onBatchComplete end the loop after this batch. The
                    // return value is passed back to LogFileManager.
                    failed = true;
                    return false;
                }

                @Override
                public boolean onFileError(File f, Exception e) {
                    failed = true;
                    return false;
                }
            }, LogUploadService.this, batchSize);

        }
    };

    private Runnable uploadLoop = new Runnable() {
        @Override
        public void run() {
            // do-while guarantees at least one pass per worker thread.
            do {
                uploadTask.run();
            } while (uploading.get());
            // Called from the worker thread once the flag is false.
            stopSelf();
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request while the worker is still looping sets the flag again, so at least one
        // more pass follows the current batch.
        uploading.set(true);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
