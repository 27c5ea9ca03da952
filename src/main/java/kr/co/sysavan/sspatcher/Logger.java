/*
 * Sends the patcher's log lines to android.util.Log under the caller's tag, with one static switch
 * that can silence only the debug and verbose levels.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * Log wrapper of the patcher library over android.util.Log. Error, warning and info lines are
 * always written; debug and verbose lines only while enabled.
 */
public class Logger {
    /**
     * Starts true, so debug and verbose lines appear until setEnabled(false) is called; the flag
     * is shared by every tag.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Logs at error level with the stack trace, exactly as the three-argument error does.
     */
    public static void exception(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }
}
