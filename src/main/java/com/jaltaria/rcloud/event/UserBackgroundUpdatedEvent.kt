/*
 * Immutable event carrying a file URL and success flag, published by
 * UserEventBus.emitBackgroundUpdated.
 */
package com.jaltaria.rcloud.event

data class UserBackgroundUpdatedEvent(
    val fileUrl: String,
    val isSuccess: Boolean
)
