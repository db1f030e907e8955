/*
 * Passes the loaded heartbeat songs to the callback first, then runs the shared completion step.
 */
package com.jaltaria.rcloud.fragment.home

/** 心动列表加载完成：回调数据并收尾。 */
internal fun HomeFragment.deliverHeartbeatData(
    onDataLoaded: (List<HeartbeatSongItem>) -> Unit,
    data: List<HeartbeatSongItem>,
    isRefresh: Boolean
) {
    onDataLoaded(data)
    onApiCompleted(isRefresh)
}
