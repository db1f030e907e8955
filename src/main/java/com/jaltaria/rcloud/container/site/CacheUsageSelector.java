/*
 * Acts as a one-argument Kotlin function for setting rows. Each call casts its argument to
 * SettingItem, passes it with the stored context to DataAndCaching.handleCacheItemClick, and
 * returns Unit. Both switch branches run the same call, so variant does not change the result.
 */
package com.jaltaria.rcloud.container.site;

import android.content.Context;

import com.jaltaria.rcloud.model.SettingItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CacheUsageSelector implements Function1 {
    public final int variant;
    public final Context context;

    public CacheUsageSelector(Context context, int i) {
        this.variant = i;
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj) {
        // A non-SettingItem argument makes this cast throw ClassCastException before any handler
        // runs.
        SettingItem it = (SettingItem) obj;
        switch (variant) {
            case 0:
                DataAndCaching.INSTANCE.handleCacheItemClick(it, context);
                return Unit.INSTANCE;
            default:
                DataAndCaching.INSTANCE.handleCacheItemClick(it, context);
                return Unit.INSTANCE;
        }
    }
}
