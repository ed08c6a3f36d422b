/*
 * A singleton logger with a set of numbered switches. log() always prints to logcat and, once
 * switch 50 is on, also appends to the app log file through writeLog. Switches are turned on by a
 * typed command string or by remote control commands, and nothing in this class turns one off. The
 * static log() reads the instance without creating it, so nothing reaches the file until
 * getInstance has run.
 */
package com.solronix.business.tools.log;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solronix.business.domain.msg.ControlResultDetailDomain;
import com.solronix.business.service.LogUploadService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日志工具: log() prints to logcat; writeLog() appends to the app's log file (files/log/app.log).
 */
public class LogHelper {
    private static final String TAG = "LogHelper";
    private static volatile LogHelper instance;
    /**
     * Matches text such as **#10*50+anything#: the digits between the asterisk and the plus form
     * group 1, the switch number.
     */
    private static final Pattern COMMAND = Pattern.compile("^\\*\\*#10\\*(\\d+)\\+.*#$");
    private final Context context;
    /**
     * Log switches turned on by handleCommand; with 50 on, log() also writes to the log file.
     */
    private final Set<Integer> switches = new HashSet<>();

    private LogHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LogHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LogHelper.class) {
                if (instance == null) {
                    instance = new LogHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * The remote-control commands (ControlCommandDomain.op) that the push service can send.
     */
    public enum NET_CONTROL {
        /**
         * parseControl compares op text against these constant names, so renaming a constant
         * changes which op it accepts.
         */
        LOG_UPLOAD, LOG_WORK, LOG_ERROR, DATA_CLEAR, DATA_LOCK, UNKNOWN
    }

    public void info(String tag, String msg) {
        // Goes through the static log, so the tag becomes part of the message while the logcat tag
        // stays LogHelper.
        log(tag + ": " + msg);
    }

    public static void log(String msg) {
        // String.valueOf lets a null message print as "null".
        Log.d(TAG, String.valueOf(msg));
        LogHelper helper = instance;
        // With switch 50 on, file entries carry the LogHelper tag rather than the caller's tag.
        if (helper != null && helper.switches.contains(50)) {
            helper.writeLog(TAG, String.valueOf(msg), null);
        }
    }

    /**
     * Turns on the log switch that a command "**#10*NN+...#" names (NN); other text is ignored.
     */
    public synchronized void handleCommand(String command) {
        // A null command is matched as empty text and so ignored.
        Matcher matcher = COMMAND.matcher(command == null ? "" : command);
        if (matcher.matches()) {
            // Example: **#10*51+x# adds 51; the set ignores a repeat.
            switches.add(Integer.valueOf(matcher.group(1)));
            log("log switch " + matcher.group(1) + " on");
        }
    }

    /**
     * The command an op names (case does not matter); UNKNOWN for any other.
     */
    public NET_CONTROL parseControl(String op, String data) {
        for (NET_CONTROL control : NET_CONTROL.values()) {
            // op is trimmed and compared without regard to case, so " log_upload " yields
            // LOG_UPLOAD, and a null op falls through to UNKNOWN.
            if (control.name().equalsIgnoreCase(op == null ? "" : op.trim())) {
                return control;
            }
        }
        return NET_CONTROL.UNKNOWN;
    }

    /**
     * Carries out a log command (upload the logs, or turn on the work log (50) or the error log
     * (51)) and gives the detail of its result.
     */
    public ControlResultDetailDomain buildDetail(NET_CONTROL control) {
        // Other controls, such as DATA_CLEAR, change nothing here and still get an empty detail.
        if (control == NET_CONTROL.LOG_UPLOAD) {
            uploadLogs();
        } else if (control == NET_CONTROL.LOG_WORK || control == NET_CONTROL.LOG_ERROR) {
            synchronized (this) {
                // LOG_WORK turns on 50, which makes log() write to the file; LOG_ERROR turns on
                // 51.
                switches.add(control == NET_CONTROL.LOG_WORK ? 50 : 51);
            }
        }
        return new ControlResultDetailDomain();
    }

    /**
     * Starts LogUploadService, which sends the log files to the log server.
     */
    public void uploadLogs() {
        // The upload runs in the service; this call only starts it and returns.
        context.startService(new Intent(context, LogUploadService.class));
    }

    /**
     * Whether the usage log goes to the log server too: switch 60, which login turns on.
     */
    public synchronized boolean canUpload() {
        // Within this class only handleCommand can add 60, so a matching command is what turns it
        // on here.
        return switches.contains(60);
    }

    public File getLogFile() {
        File dir = new File(context.getFilesDir(), "log");
        // The folder is recreated if missing; LogFileManager lists this folder and renames app.log
        // aside before an upload.
        dir.mkdirs();
        return new File(dir, "app.log");
    }

    /**
     * One entry: time, tag, message and the stack trace of ex (if any).
     */
    public synchronized void writeLog(String tag, String msg, Throwable ex) {
        // Append mode under the lock keeps whole entries in order; each call opens and closes the
        // file.
        try (PrintWriter out = new PrintWriter(new FileWriter(getLogFile(), true))) {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe;
            // Locale.US keeps the digits ASCII.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            out.println(time + " " + tag + " " + msg);
            if (ex != null) {
                ex.printStackTrace(out);
            }
        } catch (IOException e) {
            // A failure goes only to logcat, and the entry is lost.
            Log.e(TAG, "writeLog", e);
        }
    }
}
