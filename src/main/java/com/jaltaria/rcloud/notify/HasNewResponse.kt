/*
 * Reports whether one notification group has unread items and how many.
 */
package com.jaltaria.rcloud.notify

data class HasNewResponse(
    val hasNew: Boolean,
    val unreadCount: Int
)
