/*
 * Runs a task in three steps. execute marks the task RUNNING, counts it in UNFINISHED and calls
 * onPreExecute on the caller's thread. It then runs doInBackground on a shared cached pool and
 * posts onPostExecute to the main looper, where the status becomes FINISHED.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.util.Logger;

/**
 * Runs doInBackground on a shared pool and hands the result to the main looper.
 */
public abstract class AppAsyncTask<Params, Progress, Result> {

    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * A cached pool creates threads as needed and reuses idle ones, so many tasks can run at once.
     */
    public static final ThreadPoolExecutor EXECUTOR = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    // Tasks started and not yet through onPostExecute.
    public static final AtomicInteger UNFINISHED = new AtomicInteger();

    /**
     * Volatile because the main thread writes FINISHED while other threads may read the status.
     */
    public volatile TaskStatus status = TaskStatus.PENDING;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final AppAsyncTask<Params, Progress, Result> execute(Params... params) {
        status = TaskStatus.RUNNING;
        UNFINISHED.incrementAndGet();
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    result = doInBackground(params);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
                final Result postResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set before onPostExecute, so the callback already sees FINISHED.
                        status = TaskStatus.FINISHED;
                        try {
                            onPostExecute(postResult);
                        } finally {
                            // In finally, so the count drops even when onPostExecute throws.
                            UNFINISHED.decrementAndGet();
                        }
                    }
                });
            }
        });
        return this;
    }
}
