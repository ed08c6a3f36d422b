package com.solronix.business.tools.actionstatistics;

import android.content.Context;

/**
 * 用户行为统计: the actions of one app run, counted from init().
 */
public class ActionStatistics {
    private static volatile ActionStatistics instance;
    private final Context context;
    private long startTime;

    private ActionStatistics(Context context) {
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
}
