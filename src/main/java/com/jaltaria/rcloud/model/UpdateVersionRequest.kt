/*
 * Request body for a version update; action defaults to "update" and id is required, while every
 * other field is nullable and null by default.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * With Gson's default settings, null fields are left out of the serialized JSON, so only the
 * fields that are set appear.
 */
data class UpdateVersionRequest(
    @SerializedName("action")
    val action: String = "update",
    @SerializedName("id")
    val id: Int,
    @SerializedName("version_name")
    val versionName: String? = null,
    @SerializedName("update_content")
    val updateContent: String? = null,
    @SerializedName("download_url")
    val downloadUrl: String? = null,
    @SerializedName("file_size")
    val fileSize: Long? = null,
    @SerializedName("force_update")
    val forceUpdate: Int? = null,
    @SerializedName("min_support_version")
    val minSupportVersion: String? = null,
    @SerializedName("status")
    val status: Int? = null,
    @SerializedName("release_date")
    val releaseDate: String? = null
)
