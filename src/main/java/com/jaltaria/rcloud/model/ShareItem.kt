/*
 * Holds one share record whose share_data is a free-form string-keyed map.
 */
package com.jaltaria.rcloud.model

data class ShareItem(
    val share_id: String,
    val share_type: String,
    val share_data: Map<String, Any>,
    val view_count: Int,
    val created_at: String
)
