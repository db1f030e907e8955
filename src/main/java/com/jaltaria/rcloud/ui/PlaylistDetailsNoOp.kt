/*
 * Declares a suspend function that does nothing and returns Unit.
 */
package com.jaltaria.rcloud.ui

internal suspend fun noOpPlaylistDetailResult(){}
