/*
 * Data holder pairing a song name with a favorite flag and a success flag.
 */
package com.jaltaria.rcloud.event

data class FavoriteChangedEvent(val songName: String, val isFavorite: Boolean,
                                val isSuccess: Boolean)
