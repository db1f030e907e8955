/*
 * Wraps the static PlaylistFragment.onPanelDismissed call in a no-argument Kotlin Function0 that
 * returns Unit.
 */
package com.jaltaria.rcloud.fragment.profile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlaylistListenerFactory implements Function0 {

    @Override
    public final Object invoke() {
        PlaylistFragment.onPanelDismissed();
        return Unit.INSTANCE;
    }
}
