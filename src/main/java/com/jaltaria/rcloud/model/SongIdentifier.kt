/*
 * Song reference serialized by Gson, where either key may be left null.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class SongIdentifier(
    @SerializedName("song_id") val songId: String? = null,      // 音乐唯一标识符
    @SerializedName("song_route") val songRoute: String? = null  // 文件路径
)
