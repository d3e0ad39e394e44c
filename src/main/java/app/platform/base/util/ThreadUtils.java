/*
 * Sends Runnables either to the main looper or to a background pool. Callers post network or disk
 * work with postOnWorkThread and hand results back with postOnUiThread.
 */
package app.platform.base.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread or on a shared background thread.
 */
public final class ThreadUtils {
    /**
     * Built on the main looper, so posts from any thread run on the UI thread in the order posted.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A cached pool reuses idle threads and starts new ones as needed, so two posted tasks can run
     * at the same time.
     */
    private static final ExecutorService WORK_EXECUTOR = Executors.newCachedThreadPool();

    private ThreadUtils() {
    }

    public static void postOnUiThread(Runnable runnable) {
        UI_HANDLER.post(runnable);
    }

    public static void postDelayedOnUiThread(Runnable runnable, long delayMillis) {
        UI_HANDLER.postDelayed(runnable, delayMillis);
    }

    public static void postOnWorkThread(Runnable runnable) {
        WORK_EXECUTOR.execute(runnable);
    }
}
