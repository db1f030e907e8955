/*
 * Switches to the main thread and shows the favorite button in the given state, passing a null
 * button on unchanged.
 */
package com.jaltaria.rcloud.toolkit

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setFavoriteStateOnMain(favoriteButton: ImageView?, isFavorite: Boolean) {
    withContext(Dispatchers.Main) {
        PlayerViewController.updateFavoriteButton(favoriteButton, isFavorite)
    }
}
