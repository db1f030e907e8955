/*
 * Holds one app release record as Gson reads it from JSON, with each property bound by
 * @SerializedName to its snake_case key; CheckUpdateData carries it as the optional version of an
 * update check.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * forceUpdate is Any?, so Gson keeps whatever JSON type arrives: true stays a Boolean, while 1
 * becomes a Double.
 */
data class AppVersion(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("version_code") val versionCode: String,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("update_content") val updateContent: String,
    @SerializedName("download_url") val downloadUrl: String? = null,
    @SerializedName("file_size") val fileSize: Long? = null,
    @SerializedName("force_update") val forceUpdate: Any? = null,
    @SerializedName("min_support_version") val minSupportVersion: String? = null,
    @SerializedName("status") val status: Int? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
