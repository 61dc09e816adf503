/*
 * Routes the SDK's log calls to android.util.Log by level, and adds p for logging a method name
 * with its arguments.
 */
package com.ellelor.communication.utils;

import java.util.Arrays;

/** The SDK's logging over android.util.Log. */
public final class Log {

    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private Log() {
    }

    /** Logs a method call with its arguments at the given level. */
    public static void p(String tag, Level level, String method, Object... args) {
        // deepToString shows nested arrays by content: p("T", Level.INFO, "open", "a", 3) logs
        // "open [a, 3]".
        String message = method + " " + Arrays.deepToString(args);
        switch (level) {
            case VERBOSE:
                v(tag, message);
                break;
            case DEBUG:
                // Written out in full because this class's own name hides android.util.Log, and
                // there is no d helper here.
                android.util.Log.d(tag, message);
                break;
            case INFO:
                i(tag, message);
                break;
            case WARN:
                w(tag, message);
                break;
            // Reached only by ERROR, the one level not listed above.
            default:
                e(tag, message);
                break;
        }
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
