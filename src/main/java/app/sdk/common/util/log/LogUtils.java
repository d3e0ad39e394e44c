/*
 * Routes logging through one class so the app has a single place to change how it logs. Each
 * method passes the tag and message to the android.util.Log call of the same level.
 */
package app.sdk.common.util.log;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * The Throwable's stack trace is written after the message.
     */
    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
