/*
 * One notification record, where readAt is the only nullable field.
 */
package com.jaltaria.rcloud.notify

data class Notification(
    val notifyId: String,
    val title: String,
    val content: String,
    val type: String,
    val isRead: Boolean,
    val createdAt: String,
    val readAt: String?
)
