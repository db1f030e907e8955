package unnamed;

import android.util.Log;

/**
 * Logs a failure as an error line: the prefix followed by the exception message (which may be
 * null), under the caller's tag.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void log(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }

    public static void logFailure(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }

    public static void logWithPrefix(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }

    public static void error(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }
}
