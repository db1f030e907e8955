/*
 * Reports a failed favorite-status check to the caller with a fixed message.
 */
package com.jaltaria.rcloud.toolkit

/**
 * 处理获取收藏状态失败
 */
fun handleFavoriteCheckFailed(
    onResult: (success: Boolean, message: String) -> Unit
) {
    onResult(false, "检查收藏状态失败")
}
