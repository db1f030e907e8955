/*
 * Data holder pairing a song name with a success flag; equality compares both fields.
 */
package com.jaltaria.rcloud.event

data class HistoryPlaylistUpdatedEvent(val songName: String, val isSuccess: Boolean)
