/*
 * Maps the result of a favorite-membership check onto the favorite button icon through
 * SongOperateManager.updateFavoriteButton.
 */
package com.jaltaria.rcloud.manager

import android.widget.ImageView
import com.jaltaria.rcloud.model.PlaylistResponse
import com.jaltaria.rcloud.model.SongCheckResponse

fun handleFavoriteCheckResult(result: Result<PlaylistResponse<SongCheckResponse>>, favoriteButton: ImageView?) {
    if (result.isSuccess) {
        // Only the first entry counts; an empty results list or a null at any step gives null ==
        // 1, which is false.
        val exists = result.getOrNull()?.data?.results?.firstOrNull()?.exists == 1
        SongOperateManager.updateFavoriteButton(favoriteButton, exists)
    } else {
        SongOperateManager.updateFavoriteButton(favoriteButton, false)
    }
}
