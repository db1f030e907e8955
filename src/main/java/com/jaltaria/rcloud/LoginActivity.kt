/*
 * Runs an email-and-code sign-in screen: the user enters an address, asks the server to mail a
 * six-digit code, then submits the address and code to get a user record that is stored locally
 * before the app moves to the main screen. Button clicks call sendVerificationCode or
 * performLogin. These check input on the main thread, show a loading dialog and hand the network
 * call to a coroutine on the IO dispatcher. The result comes back on the main thread, where the
 * dialog is dismissed and a toast or navigation follows. The isCountingDown flag, set by
 * startCountDown and cleared by its timer, blocks new code requests for sixty seconds after a
 * successful send.
 */
package com.jaltaria.rcloud

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.jaltaria.rcloud.databinding.ActivityLoginBinding
import com.jaltaria.rcloud.model.EmailCodeResponse
import com.jaltaria.rcloud.model.LoginResponse
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.TraceCardView
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.ui.LoadingDialogManager
import com.jaltaria.rcloud.utils.EditTextStyle
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class LoginActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener is attached; every method reads its views through
     * it, and reading it earlier throws because it is lateinit.
     */
    lateinit var binding: ActivityLoginBinding
    /**
     * Kept so onDestroy can cancel the running countdown; each startCountDown call replaces it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * True from a successful send until the timer finishes; sendVerificationCode refuses a new
     * request while it is set.
     */
    var isCountingDown = false
    /**
     * One parser serves both response types and is used from IO-dispatcher threads.
     */
    val gson = Gson()

    companion object {
        private const val TAG = "LoginActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.emailEditText.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        // A numeric keyboard and a six-character length filter match performLogin, which rejects
        // any code whose trimmed length is not exactly six.
        binding.verificationEditText.inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_VARIATION_NORMAL
        binding.verificationEditText.maxLines = 1
        binding.verificationEditText.isSingleLine = true
        binding.verificationEditText.filters = arrayOf(
            InputFilter.LengthFilter(6)
        )

        // Must run after the binding is set; the text watcher setup also puts both clear icons
        // into their hidden, non-clickable starting state.
        setupFocusListeners()
        setupClickListeners()
        setupTextWatchers()

        EditTextStyle.applyTheme(this, binding.emailEditText)
        EditTextStyle.applyTheme(this, binding.verificationEditText)
    }

    private fun setupFocusListeners() {
        // The focused card's stroke tint key becomes colorPrimary and the other card's becomes
        // divider_color, so the two listeners together leave at most one card on colorPrimary.
        binding.emailEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.emailCard.setTraceCardStrokeTintKey("colorPrimary")
                binding.verificationCard.setTraceCardStrokeTintKey("divider_color")
            } else {
                binding.emailCard.setTraceCardStrokeTintKey("divider_color")
            }
        }

        binding.verificationEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.verificationCard.setTraceCardStrokeTintKey("colorPrimary")
                binding.emailCard.setTraceCardStrokeTintKey("divider_color")
            } else {
                binding.verificationCard.setTraceCardStrokeTintKey("divider_color")
            }
        }
    }

    private fun setupClickListeners() {
        // 发送验证码按钮点击事件
        binding.root.findViewById<TraceTextView>(R.id.sendVerificationCode).setOnClickListener {
            sendVerificationCode()
        }

        // 登录按钮点击事件（整个CardView）
        binding.root.findViewById<TraceCardView>(R.id.loginButton).setOnClickListener {
            performLogin()
        }

        // 取消按钮点击事件
        binding.cancelEmail.setOnClickListener {
            // Clearing the text fires the watcher below, which fades the clear icon back to alpha
            // 0.
            binding.emailEditText.text.clear()
        }

        binding.cancelCode.setOnClickListener {
            binding.verificationEditText.text.clear()
        }
    }

    private fun setupTextWatchers() {
        // 邮箱输入监听
        binding.emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // For example, deleting the last character leaves an empty Editable, so hasText is
                // false and the icon's alpha drops to 0.
                val hasText = !s.isNullOrEmpty()
                binding.cancelEmail.isClickable = true
                binding.cancelEmail.alpha = if (hasText) 1f else 0f
            }
        })

        // 验证码输入监听
        binding.verificationEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val hasText = !s.isNullOrEmpty()
                binding.cancelCode.isClickable = true
                binding.cancelCode.alpha = if (hasText) 1f else 0f
            }
        })

        // Starting state before any typing, because the watchers only run on later edits.
        binding.cancelEmail.alpha = 0f
        binding.cancelEmail.isClickable = false
        binding.cancelCode.alpha = 0f
        binding.cancelCode.isClickable = false
    }

    private fun sendVerificationCode() {
        // Trimmed so spaces around a pasted address don't fail the pattern check.
        val email = binding.emailEditText.text.toString().trim()

        if (!isValidEmail(email)) {
            JaltaRiaToast.show(this, "请输入有效的邮箱地址", position = JaltaRiaToast.ToastPosition.BOTTOM)
            return
        }

        // Checked after the address, so a bad address is still reported during a countdown.
        if (isCountingDown) {
            JaltaRiaToast.show(this, "请等待倒计时结束", position = JaltaRiaToast.ToastPosition.BOTTOM)
            return
        }

        // The keyboard is hidden before the dialog appears; the same manager opens it again for
        // the code field after a successful send.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.emailEditText.windowToken, 0)

        LoadingDialogManager.showLoadingDialog(this, "正在发送验证码...")

        // The network call runs off the main thread, and UI work returns to it through
        // withContext(Dispatchers.Main).
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = sendEmailCode(email)

                withContext(Dispatchers.Main) {
                    LoadingDialogManager.dismissLoadingDialog()
                    // Once the activity is destroyed, the toast, countdown and focus steps are
                    // skipped.
                    if (isDestroyed) return@withContext
                    if (result) {
                        JaltaRiaToast.show(this@LoginActivity, "验证码已发送", position = JaltaRiaToast.ToastPosition.BOTTOM)
                        // The countdown starts only on a confirmed send, so after a failed request
                        // the user can retry at once.
                        startCountDown()

                        // Runs 100 ms later on the field's message queue, moving focus to the code
                        // field and opening the keyboard for it.
                        binding.verificationEditText.postDelayed({
                            binding.verificationEditText.requestFocus()
                            imm.showSoftInput(binding.verificationEditText, 0)
                        }, 100)
                    } else {
                        JaltaRiaToast.show(this@LoginActivity, "发送失败，请重试", position = JaltaRiaToast.ToastPosition.BOTTOM)
                    }
                }
            } catch (e: Exception) {
                // sendEmailCode turns its own errors into false, so this branch only handles
                // exceptions thrown outside that call.
                withContext(Dispatchers.Main) {
                    LoadingDialogManager.dismissLoadingDialog()
                    JaltaRiaToast.show(this@LoginActivity, "请检查你的网络", position = JaltaRiaToast.ToastPosition.BOTTOM)
                }
            }
        }
    }

    /**
     * Starts a 60 s timer that ticks every second; the send button shows the remaining whole
     * seconds and gets its normal label back at the end.
     */
    fun startCountDown() {
        isCountingDown = true
        val sendButton = binding.root.findViewById<TraceTextView>(R.id.sendVerificationCode)

        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates; for example, 59 400 ms left gives 59, and 900 ms
                // gives 0.
                val seconds = millisUntilFinished / 1000
                sendButton.text = "${seconds}秒后重发"
            }

            override fun onFinish() {
                // Clearing the flag here is what lets sendVerificationCode accept a new request.
                isCountingDown = false
                sendButton.text = "发送验证码"
            }
        }.start()
    }

    /**
     * Checks run in a fixed order: address, then an empty code, then length. The first one that
     * fails picks the toast, and nothing is sent.
     */
    private fun performLogin() {
        val email = binding.emailEditText.text.toString().trim()
        val code = binding.verificationEditText.text.toString().trim()

        if (!isValidEmail(email)) {
            JaltaRiaToast.show(this, "请输入有效的邮箱地址", position = JaltaRiaToast.ToastPosition.BOTTOM)
            return
        }

        if (code.isEmpty()) {
            JaltaRiaToast.show(this, "请输入验证码", position = JaltaRiaToast.ToastPosition.BOTTOM)
            return
        }

        // The input filter caps the field at six characters, so in practice this catches shorter
        // codes such as "1234".
        if (code.length != 6) {
            JaltaRiaToast.show(this, "验证码格式不正确", position = JaltaRiaToast.ToastPosition.BOTTOM)
            return
        }

        LoadingDialogManager.showLoadingDialog(this, "正在登录...")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A null result means an empty body or a caught error, and handleLoginResult shows
                // a generic failure toast for it.
                val loginResponse = loginWithCode(email, code)

                withContext(Dispatchers.Main) {
                    LoadingDialogManager.dismissLoadingDialog()
                    handleLoginResult(loginResponse)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    LoadingDialogManager.dismissLoadingDialog()
                    JaltaRiaToast.show(this@LoginActivity, "请检查你的网络", position = JaltaRiaToast.ToastPosition.BOTTOM)
                }
            }
        }
    }

    /**
     * Empty input fails before the pattern is tried, and Patterns.EMAIL_ADDRESS must match the
     * whole string.
     */
    private fun isValidEmail(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Returns true only when the HTTP status is successful, the body is non-empty and its JSON
     * status field is 200. Any exception, including a JSON parse error, gives false.
     */
    private suspend fun sendEmailCode(email: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // A new client with 30 s connect and read timeouts is built on every call.
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val formBody = FormBody.Builder()
                    .add("action", "send")
                    .add("email", email)
                    .build()

                val request = Request.Builder()
                    .url(MiddleOut.requestLink("part/email"))
                    .post(formBody)
                    .addHeader("User-Agent", "RCloud-Android")
                    .build()

                // execute blocks until the response arrives, which is why it runs on the IO
                // dispatcher.
                val response = client.newCall(request).execute()

                // A missing body becomes an empty string, which the check below treats as failure.
                val responseBody = response.body?.string() ?: ""

                if (response.isSuccessful && responseBody.isNotEmpty()) {
                    val codeResponse = gson.fromJson(responseBody, EmailCodeResponse::class.java)
                    codeResponse.status == 200
                } else {
                    false
                }
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Unlike sendEmailCode, this does not check isSuccessful: any non-empty body is parsed,
     * whatever the HTTP status, so the JSON status field decides the outcome in handleLoginResult.
     */
    private suspend fun loginWithCode(email: String, code: String): LoginResponse? {
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val formBody = FormBody.Builder()
                    .add("action", "3")
                    .add("email", email)
                    .add("code", code)
                    .build()

                val request = Request.Builder()
                    .url(MiddleOut.requestLink("api/login"))
                    .post(formBody)
                    .addHeader("User-Agent", "RCloud-Android")
                    .build()

                val response = client.newCall(request).execute()

                val responseBody = response.body?.string() ?: ""

                // The body carries the user token, so only its size is logged
                Log.d(TAG, "Backend response: ${responseBody.length} chars")

                if (responseBody.isNotEmpty()) {
                    gson.fromJson(responseBody, LoginResponse::class.java)
                } else {
                    null
                }

            } catch (e: Exception) {
                // Network and parse errors return null instead of propagating to performLogin.
                null
            }
        }
    }

    /**
     * Branches on the parsed response. Null shows a generic failure. Status 200 saves the user and
     * opens MainActivity. Status 400 shows the server message as sent. Any other status shows the
     * message after a failure prefix.
     */
    fun handleLoginResult(response: LoginResponse?) {
        Log.d(TAG, "Login response status: ${response?.status}")

        when {
            response == null -> {
                JaltaRiaToast.show(this, "登录失败，请重试", position = JaltaRiaToast.ToastPosition.BOTTOM)
            }
            response.status == 200 -> {
                // With status 200 but a null data field, this block is skipped: no toast appears
                // and the screen stays open.
                response.data?.let { userData ->
                    saveUserInfo(
                        userId = userData.userId,
                        userToken = userData.userToken,
                        nickname = userData.nickname,
                        role = userData.role,
                        avatar = userData.avatar,
                        background = userData.background
                    )

                    JaltaRiaToast.show(this, response.message.toString(), position = JaltaRiaToast.ToastPosition.BOTTOM)

                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                    startActivity(intent)
                    // finish removes this screen from the back stack, so Back from MainActivity
                    // does not return here.
                    finish()
                }
            }
            response.status == 400 -> {
                JaltaRiaToast.show(this, response.message, position = JaltaRiaToast.ToastPosition.BOTTOM)
            }
            else -> {
                JaltaRiaToast.show(this, "登录失败：${response.message}", position = JaltaRiaToast.ToastPosition.BOTTOM)
            }
        }
    }

    private fun saveUserInfo(
        userId: String,
        userToken: String,
        nickname: String,
        role: String,
        avatar: String? = null,
        background: String? = null
    ) {
        // Writes the user record to the private "user_info" preferences, together with
        // is_logged_in set to true; a null avatar or background is passed to putString as it is.
        getSharedPreferences("user_info", MODE_PRIVATE).edit().apply {
            putString("user_id", userId)
            putString("user_token", userToken)
            putString("nickname", nickname)
            putString("role", role)
            putString("avatar", avatar)
            putString("background", background)
            putBoolean("is_logged_in", true)
            // apply commits to memory at once and writes to disk in the background, so later
            // readers in this process see the values even if the disk write is still pending.
            apply()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops later ticks and onFinish from updating the send button after the
        // activity is gone.
        countDownTimer?.cancel()
    }
}
