/*
 * Shows the favorite button as not favorite on the main thread; checkFavoriteOnline calls this on
 * a failed result.
 */
package com.jaltaria.rcloud.toolkit

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resetFavoriteStateOnMain(favoriteButton: ImageView?) {
    withContext(Dispatchers.Main) {
        PlayerViewController.updateFavoriteButton(favoriteButton, false)
    }
}
