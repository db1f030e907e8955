package com.jaltaria.rcloud.profile

/**
 * 用户信息数据类
 */
data class UserInfo(
    val userId: String,
    val userToken: String,
    val nickname: String,
    val role: String,
    val avatar: String? = null,
    val background: String? = null
)
