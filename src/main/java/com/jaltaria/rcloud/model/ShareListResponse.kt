/*
 * Describes a user's share list, with its total and current count.
 */
package com.jaltaria.rcloud.model

data class ShareListResponse(
    val user_id: String,
    val is_own_shares: Boolean,
    val shares: List<ShareItem>,
    val total: Int,
    val current_count: Int
)
