/*
 * Data holder wrapping a single success flag, so equal results compare equal.
 */
package com.jaltaria.rcloud.event

data class ListenDurationUpdatedEvent(val isSuccess: Boolean)
