/*
 * Turns three picture lists, three artist lists, a date label and three JSON strings into three
 * daily recommendation cards, shows them, then reports the load finished.
 */
package com.jaltaria.rcloud.fragment.home

internal fun HomeFragment.applyDailyRecommendData(
    pics1: List<String?>, pics2: List<String?>, pics3: List<String?>,
    artists1: List<String?>, artists2: List<String?>, artists3: List<String?>,
    dateStr: String, json1: String, json2: String, json3: String,
    isRefresh: Boolean
) {
    // Card k reads index k of every list, so a list shorter than k+1 gives null there; its JSON
    // goes in JSON slot k of three and again as the last argument.
    val items = listOf(
        DailyRecommendItem(
            pics1.getOrNull(0), pics2.getOrNull(0), pics3.getOrNull(0),
            artists1.getOrNull(0), artists2.getOrNull(0), artists3.getOrNull(0),
            "$dateStr · 发现", json1, null, null, json1
        ),
        DailyRecommendItem(
            pics1.getOrNull(1), pics2.getOrNull(1), pics3.getOrNull(1),
            artists1.getOrNull(1), artists2.getOrNull(1), artists3.getOrNull(1),
            "$dateStr · 新热", null, json2, null, json2
        ),
        DailyRecommendItem(
            pics1.getOrNull(2), pics2.getOrNull(2), pics3.getOrNull(2),
            artists1.getOrNull(2), artists2.getOrNull(2), artists3.getOrNull(2),
            "$dateStr · 熟悉", null, null, json3, json3
        )
    )
    dailyRecommendAdapter.updateItems(items)
    onApiCompleted(isRefresh)
}
