/*
 * Carries a created share's id, type and a free-form share_data map.
 */
package com.jaltaria.rcloud.model

data class CreateShareResponse(
    val share_id: String,
    val share_type: String,
    val share_data: Map<String, Any>
)
