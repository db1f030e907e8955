/*
 * Reports a failed favorite-status check to the callback with a fixed message.
 */
package com.jaltaria.rcloud.manager

/**  处理收藏检查错误 */
internal fun notifyFavoriteFailure(onResult: (Boolean, String) -> Unit) {
    onResult(false, "检查收藏状态失败")
}
