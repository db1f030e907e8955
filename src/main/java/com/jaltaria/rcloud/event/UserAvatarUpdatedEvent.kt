/*
 * Immutable event carrying a file URL and success flag, published by
 * UserEventBus.emitAvatarUpdated.
 */
package com.jaltaria.rcloud.event

data class UserAvatarUpdatedEvent(
    val fileUrl: String,
    val isSuccess: Boolean
)
