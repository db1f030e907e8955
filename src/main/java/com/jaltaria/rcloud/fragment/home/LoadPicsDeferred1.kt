package com.jaltaria.rcloud.fragment.home

/**
 * 加载3张图片+3个作者名（用于每日推荐）
 */
internal suspend fun HomeFragment.loadDeferred1() = fetchThreePicsAndArtists("1")
