/*
 * Combines personal and global unread status with an overall flag and total.
 */
package com.jaltaria.rcloud.notify

data class HasNewAllResponse(
    val hasNew: Boolean,
    val totalUnread: Int,
    val personal: HasNewResponse,
    val global: HasNewResponse
)
