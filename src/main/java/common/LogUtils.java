/*
 * Writes to the platform log: log and d write only while either debug switch is on, and error
 * always writes under the fixed tag LogUtils.
 */
package common;

import android.util.Log;

import util.DebugFlags;

/**
 * Logging; debug output only while util.DebugFlags or LogUtils.debug is on.
 */
public class LogUtils {

    public static boolean debug = false;

    private static boolean enabled() {
        return debug || DebugFlags.enabled;
    }

    public static void log(String tag, String msg) {
        if (enabled()) {
            // String.valueOf turns a null message into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        Log.e("LogUtils", String.valueOf(msg));
    }

    public static void d(String tag, Throwable throwable) {
        if (enabled()) {
            Log.d(tag, String.valueOf(throwable), throwable);
        }
    }
}
