/*
 * Requests playlist group "1"; the callback overwrites recommendData, while groups "2" and "3"
 * feed tiktokData and hotData.
 */
package com.jaltaria.rcloud.fragment.home

/** 加载「推荐歌单」分区并写入 recommendData。 */
internal suspend fun HomeFragment.setRecommendData(isRefresh: Boolean) {
    loadRecommendPlaylist(
        "1",
        onDataLoaded = { list -> recommendData = list },
        isRefresh = isRefresh
    )
}
