package com.jaltaria.rcloud.utils

import com.google.gson.reflect.TypeToken

/**
 * Gson 解析 Map<String, String> 用的类型
 */
internal class ImageDiskCacheMapType : TypeToken<Map<String, String>>()
