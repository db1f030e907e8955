package com.jaltaria.rcloud.profile.cloud

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.photoview.PhotoDialogs
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.service.MiddleOut
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * 网络用户管理器
 * 处理 api/user 的请求：拉取用户信息（交给 LocalUserManager 保存）、上传头像和背景图。
 *
 * Requests run on the IO dispatcher. Results reach the listener on the main thread, inside the
 * owner's lifecycle scope when an owner is given (the request is then cancelled with it).
 */
class NetworkUserManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "NetworkUserManager"

        /**
         * Only the application context is kept, so the static instance holds no Activity.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: NetworkUserManager? = null

        fun getInstance(context: Context): NetworkUserManager {
            return instance ?: synchronized(this) {
                instance ?: NetworkUserManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val localUserManager = LocalUserManager.getInstance(context)

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * 上传头像
     * @param userId 用户ID，为 null 时只凭 token 识别用户
     * @param callback 上传进度（已上传字节, 总字节），在 IO 线程回调
     * @param listener 成功时得到服务器保存的头像路径
     */
    fun uploadAvatar(
        file: File,
        userId: String? = null,
        owner: LifecycleOwner? = null,
        callback: ((Long, Long) -> Unit)? = null,
        listener: ((Result<String>) -> Unit)? = null
    ) = upload("upload_avatar", "avatar", file, userId, owner, callback, listener)

    /**
     * 上传背景图，参数同 uploadAvatar，成功时得到服务器保存的背景图路径
     */
    fun uploadBackground(
        file: File,
        userId: String? = null,
        owner: LifecycleOwner? = null,
        callback: ((Long, Long) -> Unit)? = null,
        listener: ((Result<String>) -> Unit)? = null
    ) = upload("upload_background", "background", file, userId, owner, callback, listener)

    /**
     * 从服务器获取用户信息，成功（status 200）时整段 JSON 交给 LocalUserManager.saveUserInfoJson 保存
     * @param userToken 用户令牌，为 null 时使用本地保存的令牌
     * @param listener 成功时得到服务器返回的 JSON
     */
    fun fetchUserInfoFromServer(
        userToken: String? = null,
        owner: LifecycleOwner? = null,
        listener: ((Result<String>) -> Unit)? = null
    ) {
        val token = userToken ?: localUserManager.getUserToken()
        launch(owner, listener) {
            val body = FormBody.Builder()
                .add("action", "get_info")
                .add("token", token)
                .build()
            val json = post(body)
            localUserManager.saveUserInfoJson(json)
            json
        }
    }

    /**
     * Uploads file as multipart field "file" with the given action; daten[resultKey] of the reply
     * is the stored path handed to the listener.
     */
    private fun upload(
        action: String,
        resultKey: String,
        file: File,
        userId: String?,
        owner: LifecycleOwner?,
        callback: ((Long, Long) -> Unit)?,
        listener: ((Result<String>) -> Unit)?
    ) {
        launch(owner, listener) {
            val builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", action)
                .addFormDataPart("token", localUserManager.getUserToken())
                .addFormDataPart("file", file.name, file.asRequestBody("image/*".toMediaType()))
            if (userId != null) {
                builder.addFormDataPart("user_id", userId)
            }
            val multipart: RequestBody = builder.build()
            val body = if (callback != null) PhotoDialogs.ProgressRequestBody(multipart, callback) else multipart
            val json = post(body)
            val daten = JSONObject(json).optJSONObject("daten")
            val path = daten?.optString(resultKey, "") ?: ""
            if (path.isEmpty()) throw IOException("响应中没有文件路径")
            path
        }
    }

    /**
     * Posts body to api/user and returns the raw reply when its envelope status is 200; any other
     * status throws with the server message.
     */
    private fun post(body: RequestBody): String {
        val request = Request.Builder()
            .url(MiddleOut.requestLink(MiddleOut.USER_API))
            .post(body)
            .build()
        val responseBody = okHttpClient.newCall(request).execute().use { response ->
            val text = response.body?.string()
            if (!response.isSuccessful || text.isNullOrEmpty()) {
                throw IOException("请求失败: ${response.code}")
            }
            text
        }
        // The reply carries the user token, so only its size is logged.
        Log.d(TAG, "响应长度: ${responseBody.length}")
        val envelope = JSONObject(responseBody)
        val status = envelope.optInt("status", -1)
        if (status != 200) {
            throw IOException(envelope.optString("message", "请求失败: status=$status"))
        }
        return responseBody
    }

    /**
     * Runs work on the IO dispatcher and hands its result, or the error it threw, to listener on
     * the main thread.
     */
    private fun launch(
        owner: LifecycleOwner?,
        listener: ((Result<String>) -> Unit)?,
        work: () -> String
    ) {
        val scope = owner?.lifecycleScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    Result.success(work())
                } catch (e: Exception) {
                    Log.e(TAG, "请求失败", e)
                    Result.failure(e)
                }
            }
            listener?.invoke(result)
        }
    }
}
