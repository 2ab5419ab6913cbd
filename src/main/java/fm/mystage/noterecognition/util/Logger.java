/*
 * Static pass-throughs to android.util.Log, so callers log debug and error messages through one
 * class.
 */
package fm.mystage.noterecognition.util;

import android.util.Log;

/**
 * The app's log, written to Android's log.
 */
public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
