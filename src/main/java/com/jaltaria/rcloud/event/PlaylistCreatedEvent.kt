/*
 * Data holder for a playlist name and success flag; the id defaults to null when omitted.
 */
package com.jaltaria.rcloud.event

data class PlaylistCreatedEvent(val playlistName: String, val isSuccess: Boolean,
                                val playlistId: String? = null)
