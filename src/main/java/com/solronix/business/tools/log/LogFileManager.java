/*
 * Uploads rotated log files to the log server in batches. takeBatch renames the live log aside and
 * collects the other files in its folder, oldest first; uploadLogs posts each one with the user
 * id, device code and folder name and reports every outcome through an UploadCallback. A
 * UserBehaviorLogUploadService context selects the usage log, and any other context selects the
 * app log. The callback decides whether a failing file stops the batch, and handleUploadedLog
 * deletes a sent file; uploadLogs itself deletes nothing.
 */
package com.solronix.business.tools.log;

import android.content.Context;

import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpApi;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.service.UserBehaviorLogUploadService;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日志文件管理: the log files waiting for the log server, the app's log (LogHelper, files/log) and
 * the usage log (ActionStatistics, files/behavior), sent there in batches, oldest first.
 */
public class LogFileManager {

    /**
     * What happens to each file of a batch; onFileFail/onFileError return whether the batch goes
     * on with its next file.
     */
    public interface UploadCallback {
        void onFileUploaded(File file);

        /**
         * The files the batch took (none: an empty array).
         */
        void onBatchComplete(File[] files);

        /**
         * The log server answered but did not take the file.
         */
        boolean onFileFail(File file, String errMsg);

        /**
         * The file could not be sent.
         */
        boolean onFileError(File file, Exception e);
    }

    private static volatile LogFileManager instance;
    private final Context context;

    private LogFileManager(Context context) {
        // Only the application context is kept, so the singleton never holds on to the service
        // that first created it.
        this.context = context.getApplicationContext();
    }

    public static LogFileManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LogFileManager.class) {
                if (instance == null) {
                    instance = new LogFileManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends up to batchSize waiting files to the log server, one upload each: the usage log's for
     * UserBehaviorLogUploadService (started only when switch 60 allows), the app log's otherwise.
     */
    public synchronized void uploadLogs(UploadCallback callback, Context context, int batchSize) {
        // The caller's class chooses the log. takeBatch then works from the singleton's stored
        // context, not from this parameter.
        File[] batch = takeBatch(batchSize, context instanceof UserBehaviorLogUploadService);
        RegistrationInfo info = RegistrationStore.getInfo(context);
        for (File file : batch) {
            Map<String, String> params = new HashMap<>();
            // Without registration info the userId is sent as an empty string.
            params.put("userId", info == null ? "" : info.getUserId());
            params.put("deviceCode", YMengApp.getDeviceCode());
            // The folder name, log or behavior, tells the server which log the file came from.
            params.put("type", file.getParentFile().getName());
            params.put("fileName", file.getName());
            boolean goOn;
            try {
                HttpBase result = HttpApi.uploadFile(ServerEndpoints.buildUrl("/lcs/c/log/upload", 8, 1), params, file,
                        String.valueOf(System.currentTimeMillis()));
                // Three outcomes: code 200 succeeds; a null result or any other positive code is a
                // refusal; zero or a negative code is treated as a transport error with a made-up
                // IOException.
                if (result != null && result.getCode() == 200) {
                    callback.onFileUploaded(file);
                    goOn = true;
                } else if (result == null || result.getCode() > 0) {
                    // A null result gives the callback an empty message.
                    goOn = callback.onFileFail(file, result == null ? "" : result.getMsg());
                } else {
                    goOn = callback.onFileError(file, new IOException("upload failed: " + result.getCode()));
                }
            } catch (Exception e) {
                goOn = callback.onFileError(file, e);
            }
            // Stopping leaves the remaining files of the batch on disk for a later call.
            if (!goOn) {
                break;
            }
        }
        // Called with the whole batch, including files that failed or were skipped after a stop.
        callback.onBatchComplete(batch);
    }

    /**
     * A sent file is removed.
     */
    public void handleUploadedLog(File file) {
        file.delete();
    }

    /**
     * The files being written are first moved aside (name.time), so that what is sent is complete
     * and later entries go to a new file.
     */
    private File[] takeBatch(int batchSize, boolean usageLog) {
        List<File> files = new ArrayList<>();
        File active = usageLog ? ActionStatistics.getInstance(context).getLogFile() : LogHelper.getInstance(context).getLogFile();
        // An empty live file is not rotated, so a quiet period adds no empty files; a non-empty
        // app.log becomes app.log.<current millis>.
        if (active.length() > 0) {
            active.renameTo(new File(active.getPath() + "." + System.currentTimeMillis()));
        }
        // Every other file in the folder counts, whether a rotated copy or anything else placed
        // there.
        for (File f : active.getParentFile().listFiles()) {
            if (!f.getName().equals(active.getName())) {
                files.add(f);
            }
        }
        File[] all = files.toArray(new File[0]);
        // Sorting by modification time puts the oldest first: a batch of 3 from five files takes
        // the three oldest.
        Arrays.sort(all, Comparator.comparingLong(File::lastModified));
        // A batchSize larger than the file count returns all the files, and zero returns an empty
        // array.
        return Arrays.copyOf(all, Math.min(batchSize, all.length));
    }
}
