/*
 * Pairs a date heading string with the photos shown beneath it.
 */
package com.jaltaria.rcloud.photoview.model

data class PhotoGroup(
    val date: String,           // 日期标题
    val photos: List<Photo>
)
