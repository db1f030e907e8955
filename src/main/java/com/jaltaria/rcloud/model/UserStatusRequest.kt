package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 用户状态修改请求
 */
data class UserStatusRequest(
    // action: 操作类型（必需）
    @SerializedName("action")
    val action: String,

    // user_id: 要修改的用户 ID
    @SerializedName("user_id")
    val userId: String? = null,

    // user_token: 要修改的用户 Token
    @SerializedName("user_token")
    val userToken: String? = null,

    // required_roles: 目标用户需要的角色
    @SerializedName("required_roles")
    val requiredRoles: List<String>? = null,

    // status: 用户状态
    @SerializedName("status")
    val status: Int? = null,

    // operator_token: 操作者 Token（可选）
    @SerializedName("operator_token")
    val operatorToken: String? = null
)
