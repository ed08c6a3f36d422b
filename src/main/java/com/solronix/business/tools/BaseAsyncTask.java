/*
 * Wraps a private AsyncTask and forwards its background work, result and cancellation to the
 * subclass's overridable methods. Each instance owns exactly one inner task, so like AsyncTask it
 * can be executed only once. Before launching, asStrings turns an all-string Object[] into a
 * String[], so subclasses can cast their parameters.
 */
package com.solronix.business.tools;

import android.os.AsyncTask;

/**
 * 异步任务基类, 用法同 AsyncTask: doInBackground 在后台线程执行, onPostExecute 在主线程收到结果。
 * 以原始类型调用 execute("") 时, 编译器传入的是 Object[]; 这里把全是字符串的 Object[] 换成 String[],
 * 所以子类可以在 doInBackground 里把参数强转为 String[]。
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

    /**
     * The inner task is typed on Object, so it accepts whatever array asStrings returns.
     */
    private final AsyncTask<Object, Progress, Result> task = new AsyncTask<Object, Progress, Result>() {
        @SuppressWarnings("unchecked")
        @Override
        protected Result doInBackground(Object... params) {
            // The unchecked cast works because the array keeps its runtime type (a String[] after
            // conversion); a subclass casting to String[] fails if any argument was not a string.
            return BaseAsyncTask.this.doInBackground((Params[]) params);
        }

        @Override
        protected void onPostExecute(Result result) {
            BaseAsyncTask.this.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            BaseAsyncTask.this.onCancelled();
        }
    };

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    /**
     * 与 AsyncTask.execute 相同, 按提交顺序逐个执行。
     */
    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> execute(Params... params) {
        task.execute(asStrings(params));
        return this;
    }

    /**
     * 在线程池中执行, 不等待之前提交的任务。
     */
    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> executeTask(Params... params) {
        // Runs alongside other tasks on the shared pool, unlike execute, which queues behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, asStrings(params));
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return task.isCancelled();
    }

    private static Object[] asStrings(Object[] params) {
        // Only an exact Object[] is converted; arrays already of a narrower type pass through
        // unchanged.
        if (params == null || params.getClass() != Object[].class) {
            return params;
        }
        String[] strings = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            // One non-string element keeps the original array, while nulls are allowed and stay
            // null. Example: {"a", null} becomes a String[] of two, but {"a", 1} is returned as it
            // came.
            if (params[i] != null && !(params[i] instanceof String)) {
                return params;
            }
            strings[i] = (String) params[i];
        }
        return strings;
    }
}
