/*
 * Carries the outcome of adding a named song to a named playlist.
 */
package com.jaltaria.rcloud.event

data class SongAddedEvent(val songName: String, val playlistName: String, val isSuccess: Boolean)
