/*
 * Forwards each debug, info, warning or error message, tag first, to android.util.Log at the same
 * level; the three-argument error overload also hands the throwable over, so its stack trace is
 * logged.
 */
package fr.evlevel.android.compagnon.utils;

import android.util.Log;

/**
 * App log, a thin wrapper over android.util.Log.
 */
public class FbxLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
