/*
 * Loads daily recommendation data by delegating to the internal loader with isRefresh.
 */
package com.jaltaria.rcloud.fragment.home

/** 加载「每日推荐」数据。 */
internal suspend fun HomeFragment.setRecentData(isRefresh: Boolean) {
    loadDailyRecommendDataInternal(isRefresh)
}
