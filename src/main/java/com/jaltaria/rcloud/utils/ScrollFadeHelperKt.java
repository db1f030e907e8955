/*
 * Converts dp to pixels by multiplying by the display density: 8dp at density 2.5 is 20px.
 */
package com.jaltaria.rcloud.utils;

import android.content.Context;

public final class ScrollFadeHelperKt {
    public static final float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
