/*
 * Provides a manual test screen for the notification calls in NotifyManager. onCreate inflates the
 * layout, caches the buttons and result view, reports whether a user token is available, then
 * wires each button to one test method. Every test method except testCreateGlobal reads the token
 * from UserManager and stops with a failure line if it is empty. Otherwise it launches a coroutine
 * in lifecycleScope that calls one NotifyManager suspend function and writes the Result, success
 * or failure, into the shared tvResult log through appendResult. The log is never cleared, so it
 * grows with every tap.
 */
package com.jaltaria.rcloud.notify

import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.profile.local.UserManager

import kotlinx.coroutines.launch

/**
 * 通知功能测试界面
 * 提供检查、获取列表、标记已读、创建通知等功能
 */
class NotifyTestActivity : AppCompatActivity() {
    
    /**
     * Assigned in onCreate before any view or click handler uses it. Each test calls getUserToken
     * again at tap time, so a token that appears after the screen opens is still picked up.
     */
    private lateinit var userManager: UserManager
    
    /**
     * These lateinit fields are bound in initViews and must be assigned before setupClickListeners
     * or appendResult touch them, which the order of steps in onCreate ensures.
     */
    private lateinit var btnHasNew: Button
    private lateinit var btnGetList: Button
    private lateinit var btnMarkRead: Button
    private lateinit var btnCreatePersonal: Button
    private lateinit var btnCreateGlobal: Button
    private lateinit var btnGetGlobalList: Button
    private lateinit var btnMarkGlobalRead: Button
    private lateinit var tvResult: TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_test)
        
        userManager = UserManager.getInstance(this)
        
        // Must run before the first appendResult below, because appendResult writes into tvResult.
        initViews()
        
        // 显示用户信息
        val token = userManager.getUserToken()
        if (token.isEmpty()) {
            appendResult("警告: 未获取到用户Token，请先登录")
        } else {
            // Only the first 8 characters are shown; take(8) returns the whole string if it is
            // shorter than that.
            appendResult("已获取到用户Token: ${token.take(8)}...")
        }
        
        // Runs after initViews, because every listener is attached to a field that initViews
        // assigns.
        setupClickListeners()
    }
    
    private fun initViews() {
        btnHasNew = findViewById(R.id.btnHasNew)
        btnGetList = findViewById(R.id.btnGetList)
        btnMarkRead = findViewById(R.id.btnMarkRead)
        btnCreatePersonal = findViewById(R.id.btnCreatePersonal)
        btnCreateGlobal = findViewById(R.id.btnCreateGlobal)
        btnGetGlobalList = findViewById(R.id.btnGetGlobalList)
        btnMarkGlobalRead = findViewById(R.id.btnMarkGlobalRead)
        tvResult = findViewById(R.id.tvResult)
        
        // 修改按钮文本
        btnHasNew.text = "检查新通知（个人+全局）"
    }
    
    private fun setupClickListeners() {
        btnHasNew.setOnClickListener { testHasNew() }
        btnGetList.setOnClickListener { testGetList() }
        btnMarkRead.setOnClickListener { testMarkRead() }
        btnCreatePersonal.setOnClickListener { testCreatePersonal() }
        btnCreateGlobal.setOnClickListener { testCreateGlobal() }
        btnGetGlobalList.setOnClickListener { testGetGlobalList() }
        btnMarkGlobalRead.setOnClickListener { testMarkGlobalRead() }
    }
    
    private fun testHasNew() {
        appendResult("=== 测试检查是否有新通知（个人+全局） ===")
        val token = userManager.getUserToken()
        if (token.isEmpty()) {
            appendResult("✗ 失败: 用户Token为空，请先登录")
            return
        }
        // Because the call is launched in lifecycleScope, it is cancelled when the activity is
        // destroyed, and the results are appended on the main thread.
        lifecycleScope.launch {
            val result = NotifyManager.hasNewAll(token)
            result.onSuccess { data ->
                appendResult("✓ 成功:")
                // totalUnread is read from the response as it is, not summed here from the
                // personal and global counts.
                appendResult("  总体: hasNew=${data.hasNew}, totalUnread=${data.totalUnread}")
                appendResult("  个人: hasNew=${data.personal.hasNew}, unreadCount=${data.personal.unreadCount}")
                appendResult("  全局: hasNew=${data.global.hasNew}, unreadCount=${data.global.unreadCount}")
            }.onFailure { error ->
                appendResult("✗ 失败: ${error.message}")
            }
        }
    }
    
    private fun testGetList() {
        appendResult("=== 测试获取通知列表 ===")
        val token = userManager.getUserToken()
        if (token.isEmpty()) {
            appendResult("✗ 失败: 用户Token为空，请先登录")
            return
        }
        lifecycleScope.launch {
            // Only up to 10 items are requested, so total can exceed the number of lines listed
            // below.
            val result = NotifyManager.getList(token, limit = 10)
            result.onSuccess { data ->
                appendResult("✓ 成功: 总数=${data.total}, 本次返回=${data.notifications.size}")
                data.notifications.forEach { notify ->
                    appendResult("  - ${notify.title} (${if (notify.isRead) "已读" else "未读"})")
                }
            }.onFailure { error ->
                appendResult("✗ 失败: ${error.message}")
            }
        }
    }
    
    private fun testGetGlobalList() {
        appendResult("=== 测试获取全局通知列表 ===")
        val token = userManager.getUserToken()
        if (token.isEmpty()) {
            appendResult("✗ 失败: 用户Token为空，请先登录")
            return
        }
        lifecycleScope.launch {
            val result = NotifyManager.getGlobalList(token, limit = 10)
            result.onSuccess { data ->
                appendResult("✓ 成功: 总数=${data.total}, 本次返回=${data.notifications.size}")
                data.notifications.forEach { notify ->
                    appendResult("  - ${notify.title} (${if (notify.isRead) "已读" else "未读"})")
                }
            }.onFailure { error ->
                appendResult("✗ 失败: ${error.message}")
            }
        }
    }
    
    private fun testMarkRead() {
        appendResult("=== 测试标记全部已读 ===")
        val token = userManager.getUserToken()
        if (token.isEmpty()) {
            appendResult("✗ 失败: 用户Token为空，请先登录")
            return
        }
        lifecycleScope.launch {
            val result = NotifyManager.markRead(token)
            result.onSuccess {
                // $it prints the toString of whatever success value markRead returns.
                appendResult("✓ 成功: $it")
            }.onFailure { error ->
                appendResult("✗ 失败: ${error.message}")
            }
        }
    }
    
    private fun testMarkGlobalRead() {
        appendResult("=== 测试标记全局通知已读 ===")
        val token = userManager.getUserToken()
        if (token.isEmpty()) {
            appendResult("✗ 失败: 用户Token为空，请先登录")
            return
        }
        lifecycleScope.launch {
            val result = NotifyManager.markGlobalRead(token)
            result.onSuccess {
                appendResult("✓ 成功: $it")
            }.onFailure { error ->
                appendResult("✗ 失败: ${error.message}")
            }
        }
    }
    
    private fun testCreatePersonal() {
        appendResult("=== 测试创建个人通知 ===")
        val token = userManager.getUserToken()
        if (token.isEmpty()) {
            appendResult("✗ 失败: 用户Token为空，请先登录")
            return
        }
        lifecycleScope.launch {
            // The userId and texts are fixed, so repeated taps create identical notifications for
            // that same userId no matter who is logged in.
            val result = NotifyManager.createPersonal(
                token = token,
                userId = "vuf7hsaa",
                title = "测试通知",
                content = "这是一条测试个人通知",
                type = "user"
            )
            result.onSuccess {
                appendResult("✓ 成功: notifyId=$it")
            }.onFailure { error ->
                appendResult("✗ 失败: ${error.message}")
            }
        }
    }
    
    private fun testCreateGlobal() {
        appendResult("=== 测试创建全局通知 ===")
        // Unlike the other tests, no token is read or checked here, so this call is made even when
        // no user is logged in. push = 1 is passed through as given.
        lifecycleScope.launch {
            val result = NotifyManager.createGlobal(
                title = "系统测试通知",
                content = "这是一条测试全局通知",
                type = "system",
                push = 1
            )
            result.onSuccess {
                appendResult("✓ 成功: notifyId=$it")
            }.onFailure { error ->
                appendResult("✗ 失败: ${error.message}")
            }
        }
    }
    
    private fun appendResult(text: String) {
        // Each entry is stamped with the device's local time in 24-hour HH:mm:ss form. The newline
        // before and after the text leaves a blank line between entries.
        val timestamp = DateFormat.format("HH:mm:ss", System.currentTimeMillis())
        tvResult.append("\n[$timestamp] $text\n")
    }
}
