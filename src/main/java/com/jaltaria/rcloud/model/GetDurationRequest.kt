/*
 * Builds a duration query whose action defaults to "get", so callers supply only the token.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class GetDurationRequest(
    @SerializedName("action") val action: String = "get",
    @SerializedName("token") val token: String
)
