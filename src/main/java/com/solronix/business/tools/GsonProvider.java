/*
 * Lazily creates one shared holder of a Gson instance with double-checked locking; the volatile
 * field makes every thread see a fully constructed instance.
 */
package com.solronix.business.tools;

import com.google.gson.Gson;

/**
 * 全局共用的 Gson 实例
 */
public class GsonProvider {
    private static volatile GsonProvider instance;
    private final Gson gson = new Gson();

    public static GsonProvider getInstance() {
        if (instance == null) {
            synchronized (GsonProvider.class) {
                if (instance == null) {
                    instance = new GsonProvider();
                }
            }
        }
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
