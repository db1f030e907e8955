package com.jaltaria.rcloud.fragment.profile

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.manager.CheckinManager
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.launch

/**
 * 个人页签到相关逻辑
 *
 * Every method first shows what LocalUserManager has cached, then asks the server and stores the
 * answer locally. Requests run in the fragment's view lifecycle scope, so they stop with the view.
 */
object ProfileManager {

    private const val TEXT_CHECKED = "已签到"
    private const val TEXT_NOT_CHECKED = "签到"

    /**
     * Shows today's check-in state on the card. Without a token only the cached state is shown.
     */
    fun loadTodayCheckinStatus(fragment: Fragment, tvCheck: TraceTextView, cardCheck: TraceMaterialCardView) {
        val localUserManager = LocalUserManager.getInstance(fragment.requireContext())
        applyCheckinState(tvCheck, cardCheck, localUserManager.todayCheckedIn)

        val token = localUserManager.getUserToken()
        if (token.isEmpty()) return

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val result = CheckinManager.checkToday(token)
            val response = result.getOrNull() ?: return@launch
            val data = response.data
            // Only a 200 answer with data replaces the cached state.
            if (response.status == 200 && data != null) {
                localUserManager.updateTodayCheckedIn(data.hasCheckedIn)
                applyCheckinState(tvCheck, cardCheck, data.hasCheckedIn)
            }
        }
    }

    /**
     * Checks in for today. onCheckinSuccess runs only after a successful check-in, once the new
     * state and the reward have been stored locally.
     */
    fun handleCheckin(
        fragment: Fragment,
        tvCheck: TraceTextView,
        cardCheck: TraceMaterialCardView,
        onCheckinSuccess: () -> Unit
    ) {
        val context = fragment.requireContext()
        val localUserManager = LocalUserManager.getInstance(context)
        if (!localUserManager.isLoggedIn()) {
            JaltaRiaToast.show(context, "请先登录")
            return
        }
        if (localUserManager.todayCheckedIn) {
            JaltaRiaToast.show(context, "今日已签到")
            return
        }
        val token = localUserManager.getUserToken()
        if (token.isEmpty()) {
            JaltaRiaToast.show(context, "请先登录")
            return
        }

        // Disabled while the request runs, so a second tap cannot send a second check-in.
        cardCheck.isEnabled = false
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = CheckinManager.checkin(token)
                val response = result.getOrNull()
                if (response != null && response.status == 200) {
                    localUserManager.updateTodayCheckedIn(true)
                    val reward = response.data?.reward ?: 0
                    if (reward > 0) {
                        localUserManager.updateLeliPower(localUserManager.leliPower + reward)
                    }
                    applyCheckinState(tvCheck, cardCheck, true)
                    JaltaRiaToast.show(
                        context,
                        if (reward > 0) "签到成功，乐力 +$reward" else "签到成功"
                    )
                    onCheckinSuccess()
                } else {
                    // A failed request shows the server's message when there is one.
                    val message = response?.message?.takeIf { it.isNotEmpty() }
                        ?: result.exceptionOrNull()?.message
                        ?: "签到失败"
                    JaltaRiaToast.show(context, message)
                }
            } finally {
                cardCheck.isEnabled = true
            }
        }
    }

    /**
     * Shows the total number of check-in days; without a token only the cached count is shown.
     */
    fun loadCheckinDays(fragment: Fragment, streakDaysView: TraceTextView) {
        val localUserManager = LocalUserManager.getInstance(fragment.requireContext())
        streakDaysView.text = localUserManager.checkinDays.toString()

        val token = localUserManager.getUserToken()
        if (token.isEmpty()) return

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val response = CheckinManager.getTotalCheckinDays(token).getOrNull() ?: return@launch
            val data = response.data
            if (response.status == 200 && data != null) {
                localUserManager.updateCheckinDays(data.totalCheckinDays)
                streakDaysView.text = data.totalCheckinDays.toString()
            }
        }
    }

    private fun applyCheckinState(tvCheck: TraceTextView, cardCheck: TraceMaterialCardView, checkedIn: Boolean) {
        tvCheck.text = if (checkedIn) TEXT_CHECKED else TEXT_NOT_CHECKED
        // A checked-in card is dimmed but stays tappable, so a tap can say it is already done.
        cardCheck.alpha = if (checkedIn) 0.6f else 1f
    }
}
