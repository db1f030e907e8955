/*
 * Data holder pairing a playlist id with a success flag.
 */
package com.jaltaria.rcloud.event

data class PlaylistDeletedEvent(val playlistId: String, val isSuccess: Boolean)
