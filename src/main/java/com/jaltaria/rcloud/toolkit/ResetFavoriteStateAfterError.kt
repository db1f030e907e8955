/*
 * Shows the favorite button as not favorite on the main thread; checkFavoriteOnline calls this
 * when the check throws.
 */
package com.jaltaria.rcloud.toolkit

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resetFavoriteStateAfterError(favoriteButton: ImageView?) {
    withContext(Dispatchers.Main) {
        PlayerViewController.updateFavoriteButton(favoriteButton, false)
    }
}
