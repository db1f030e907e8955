package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

// 邮箱验证码请求
data class SendCodeRequest(
    @SerializedName("action")
    val action:String = "send",
    @SerializedName("email")
    val email: String
)
