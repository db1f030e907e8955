/*
 * A single keyword entry whose keyword is nullable and defaults to null.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class KeywordItem(
    @SerializedName("keyword")
    val keyword: String? = null
)
