/*
 * Starts the heartbeat load; its callback replaces heartbeatData with each delivered list.
 */
package com.jaltaria.rcloud.fragment.home

/** 加载心动列表并写入 heartbeatData。 */
internal suspend fun HomeFragment.setHeartbeatData(isRefresh: Boolean) {
    loadHeartbeatMusic(
        onDataLoaded = { list -> heartbeatData = list },
        isRefresh = isRefresh
    )
}
