/*
 * Reports an exception from any favorite operation, with its message appended.
 */
package com.jaltaria.rcloud.toolkit

/**
 * 处理收藏操作异常失败
 */
fun handleFavoriteOperationFailed(
    onResult: (success: Boolean, message: String) -> Unit,
    e: Exception
) {
    onResult(false, "操作失败: ${e.message}")
}
