/*
 * Passes the loaded recommended playlists to the callback before running the shared completion
 * step with isRefresh.
 */
package com.jaltaria.rcloud.fragment.home

/** 推荐歌单加载完成：回调数据并收尾。 */
internal fun HomeFragment.notifyRecommendLoaded(
    onDataLoaded: (List<RecommendPlaylistItem>) -> Unit,
    data: List<RecommendPlaylistItem>,
    isRefresh: Boolean
) {
    onDataLoaded(data)
    onApiCompleted(isRefresh)
}
