/*
 * Collects memory-sizing inputs: the context, its ActivityManager, a holder built from the display
 * metrics, and a multiplier that is 1 by default and 0 on low-RAM devices.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

public final class MemoryConfig
{
    public final Context context;
    public final ActivityManager activityManager;
    public final SwitchingHolder screenSizeCalculator;
    public float multiplier;

    public MemoryConfig(final Context context) {
        multiplier = 1.0f;
        this.context = context;
        // "activity" is the value of Context.ACTIVITY_SERVICE.
        activityManager = (ActivityManager)context.getSystemService("activity");
        screenSizeCalculator = new SwitchingHolder(18, context.getResources().getDisplayMetrics());
        if (activityManager.isLowRamDevice()) {
            multiplier = 0.0f;
        }
    }
}
