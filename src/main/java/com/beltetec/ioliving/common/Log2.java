/*
 * Level helpers such as verbose and error each forward to println with buffer 0 and the matching
 * android.util.Log priority. Because println ignores its arguments, every call site in the program
 * compiles but produces no output.
 */
package com.beltetec.ioliving.common;

// Logging is disabled: every call is a no-op that returns 0.
public final class Log2 {
    public static int println(int bufferId, int priority, String tag, String msg) {
        return 0;
    }
    public static int verbose(String tag, String msg) {
        return println(0, android.util.Log.VERBOSE, tag, msg);
    }
    public static int debug(String tag, String msg) {
        return println(0, android.util.Log.DEBUG, tag, msg);
    }
    public static int info(String tag, String msg) {
        return println(0, android.util.Log.INFO, tag, msg);
    }
    public static int warning(String tag, String msg) {
        return println(0, android.util.Log.WARN, tag, msg);
    }
    public static int error(String tag, String msg) {
        return println(0, android.util.Log.ERROR, tag, msg);
    }
}
