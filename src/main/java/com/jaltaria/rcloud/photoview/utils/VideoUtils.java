package com.jaltaria.rcloud.photoview.utils;

import java.util.Locale;

public final class VideoUtils {
    public static final VideoUtils INSTANCE = new VideoUtils();

    private VideoUtils() {
    }

    /**
     * Duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on; 65_000 gives "1:05".
     * Negative values are shown as "0:00".
     */
    public String formatDuration(final long durationMs) {
        final long totalSeconds = Math.max(0L, durationMs) / 1000L;
        final long hours = totalSeconds / 3600L;
        final long minutes = (totalSeconds % 3600L) / 60L;
        final long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
