/*
 * Thin wrapper over android.util.Log with one tag shared by all callers and set by setTag; until
 * then the tag is null. The error methods ignore null messages and frame each message between two
 * lines of stars, with the activity and class variants prefixing it with the activity's local
 * class name or the class name.
 */
package com.welsazo.android.api;

import android.app.Activity;
import android.util.Log;

public final class Logger {
    /**
     * Static, so one setTag call applies to every later log call in the process.
     */
    private static String tag;

    public static void setTag(String tag) {
        Logger.tag = tag;
    }

    public static void debug(String msg) {
        Log.d(tag, msg);
    }

    /**
     * Three separate Log.e calls, so the star lines and the message are three log entries.
     */
    public static void logError(String msg) {
        if (msg != null) {
            Log.e(tag, "********************************************");
            Log.e(tag, msg);
            Log.e(tag, "********************************************");
        }

    }

    public static void logActivityError(Activity a, String msg) {
        if (msg != null) {
            Log.e(tag, "********************************************");
            Log.e(tag, a.getLocalClassName() + ": " + msg);
            Log.e(tag, "********************************************");
        }

    }

    public static void logClassError(Class c, String msg) {
        if (msg != null) {
            Log.e(tag, "********************************************");
            Log.e(tag, c.getName() + ": " + msg);
            Log.e(tag, "********************************************");
        }

    }
}
