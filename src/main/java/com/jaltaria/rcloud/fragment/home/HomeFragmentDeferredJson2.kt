package com.jaltaria.rcloud.fragment.home

/** 每日推荐内部加载所需的延迟任务：拉取第 2 组 JSON 数据并返回结果。 */
internal suspend fun HomeFragment.loadDeferredJson2() = fetchAllJsonData("2")
