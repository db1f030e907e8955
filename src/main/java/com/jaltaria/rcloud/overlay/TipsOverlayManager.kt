package com.jaltaria.rcloud.overlay

/**
 * Keeps the open tips panels in the order they were shown. Calls act on the top-most one, the
 * panel the user currently sees.
 */
object TipsOverlayManager {

    private val overlays = mutableListOf<TipsOverlay>()

    internal fun register(overlay: TipsOverlay) {
        overlays.remove(overlay)
        overlays.add(overlay)
    }

    internal fun unregister(overlay: TipsOverlay) {
        overlays.remove(overlay)
    }

    /**
     * Closes the top-most panel; with [animate] false it is removed without the exit animation.
     * Does nothing when no panel is open.
     */
    fun dismiss(animate: Boolean = true) {
        overlays.lastOrNull()?.dismiss(animate)
    }

    /**
     * Turns swipe-down-to-close of the top-most panel off (true) or back on (false), e.g. while a
     * seek bar inside it is dragged. A panel built with swiping disabled stays disabled.
     */
    fun setBottomSwipeDismissDisabledForTop(disabled: Boolean) {
        overlays.lastOrNull()?.bottomSwipeDisabledByHost = disabled
    }
}
