/*
 * Builds and runs a right-side overlay panel that shows the signed-in user's account settings as
 * four stacked RecyclerView lists, filled from UserManager. openPanel shows the dialog. Once
 * panel_user_info is inflated, configurePanel wires the close control, the status-bar inset and
 * the four lists. Each list builds fixed SettingItem rows and passes them to CacheUsageAdapter
 * with a click callback that switches on the row's title string. The avatar and background rows
 * require all-files storage access before opening GalleryPanel, and logout clears stored user data
 * and returns to the login screen.
 */
package com.jaltaria.rcloud.container.site

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.LoginActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.container.ToastPanel
import com.jaltaria.rcloud.model.SettingItem
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.photoview.GalleryPanel
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil

object UserInfo {

    // ==================== 主页面逻辑 ====================

    /** 配置面板 */
    private fun configurePanel(context: Context, view: View) {

        // ────- 顶部区域：关闭按钮 (end_close) -----------------------------------
        view.findViewById<View>(R.id.end_close)?.setOnClickListener { v ->
            HapticFeedbackHelper.performKeyboardTap(v)
            // A key-tap haptic is played before the dismiss. The toast buttons and logout further
            // down also dismiss through TipsOverlayManager.
            TipsOverlayManager.dismiss()
        }

        val contentView = view.findViewById<View>(R.id.top_content)
        // The dialog is built with setIgnoreSystemBarsInsets(true), so the status-bar inset is
        // applied here as a top margin on the content.
        InsetsApplyUtil.applyStatusBarInsetsToMarginTop(contentView)

        // ────- 列表初始化 -------------------------------------------------------
        initUserInfoList(view, context)
        // Each init call binds its own RecyclerView, list_view0 to list_view3. All four ids must
        // exist in panel_user_info, because a missing one makes the following layoutManager
        // assignment throw.
        initNicknameList(view, context)
        initProfileList(view, context)
        initAccountList(view, context)
    }

    /** 公开入口：打开用户信息面板 */
    fun openPanel(context: Context) {
        // The card is transparent, with zero stroke and zero margins, and is anchored RIGHT. The
        // setView callback hands the inflated panel view to configurePanel, so every list is built
        // fresh each time the panel opens.
        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.panel_user_info) { view ->
                configurePanel(context, view)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    // ==================== 用户信息列表 ====================

    private fun initUserInfoList(view: View, context: Context) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_view0)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Nested scrolling is off, so this short list does not take the drag itself and an
        // enclosing scrolling parent can scroll it.
        recyclerView.isNestedScrollingEnabled = false

        val userManager = UserManager.getInstance(context)
        val userId = userManager.getUserId()
        val userEmail = userManager.email

        // The email row shows the address and a change hint when one is stored. Otherwise it shows
        // the placeholder "用户邮箱" with a blank subtitle. For userId "abc" the second title is
        // "@abc", and with an empty id it is "R ID". The password row is always masked text and
        // reads no stored value.
        val items = listOf(
            // ── 邮箱 + R ID ──
            SettingItem(
                title = if (userEmail.isNotEmpty()) {
                    userEmail
                } else {
                    "用户邮箱"
                },
                subtitle = if (userEmail.isNotEmpty()) {
                    "点击以更换邮箱"
                } else {
                    ""
                },
                iconResId = R.drawable.bottom_mail
            ),
            SettingItem(
                title = if (userId.isNotEmpty()) {
                    "@$userId"
                } else {
                    "R ID"
                },
                subtitle = "R ID",
                iconResId = R.drawable.alternate_email
            ),
            // ── 密码 ──
            SettingItem(
                title = "********",
                subtitle = "设置/更改密码",
                iconResId = R.drawable.iv_password
            )
        )

        // The lambda captures this panel's context so that the click handler can reach UserManager
        // and the activity.
        val adapter = CacheUsageAdapter(items) { item -> handleUserInfoClick(item, context) }
        recyclerView.adapter = adapter
    }

    private fun handleUserInfoClick(item: SettingItem, context: Context) {
        // Matching is done on the displayed title. The email row reaches its branch only when no
        // email is stored and the placeholder is shown. The R ID row reaches its branch only when
        // the id is empty.
        when (item.title) {
            "用户邮箱" -> {
            }
            "R ID" -> {
            }
        }
    }

    // ==================== 昵称列表 ====================

    private fun initNicknameList(view: View, context: Context) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_view1)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.isNestedScrollingEnabled = false

        val userManager = UserManager.getInstance(context)
        // If no nickname is stored, the title falls back to "用户昵称", which is the only title that
        // handleNicknameClick matches.
        val currentNickname = userManager.nickname

        val items = listOf(
            SettingItem(
                title = if (currentNickname.isNotEmpty()) {
                    currentNickname
                } else {
                    "用户昵称"
                },
                subtitle = "点击以更换昵称"
            )
        )

        val adapter = CacheUsageAdapter(items) { item -> handleNicknameClick(item, context) }
        recyclerView.adapter = adapter
    }

    private fun handleNicknameClick(item: SettingItem, context: Context) {
        when (item.title) {
            "用户昵称" -> {
            }
        }
    }

    // ==================== 个人资料列表 ====================

    private fun initProfileList(view: View, context: Context) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_view2)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.isNestedScrollingEnabled = false

        // These rows are static and read nothing from UserManager. Their titles must stay
        // identical to the strings in handleProfileClick.
        val items = listOf(
            SettingItem(
                title = "编辑你的简介",
                subtitle = "",
                iconResId = R.drawable.border_ed
            ),
            SettingItem(
                title = "查看你的头像",
                subtitle = "点击以更换头像",
                iconResId = R.drawable.camera
            ),
            SettingItem(
                title = "查看你的背景图",
                subtitle = "点击以更换背景图",
                iconResId = R.drawable.lens_blur
            )
        )

        val adapter = CacheUsageAdapter(items) { item -> handleProfileClick(item, context) }
        recyclerView.adapter = adapter
    }

    private fun handleProfileClick(item: SettingItem, context: Context) {
        when (item.title) {
            "编辑你的简介" -> {
            }
            "查看你的头像" -> {
                // 先检查权限，未授权则弹框
                val activity = getFragmentActivity(context)
                Log.d("UserInfo", "查看头像 - context: $context, activity: $activity")
                // GalleryPanel.openPhoto needs a FragmentActivity. If the context cannot be
                // unwrapped to one, only an error is logged and nothing opens.
                if (activity != null) {
                    // On API levels below 30 this check is always true, so the gallery opens
                    // without a prompt.
                    if (hasManageStoragePermission(context)) {
                        // The avatar and background branches differ only in the third argument
                        // passed here and in the wording of the permission dialog.
                        GalleryPanel.openPhoto(
                            activity,
                            1,
                            1
                        )
                    } else {
                        // Both buttons dismiss the overlay first. Confirm then opens the system
                        // settings page. Nothing here rechecks the permission afterwards, so the
                        // user must reopen the panel and tap the row again.
                        ToastPanel.openToast(
                            context,
                            "需要存储访问权限",
                            "更换头像需要完全存储访问权限，请前往设置开启",
                            "去开启",
                            "取消",
                            {
                                TipsOverlayManager.dismiss()
                                openManageStoragePermissionSettings(context)
                            },
                            {
                                TipsOverlayManager.dismiss()
                            }
                        )
                    }
                } else {
                    Log.e("UserInfo", "无法获取 FragmentActivity")
                }
            }
            "查看你的背景图" -> {
                // This branch mirrors the avatar branch, with the same activity lookup, permission
                // gate and dialog callbacks.
                val activity = getFragmentActivity(context)
                Log.d("UserInfo", "查看背景图 - context: $context, activity: $activity")
                if (activity != null) {
                    if (hasManageStoragePermission(context)) {
                        GalleryPanel.openPhoto(
                            activity,
                            1,
                            2
                        )
                    } else {
                        ToastPanel.openToast(
                            context,
                            "需要存储访问权限",
                            "更换背景图需要完全存储访问权限，请前往设置开启",
                            "去开启",
                            "取消",
                            {
                                TipsOverlayManager.dismiss()
                                openManageStoragePermissionSettings(context)
                            },
                            {
                                TipsOverlayManager.dismiss()
                            }
                        )
                    }
                } else {
                    Log.e("UserInfo", "无法获取 FragmentActivity")
                }
            }
        }
    }

    // ==================== 账号列表（切换账号 / 退出登录） ====================

    private fun initAccountList(view: View, context: Context) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_view3)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.isNestedScrollingEnabled = false

        val items = listOf(
            SettingItem(
                title = "切换账号",
                subtitle = "",
                iconResId = R.drawable.avatar
            ),
            SettingItem(
                title = "登出当前账号",
                subtitle = "",
                iconResId = R.drawable.exit_to_app
            )
        )

        val adapter = CacheUsageAdapter(items) { item -> handleAccountClick(item, context) }
        recyclerView.adapter = adapter
    }

    private fun handleAccountClick(item: SettingItem, context: Context) {
        when (item.title) {
            "切换账号" -> {
            }
            "登出当前账号" -> {
                // Stored user data is cleared before any navigation. If no FragmentActivity is
                // found, the data is still cleared and the overlay is still dismissed, but the
                // login screen is not started.
                UserManager.getInstance(context).clearUserInfo()
                TipsOverlayManager.dismiss()
                getFragmentActivity(context)?.let {
                    // The host activity is finished after LoginActivity starts, so pressing back
                    // does not return to the logged-out screen.
                    it.startActivity(Intent(it, LoginActivity::class.java))
                    it.finish()
                }
            }
        }
    }

    // ==================== 公共工具 ====================

    private fun getFragmentActivity(context: Context): FragmentActivity? {
        // The method walks down the wrapper chain by recursion. For example, a ContextThemeWrapper
        // around an activity recurses once and returns the activity. A wrapper whose baseContext
        // is not a ContextWrapper and not a FragmentActivity ends in the else branch with null.
        return when (context) {
            is FragmentActivity -> context
            is ContextWrapper -> {
                val baseContext = context.baseContext
                // This guard stops endless recursion if a wrapper reports itself as its own base.
                if (baseContext != context) {
                    getFragmentActivity(baseContext)
                } else {
                    null
                }
            }
            else -> null
        }
    }

    private fun hasManageStoragePermission(context: Context): Boolean {
        // The all-files access permission only exists from Android 11 (API 30, VERSION_CODES.R),
        // where Environment.isExternalStorageManager reports whether it is granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            true
        }
    }

    /** 打开"所有文件访问权限"设置页 */
    private fun openManageStoragePermissionSettings(context: Context) {
        // The action string is the platform's all-files-access settings action, and the "package:"
        // URI opens it for this app. On older versions this does nothing, which matches
        // hasManageStoragePermission returning true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.startActivity(
                Intent(
                    "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                    Uri.parse("package:" + context.packageName)
                )
            )
        }
    }

}
