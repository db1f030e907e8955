/*
 * Ends a failed heartbeat load through the shared completion step alone.
 */
package com.jaltaria.rcloud.fragment.home

/** 心动相关异步结束后统一收尾。 */
internal fun HomeFragment.onHeartbeatLoadFailed(isRefresh: Boolean) {
    onApiCompleted(isRefresh)
}
