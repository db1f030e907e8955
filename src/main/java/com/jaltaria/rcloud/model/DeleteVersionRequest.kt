package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * Request to delete a version.
 */
data class DeleteVersionRequest(
    @SerializedName("action")
    val action: String = "delete",
    @SerializedName("id")
    val id: Int
)
