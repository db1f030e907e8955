package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * Response to a request for an e-mail verification code.
 */
data class EmailCodeResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("Zeit")
    val zeit: Long
)
