package com.jaltaria.rcloud.manager

import android.widget.ImageView

/**
 * On a failed check the button shows as not favorite.
 */
fun onFavoriteCheckFailed(favoriteButton: ImageView?) {
    SongOperateManager.updateFavoriteButton(favoriteButton, false)
}
