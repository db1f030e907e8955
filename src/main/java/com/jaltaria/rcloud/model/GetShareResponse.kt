/*
 * Share record whose share_data holds arbitrary values in a map; nickname and avatar may be null.
 */
package com.jaltaria.rcloud.model

data class GetShareResponse(
    val share_id: String,
    val user_id: String,
    val user_nickname: String?,
    val user_avatar: String?,
    val share_type: String,
    val share_data: Map<String, Any>,
    val view_count: Int,
    val created_at: String
)
