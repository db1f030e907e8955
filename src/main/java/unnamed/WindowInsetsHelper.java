package unnamed;

import android.view.WindowInsetsController;

/**
 * Status bar appearance through the insets controller (API 30 and later; callers check the SDK
 * level). Only the light-status-bar bit is touched.
 */
public final class WindowInsetsHelper {

    private WindowInsetsHelper() {
    }

    /**
     * Light icons, for a dark status bar.
     */
    public static void applyNightAppearance(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    /**
     * Dark icons, for a light status bar.
     */
    public static void applyDayAppearance(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void clearLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
