package unnamed;

import android.util.Log;

/**
 * Logs the failures the view bindings report (a missing required view, a null root); the binding
 * then returns null to its caller.
 */
public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
