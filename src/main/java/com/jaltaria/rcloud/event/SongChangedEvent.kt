/*
 * Identifies a song by its id, route and name as one value.
 */
package com.jaltaria.rcloud.event

data class SongChangedEvent(val songId: String, val songRoute: String, val songName: String)
