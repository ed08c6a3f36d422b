/*
 * A process-wide singleton that appends one comma-separated line per recorded action to a log file
 * in the app's files folder. Each line carries the wall time, the time since the last init or
 * start, and the current user. init and start both reset the reference time, and setUser changes
 * the user for later records. LogFileManager takes this file away for upload by renaming it.
 */
package com.solronix.business.tools.actionstatistics;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 用户行为统计: each recorded action code is appended, with its time and the user it belongs to,
 * to the behaviour log (files/behavior/actions.log).
 */
public class ActionStatistics {
    private static volatile ActionStatistics instance;
    private final Context context;
    /**
     * Zero until init or start runs, in which case the elapsed column equals the wall time.
     */
    private long startTime;
    private String user = "";

    private ActionStatistics(Context context) {
        // Only the application context is kept, so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public static ActionStatistics getInstance(Context context) {
        if (instance == null) {
            synchronized (ActionStatistics.class) {
                if (instance == null) {
                    instance = new ActionStatistics(context);
                }
            }
        }
        return instance;
    }

    /**
     * Starts the run that later records belong to.
     */
    public void init() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Starts a new run (a new screen session) from now.
     */
    public void start() {
        init();
    }

    public void setUser(String user) {
        this.user = user == null ? "" : user;
    }

    public File getLogFile() {
        File dir = new File(context.getFilesDir(), "behavior");
        // mkdirs runs on every call, so the folder comes back if it was removed.
        dir.mkdirs();
        return new File(dir, "actions.log");
    }

    /**
     * Appends one line: time, milliseconds since the run started, user, action code.
     */
    public synchronized void record(String code) {
        // synchronized stops lines from different threads interleaving, and the file is opened in
        // append mode for each record. Example: a start at 1000 and a record at 1500 for user u
        // with code c writes "1500,500,u,c".
        long now = System.currentTimeMillis();
        try (FileWriter out = new FileWriter(getLogFile(), true)) {
            out.write(now + "," + (now - startTime) + "," + user + "," + code + "\n");
        } catch (IOException e) {
            // A failed write is logged and the action is dropped.
            Log.e("ActionStatistics", "record", e);
        }
    }
}
