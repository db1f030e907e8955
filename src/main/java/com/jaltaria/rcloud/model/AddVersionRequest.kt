/*
 * Holds the fields sent to add an app version, with JSON keys mapped through Gson's SerializedName
 * and action defaulting to "add".
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * Version code, name, platform and update content are required; the other fields default to null,
 * which Gson's default settings leave out of the JSON.
 */
data class AddVersionRequest(
    @SerializedName("action") val action: String = "add",
    @SerializedName("version_code") val versionCode: String,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("update_content") val updateContent: String,
    @SerializedName("download_url") val downloadUrl: String? = null,
    @SerializedName("file_size") val fileSize: Long? = null,
    @SerializedName("force_update") val forceUpdate: Int? = null,
    @SerializedName("min_support_version") val minSupportVersion: String? = null,
    @SerializedName("status") val status: Int? = null,
    @SerializedName("release_date") val releaseDate: String? = null
)
