/*
 * Resets the favorite button to the unfavorited icon after a failed check.
 */
package com.jaltaria.rcloud.manager

import android.widget.ImageView

fun showFavoriteError(favoriteButton: ImageView?) {
    SongOperateManager.updateFavoriteButton(favoriteButton, false)
}
