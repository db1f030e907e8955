package unnamed;

import android.util.Log;

/**
 * Joins a label and a count, either returned as text or logged as a debug line under the caller's
 * tag.
 */
public final class CountLabelFormatter {

    private CountLabelFormatter() {
    }

    /**
     * For example, 3 and "size: " give "size: 3".
     */
    public static String format(int value, String label) {
        return label + value;
    }

    public static void logValue(int value, String label, String tag) {
        Log.d(tag, label + value);
    }

    public static void logCount(int count, String label, String tag) {
        Log.d(tag, label + count);
    }
}
