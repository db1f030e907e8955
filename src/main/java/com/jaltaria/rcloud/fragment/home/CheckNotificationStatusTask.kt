/*
 * Asks NotifyManager.hasNewAll about unread notifications using the given token. It shows the
 * fragment's newNotify badge only when totalUnread is above zero, and a zero count hides it.
 */
package com.jaltaria.rcloud.fragment.home

import android.view.View
import com.jaltaria.rcloud.notify.NotifyManager

internal class CheckNotificationStatusTask(private val fragment: HomeFragment,
                                          private val token: String) {
    suspend fun run() {
        val result = NotifyManager.hasNewAll(token)
        if (result.isSuccess) {
            val response = result.getOrThrow()
            if (response.totalUnread > 0) {
                fragment.binding.newNotify.visibility = View.VISIBLE
            } else {
                fragment.binding.newNotify.visibility = View.GONE
            }
        }
        // A failed lookup also hides the badge.
        if (result.isFailure) {
            fragment.binding.newNotify.visibility = View.GONE
        }
    }
}
