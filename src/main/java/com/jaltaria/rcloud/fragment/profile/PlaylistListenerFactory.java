package com.jaltaria.rcloud.fragment.profile;

import unnamed.BooleanSupplierFn;

/**
 * Takes no argument; each call forwards to the panel-dismissed handler.
 */
public final class PlaylistListenerFactory implements BooleanSupplierFn {

    @Override
    public final Object invoke() {
        return PlaylistFragment$startEventListeners$2.onPanelDismissed();
    }
}
