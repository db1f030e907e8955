/*
 * Song details that become JSON through the toJson contract of ShareData.
 */
package com.jaltaria.rcloud.model

import com.google.gson.Gson

// 音乐分享数据
data class SongShareData(
    val song_id: String,       // 文件唯一标识
    val song_name: String,     // 音乐名称
    val song_route: String,
    val song_artist: String    // 艺术家/所有者
) : ShareData() {
    /**
     * Keys match the property names as written, since no SerializedName annotations are used here.
     */
    override fun toJson(): String = gson.toJson(this)

    companion object {
        // One Gson instance is shared by every SongShareData.
        private val gson = Gson()
    }
}
