/*
 * Forwards ViewPager2 page events to a PlaylistDetails: scroll offsets drive the bottom bar's
 * cards and the card corner radius, and settling on page 0 hides the details.
 */
package com.jaltaria.rcloud.ui

import androidx.viewpager2.widget.ViewPager2

class PlaylistDetailsPageCallback(
    private val details: PlaylistDetails
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Only position 0 applies the offset, so both effects track just the 0 to 1 scroll between
        // the first two pages.
        if (position == 0) {
            if (details.customBottomBar != null) {
                details.customBottomBar?.setCardsScaleAndAlphaByOffset(positionOffset)
            }
        }
        if (position == 0) {
            details.setCardViewCornerRadiusByOffset(positionOffset)
        }
    }

    override fun onPageSelected(position: Int) {
        if (position == 0) {
            details.hideDetails()
        }
    }
}
