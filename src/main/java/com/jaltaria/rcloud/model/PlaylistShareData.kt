/*
 * Holds a shared playlist's id, name, route, song count and optional cover, and serializes itself
 * to JSON with one Gson instance shared by every object.
 */
package com.jaltaria.rcloud.model

import com.google.gson.Gson

data class PlaylistShareData(
    val playlist_id: String,
    val playlist_name: String,
    val playlist_route: String,
    val song_count: String,
    val playlist_cover: String? = null
) : ShareData() {
    companion object {
        private val gson = Gson()
    }
    
    /**
     * No field is renamed, so the JSON keys are the property names, such as playlist_id and
     * song_count.
     */
    override fun toJson(): String {
        return gson.toJson(this)
    }
}
