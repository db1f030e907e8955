package com.jaltaria.rcloud.fragment.home

/**
 * 加载3张图片+3个作者名（用于每日推荐）
 */
private suspend fun HomeFragment.loadPicsDeferred2() = fetchThreePicsAndArtists("2")
