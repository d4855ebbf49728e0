package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the main thread; onPreExecute before it and onPostExecute after it run
 * on the main thread. status is FINISHED once onPostExecute has run.
 */
public abstract class BaseAsyncTask {

    public enum Status {PENDING, RUNNING, FINISHED}

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public volatile Status status = Status.PENDING;

    protected abstract Object doInBackground();

    protected abstract void onPreExecute();

    protected abstract void onPostExecute(Object result);

    /** Runs instead of onPostExecute for a cancelled task; no task is cancelled yet. */
    protected abstract void onCancelled();

    public final void execute() {
        status = Status.RUNNING;
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onPostExecute(result);
                        } finally {
                            status = Status.FINISHED;
                        }
                    }
                });
            }
        });
    }
}
