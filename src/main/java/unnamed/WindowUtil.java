package unnamed;

import android.os.Build;
import android.view.Window;

/**
 * Window helpers for edge-to-edge screens.
 */
public final class WindowUtil {

    private WindowUtil() {
    }

    /**
     * Stops the system from drawing its translucent scrim behind a transparent navigation bar.
     * The setting exists from Android 10 (API 29); on older versions this does nothing.
     */
    public static void disableNavigationBarContrast(Window window) {
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
    }
}
