/*
 * Wraps a list of notifications together with a separate total count.
 */
package com.jaltaria.rcloud.notify

data class NotifyListResponse(
    val notifications: List<Notification>,
    val total: Int
)
