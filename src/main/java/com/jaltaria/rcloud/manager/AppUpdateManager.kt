package com.jaltaria.rcloud.manager

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltaria.rcloud.model.AppUpdateResponse
import com.jaltaria.rcloud.model.AppVersion
import com.jaltaria.rcloud.model.CheckUpdateData
import com.jaltaria.rcloud.model.CheckUpdateRequest
import com.jaltaria.rcloud.model.LatestVersionRequest
import com.jaltaria.rcloud.service.MiddleOut
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 应用更新管理器
 * 向 api/app_update 查询是否有新版本、获取最新版本信息。
 *
 * Requests run asynchronously on OkHttp's threads and the callbacks are invoked there, so callers
 * switch to the UI thread themselves before touching views.
 */
class AppUpdateManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "AppUpdateManager"

        /**
         * Only the application context is kept, so the static instance holds no Activity.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AppUpdateManager? = null

        fun getInstance(context: Context): AppUpdateManager {
            return instance ?: synchronized(this) {
                instance ?: AppUpdateManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    /**
     * 检查更新
     * @param device 平台，例如 "android"
     * @param currentVer 当前版本名
     * @param onSuccess 服务器返回 status 200 时回调检查结果
     * @param onFailure 网络错误、解析错误或 status 非 200 时回调错误信息
     */
    fun checkUpdate(
        device: String,
        currentVer: String,
        onSuccess: (CheckUpdateData) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val request = CheckUpdateRequest(platform = device, currentVersion = currentVer)
        val body = FormBody.Builder()
            .add("action", request.action)
            .add("platform", request.platform)
            .add("current_version", request.currentVersion)
            .build()
        post(body, object : TypeToken<AppUpdateResponse<CheckUpdateData>>() {}.type, onSuccess, onFailure)
    }

    /**
     * 获取指定平台的最新版本信息
     */
    fun getLatestVersion(
        platform: String,
        onSuccess: (AppVersion) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val request = LatestVersionRequest(platform = platform)
        val body = FormBody.Builder()
            .add("action", request.action)
            .add("platform", request.platform)
            .build()
        post(body, object : TypeToken<AppUpdateResponse<AppVersion>>() {}.type, onSuccess, onFailure)
    }

    /**
     * Posts the form to api/app_update and hands daten of a status-200 envelope to onSuccess.
     * Every other outcome, a missing daten included, reaches onFailure exactly once.
     */
    private fun <T> post(
        body: FormBody,
        responseType: Type,
        onSuccess: (T) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val request = Request.Builder()
            .url(MiddleOut.requestLink(MiddleOut.APP_UPDATE_API))
            .post(body)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "请求失败", e)
                onFailure(e.message ?: "网络请求失败")
            }

            override fun onResponse(call: Call, response: Response) {
                val daten: T
                try {
                    val responseBody = response.use { it.body?.string() }
                    Log.d(TAG, "响应内容: $responseBody")
                    if (!response.isSuccessful || responseBody.isNullOrEmpty()) {
                        onFailure("请求失败: ${response.code}")
                        return
                    }
                    val parsed: AppUpdateResponse<T>? = gson.fromJson(responseBody, responseType)
                    if (parsed == null) {
                        onFailure("响应为空")
                        return
                    }
                    if (parsed.status != 200) {
                        onFailure(parsed.message)
                        return
                    }
                    daten = parsed.daten ?: run {
                        onFailure("响应数据为空")
                        return
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "解析响应失败", e)
                    onFailure("解析响应失败: ${e.message}")
                    return
                }
                // Outside the try, so an exception thrown by the caller's callback is not
                // reported back as a failed request.
                onSuccess(daten)
            }
        })
    }
}
