/*
 * Serves as the launch screen that routes to MainActivity or LoginActivity. The choice rests on a
 * stored login flag and token, and any deep-link action, data and extras are carried along to
 * MainActivity. Normally it plays a scale pulse on the start image and navigates after a 1 s
 * coroutine delay. When the splash is disabled, or the activity is not the task root, it skips the
 * layout and forwards at once. onDestroy cancels the pending navigation.
 */
package com.jaltaria.rcloud

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.appcompat.app.AppCompatActivity
import com.jaltaria.rcloud.databinding.ActivityStartBinding
import com.jaltaria.rcloud.manager.DeepLinkManager
import com.jaltaria.rcloud.manager.SettingsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StartActivity : AppCompatActivity() {

    /**
     * This is only initialized on the animated path; the early-return paths in onCreate never set
     * it.
     */
    lateinit var binding: ActivityStartBinding

    private var navigateJob: kotlinx.coroutines.Job? = null

    private fun checkLoginStatusAndNavigate() {
        // This is called from the delayed job; finishing removes the splash from the back stack.
        navigateToTargetActivity()
        finish()
    }

    private fun navigateToTargetActivity() {
        val sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE)
        val isLoggedIn = sharedPreferences.getBoolean("is_logged_in", false)
        val token = sharedPreferences.getString("user_token", "")

        // Both conditions must hold: a true flag with a missing token still goes to the login
        // page.
        if (isLoggedIn && !token.isNullOrEmpty()) {
            // 创建新的 MainActivity Intent
            val intent = Intent(this, MainActivity::class.java)

            // 传递 deep link 信息
            if (DeepLinkManager.isDeepLinkIntent(getIntent())) {
                // Action, data and extras are copied so MainActivity receives the same deep link;
                // null extras become an empty Bundle.
                intent.action = getIntent().action
                intent.data = getIntent().data
                intent.putExtras(getIntent().extras ?: Bundle())
            }

            startActivity(intent)
        } else {
            // 跳转到登录页
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    private fun setupImageAnimation() {
        // Together the two animations last 600 + 400 = 1000 ms, matching the 1000 ms delay before
        // navigation.
        val scaleUpAnimation = ScaleAnimation(
            1.0f, 1.5f, // X轴缩放：从1.0到1.5
            1.0f, 1.5f, // Y轴缩放：从1.0到1.5
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f, // 缩放中心点X（相对于自身宽度的50%）
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f  // 缩放中心点Y（相对于自身高度的50%）
        ).apply {
            duration = 600 // 动画持续时间600ms
            interpolator = AccelerateDecelerateInterpolator() // 先加速后减速
        }

        val scaleDownAnimation = ScaleAnimation(
            1.5f, 1.0f, // X轴缩放：从1.5到1.0
            1.5f, 1.0f, // Y轴缩放：从1.5到1.0
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f, // 缩放中心点X（相对于自身宽度的50%）
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f  // 缩放中心点Y（相对于自身高度的50%）
        ).apply {
            duration = 400 // 动画持续时间400ms
            interpolator = AccelerateDecelerateInterpolator() // 先加速后减速
        }

        // 添加动画监听器，在第一个动画完成后开始第二个动画
        scaleUpAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                // 第一个动画完成后，开始缩小动画
                binding.startImage.startAnimation(scaleDownAnimation)
            }
            override fun onAnimationRepeat(animation: Animation?) {}
        })

        // 开始第一个动画
        binding.startImage.startAnimation(scaleUpAnimation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 检查 deep link 信息
        DeepLinkManager.checkDeepLink(intent)

        // This is checked before the layout is inflated, so the disabled path shows nothing and
        // accesses no binding.
        val splashDisabled = SettingsManager.isSplashDisabled
        if (splashDisabled) {
            Log.d("StartActivity", "启动界面已禁用，直接跳转到目标页面")
            navigateToTargetActivity()
            finish()
            return
        }
        
        // When this is not the root of its task, the splash is skipped and navigation happens
        // immediately.
        if (!isTaskRoot) {
            navigateToTargetActivity()
            finish()
            return
        }

        binding = ActivityStartBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupImageAnimation()

        // The job is kept in navigateJob so onDestroy can cancel it; Dispatchers.Main runs the
        // navigation on the UI thread.
        navigateJob = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            delay(1000)

            checkLoginStatusAndNavigate()

            finish()
        }
    }

    override fun onDestroy() {
        // This cancels navigation that is still pending if the activity is destroyed within the 1
        // s delay.
        navigateJob?.cancel()
        navigateJob = null
        super.onDestroy()
    }
}
