package com.jaltaria.rcloud.overlay

/**
 * Edge a tips panel slides in from. BOTTOM panels sit at the bottom of the screen and are swiped
 * down to close; RIGHT panels cover the screen and are swiped to the right to close.
 */
enum class TipsDialogPosition {
    BOTTOM,
    RIGHT
}
