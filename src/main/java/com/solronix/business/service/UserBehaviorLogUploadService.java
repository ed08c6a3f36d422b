/*
 * Uploads user-behaviour log files in batches from a started service, then stops the service once
 * nothing is left to send. onCreate starts one background thread that runs uploadLoopTask. That
 * loop calls uploadBatchTask on the same thread, and the batch asks LogFileManager to upload up to
 * batchSize files. The callbacks set hasPending, which the loop reads after each pass to decide
 * whether to go again.
 */
package com.solronix.business.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solronix.business.tools.log.LogFileManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserBehaviorLogUploadService extends Service {

    private Thread uploadThread;

    /**
     * The number of files requested per batch. A batch that comes back with exactly this many
     * files is taken to mean more may remain.
     */
    private int batchSize = 20;

    /**
     * Shared by the loop thread and the upload callbacks. It starts true so the first pass always
     * runs, and every onStartCommand sets it true again.
     */
    private AtomicBoolean hasPending = new AtomicBoolean(true);
    private LogFileManager logUploader;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logUploader = LogFileManager.getInstance(getApplicationContext());
        uploadThread = new Thread(uploadLoopTask);
        uploadThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        hasPending.set(true);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    // 上传一批
    private Runnable uploadBatchTask = new Runnable() {
        @Override
        public void run() {

            logUploader.uploadLogs(new LogFileManager.UploadCallback() {
                // A new callback object is built on each pass, so this flag covers a single batch.
                // Either failure callback sets it.
                boolean failed = false;
                @Override
                public void onFileUploaded(File file) {
                    logUploader.handleUploadedLog(file);
                }

                @Override
                public void onBatchComplete(File[] uploadedFiles) {
                    // A null or short batch means the queue is drained: 7 files out of 20 stops
                    // the loop. A full batch keeps the loop going only if no file in it failed.
                    if (uploadedFiles == null || uploadedFiles.length != UserBehaviorLogUploadService.this.batchSize) {
                        hasPending.set(false);
                        return;
                    }
                    if (!failed) {
                        hasPending.set(true);
                    } else {
                        hasPending.set(false);
                    }
                }

                @Override
                public boolean onFileFail(File logFile, String errMsg) {
                    failed = true;
                    return false;
                }

                @Override
                public boolean onFileError(File logFile, Exception e) {
                    failed = true;
                    return false;
                }

            }, UserBehaviorLogUploadService.this, UserBehaviorLogUploadService.this.batchSize);
        }
    };
    // 上传循环,直到没有待上传的文件
    private Runnable uploadLoopTask = new Runnable() {
        @Override
        public void run() {
            // 循环上传直到无待上传文件为止
            while (true) {
                // The loop reads hasPending right after each run, so it acts on whatever the
                // callbacks have set by then. Batches of 20, 20 and 5 files give three passes and
                // then stopSelf.
                uploadBatchTask.run();
                if (hasPending.get()) {
                    continue;
                }
                break;
            }
            // 上传完毕关闭服务
            stopSelf();
        }
    };
}
