/*
 * Logs to Logcat under one tag; String.valueOf turns a null exception message into the text null.
 */
package app.core.util;

import android.util.Log;

public class Logger {

    public static final String TAG = "OnlineTv";

    public static void logException(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logMessage(String message) {
        Log.d(TAG, message);
    }
}
