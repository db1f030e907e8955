/*
 * Requests playlist group "2" and overwrites tiktokData with the list the callback delivers.
 */
package com.jaltaria.rcloud.fragment.home

/** 加载「抖音热歌」分区并写入 tiktokData。 */
internal suspend fun HomeFragment.setTiktokData(isRefresh: Boolean) {
    loadRecommendPlaylist(
        "2",
        onDataLoaded = { list -> tiktokData = list },
        isRefresh = isRefresh
    )
}
