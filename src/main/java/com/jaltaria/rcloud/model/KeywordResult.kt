/*
 * Wraps a nullable list of keyword entries read from the JSON key data.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class KeywordResult(
    @SerializedName("data")
    val data: List<KeywordItem>? = null
)
