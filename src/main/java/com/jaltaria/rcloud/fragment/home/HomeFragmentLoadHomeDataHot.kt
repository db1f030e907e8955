/*
 * Requests playlist group "3"; the callback overwrites hotData with the delivered list.
 */
package com.jaltaria.rcloud.fragment.home

/** 加载「热歌榜」分区并写入 hotData。 */
internal suspend fun HomeFragment.setHotData(isRefresh: Boolean) {
    loadRecommendPlaylist(
        "3",
        onDataLoaded = { list -> hotData = list },
        isRefresh = isRefresh
    )
}
