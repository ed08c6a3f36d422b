/*
 * Sends every uncaught exception in the process to one handler. getInstance builds it once, and
 * the constructor registers it as the default handler. On a crash it logs to Logcat and through
 * LogHelper, then kills the process.
 */
package com.solronix.business;

import android.content.Context;
import android.util.Log;

import com.solronix.business.tools.log.LogHelper;

/**
 * unhandle 异常捕获类
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static volatile CrashHandler instance;
    private Context context;

    private CrashHandler(Context context) {
        init(context);
    }

    /**
     * Double-checked locking on the volatile field. Only the first caller's context is kept; later
     * arguments are ignored.
     */
    public static CrashHandler getInstance(Context context){
        if(instance == null){
            synchronized (CrashHandler.class){
                if(instance == null){
                    instance = new CrashHandler(context);
                }
            }
        }
        return instance;
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("AppException",String.valueOf(ex.getMessage()));
        ex.printStackTrace();
        // Records the exception under the AndroidRuntime tag, using its class as the message,
        // before the process is killed.
        LogHelper.getInstance(context).writeLog("AndroidRuntime", ""+ex.getClass(), ex);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }


    /**
     * Stores the context and registers this as the default uncaught exception handler
     * @param context     Context
     */
    public void init(Context context) {
        this.context = context;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
}
