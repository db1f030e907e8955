/*
 * Wraps a share web API behind suspend functions that return a Result instead of throwing. Each
 * public call builds a list of key/value parameters and sends it on the IO dispatcher, through
 * postRequest as a form body for create and delete, or through getRequest as a query string for
 * get and list. The JSON reply is then decoded by parseResponse into a ShareApiResponse envelope,
 * whose status must be 200 and whose daten holds the payload. Network errors, non-2xx replies and
 * malformed JSON surface as exceptions, which each public method catches and returns as
 * Result.failure. Every call shares one lazily built OkHttpClient and one Gson instance, and the
 * client's log lines have token values masked.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.jaltaria.rcloud.model.CreateShareResponse
import com.jaltaria.rcloud.model.GetShareResponse
import com.jaltaria.rcloud.model.ShareApiResponse
import com.jaltaria.rcloud.model.ShareData
import com.jaltaria.rcloud.model.ShareListResponse
import com.jaltaria.rcloud.model.ShareType
import com.jaltaria.rcloud.model.SongShareData
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.service.MiddleOut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 分享管理器，提供分享相关的业务方法
 */
object ShareManager {
    private const val TAG = "ShareManager"
    
        
    /**
     * Shared by every parseResponse call; the generic type comes from each call's TypeToken, not
     * from this instance.
     */
    private val gson = Gson()
    
    /**
     * Built on first use, so the logging interceptor and timeouts are set up only when the first
     * request is made.
     */
    private val okHttpClient: OkHttpClient by lazy {
        createOkHttpClient()
    }
    
    /**
     * 创建OkHttp客户端
     */
    private fun createOkHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor { message ->
            Log.d(TAG, redactToken(message))
        }.apply {
            // BODY level logs request and response headers and bodies, so every line passes
            // through redactToken before reaching Log.d.
            level = HttpLoggingInterceptor.Level.BODY
        }
        
        // Connect, read and write each time out after 10 seconds; a timeout throws from execute()
        // and ends up as Result.failure in the public methods.
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()
    }
    
    /**
     * Group 1 captures the delimiter before "token=" (start of line, ?, & or whitespace), so a
     * name like "mytoken=" is not matched.
     */
    private val tokenParamRegex = Regex("(^|[?&\\s])token=[^&\\s]*")
    
    private fun redactToken(message: String): String {
        // Keeps the captured delimiter and replaces only the value, e.g. "GET
        // /api/share?action=list&token=abc&limit=20" becomes "GET
        // /api/share?action=list&token=***&limit=20"; a form body line
        // "action=delete&token=abc&share_id=9" is masked the same way.
        return tokenParamRegex.replace(message) { "${it.groupValues[1]}token=***" }
    }
    
    /**
     * 发起POST请求到分享API
     */
    private suspend fun postRequest(
        endpoint: String,
        params: List<Pair<String, String>>
    ): String {
        // Parameters are added in list order; FormBody URL-encodes both keys and values.
        val formBody = FormBody.Builder().apply {
            params.forEach { (key, value) ->
                add(key, value)
            }
        }.build()
        
        val request = Request.Builder()
            .url(MiddleOut.requestLink(endpoint))
            .post(formBody)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .addHeader("User-Agent", "RCloud-Android")
            .build()
        
        // The blocking execute() runs on the IO dispatcher, so callers on the main thread are not
        // blocked.
        return withContext(Dispatchers.IO) {
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Any non-2xx code becomes an exception carrying code and reason, e.g. "HTTP
                    // 500: Internal Server Error".
                    throw Exception("HTTP ${response.code}: ${response.message}")
                }
                // The body is read inside use so the response is closed after reading; a missing
                // body is also turned into an exception.
                response.body?.string() ?: throw Exception("响应体为空")
            }
        }
    }
    
    /**
     * 发起GET请求到分享API
     */
    private suspend fun getRequest(
        endpoint: String,
        params: List<Pair<String, String>>
    ): String {
        // Only values are URL-encoded, and spaces become "+": [("action","get"),("share_id","a
        // b")] gives "action=get&share_id=a+b".
        val queryString = params.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
        
        val url = "${MiddleOut.requestLink(endpoint)}?$queryString"
        
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("User-Agent", "RCloud-Android")
            .build()
        
        return withContext(Dispatchers.IO) {
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw Exception("HTTP ${response.code}: ${response.message}")
                }
                response.body?.string() ?: throw Exception("响应体为空")
            }
        }
    }
    
    /**
     * 解析API响应
     */
    private inline fun <reified T> parseResponse(jsonString: String): ShareApiResponse<T> {
        return try {
            // The reified T lets the TypeToken capture the real type argument at each call site,
            // so daten is decoded as that type rather than as a generic map.
            val type = object : TypeToken<ShareApiResponse<T>>() {}.type
            gson.fromJson(jsonString, type)
        } catch (e: JsonSyntaxException) {
            // Only JsonSyntaxException is rewrapped here; other exceptions propagate unchanged to
            // the caller's catch.
            throw Exception("响应数据格式错误: ${e.message}")
        }
    }
    
    // ==================== 核心方法 ====================
    
    /**
     * 创建分享
     * 
     * @param token 用户token
     * @param shareType 分享类型
     * @param shareData 分享数据
     * @return 分享ID
     */
    suspend fun createShare(
        token: String,
        shareType: ShareType,
        shareData: ShareData
    ): Result<String> = withContext(Dispatchers.IO) {
        // The outcome is decided in order: transport errors, then envelope status, then the
        // presence of share_id.
        try {
            val params = listOf(
                "action" to "create",
                "token" to token,
                "share_type" to shareType.value,
                "share_data" to shareData.toJson()
            )
            
            val response = postRequest("api/share", params)
            Log.d(TAG, "分享API响应: $response")
            
            val apiResponse = parseResponse<CreateShareResponse>(response)
            Log.d(TAG, "解析后状态: ${apiResponse.status}, share_id: ${apiResponse.daten?.share_id}")
            
            // A status of 200 with no daten gives "" here, so it fails as an empty ID instead of
            // succeeding with a blank one.
            if (apiResponse.status == 200) {
                val shareId = apiResponse.daten?.share_id ?: ""
                if (shareId.isNotEmpty()) {
                    Result.success(shareId)
                } else {
                    Result.failure(Exception("分享ID为空"))
                }
            } else {
                // Non-200 replies pass the server's message through as the failure text.
                Result.failure(Exception(apiResponse.message))
            }
        } catch (e: Exception) {
            Log.e(TAG, "分享创建失败", e)
            Result.failure(e)
        }
    }
    
    /**
     * 删除分享
     * 
     * @param token 用户token
     * @param shareId 分享ID
     */
    suspend fun deleteShare(
        token: String,
        shareId: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val params = listOf(
                "action" to "delete",
                "token" to token,
                "share_id" to shareId
            )
            
            val response = postRequest("api/share", params)
            // The payload is decoded as a plain map only to satisfy the envelope type; success
            // depends on status alone.
            val apiResponse = parseResponse<Map<String, Any>>(response)
            
            if (apiResponse.status == 200) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(apiResponse.message))
            }
        } catch (e: Exception) {
            // Failures are returned without being logged, unlike in createShare.
            Result.failure(e)
        }
    }
    
    /**
     * 生成深度链接
     */
    fun generateDeepLink(type: ShareType, id: String, route: String): String {
        return when (type) {
            ShareType.SONG -> "rcloud://song?id=$id&route=$route"
            ShareType.PLAYLIST -> "rcloud://playlist?id=$id&route=$route"
        }
    }
    
    /**
     * 生成分享Web链接
     */
    fun generateShareUrl(id: String): String {
        // The id is appended as is, without URL encoding.
        return "http://share-host.example/k_v8/share_api?id=$id"
    }
    

    // ==================== 查询接口 ====================
    
    /**
     * 获取分享内容
     * 
     * @param shareId 分享ID
     * @return 分享内容
     */
    suspend fun getShare(shareId: String): Result<GetShareResponse> = withContext(Dispatchers.IO) {
        try {
            // Fetching a single share sends no token, only the share ID.
            val params = listOf(
                "action" to "get",
                "share_id" to shareId
            )
            
            val response = getRequest("api/share", params)
            val apiResponse = parseResponse<GetShareResponse>(response)
            
            if (apiResponse.status == 200) {
                val shareData = apiResponse.daten
                if (shareData != null) {
                    Result.success(shareData)
                } else {
                    Result.failure(Exception("分享数据为空"))
                }
            } else {
                Result.failure(Exception(apiResponse.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 获取分享列表
     * 
     * @param token 用户token（可选）
     * @param userId 用户ID（可选）
     * @param shareType 分享类型（可选）
     * @param limit 每页数量
     * @param offset 偏移量
     * @return 分享列表
     */
    suspend fun getShareList(
        token: String? = null,
        userId: String? = null,
        shareType: ShareType? = null,
        limit: Int = 20,
        offset: Int = 0
    ): Result<ShareListResponse> = withContext(Dispatchers.IO) {
        try {
            // At least one of token or userId must be non-empty; the request is rejected locally
            // before any network call.
            if (token.isNullOrEmpty() && userId.isNullOrEmpty()) {
                return@withContext Result.failure(Exception("token或user_id必须提供一个"))
            }
            
            val params = mutableListOf(
                "action" to "list",
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )
            
            // Optional filters are appended only when non-null, after action, limit and offset.
            token?.let { params.add("token" to it) }
            userId?.let { params.add("user_id" to it) }
            shareType?.let { params.add("share_type" to it.value) }
            
            val response = getRequest("api/share", params)
            val apiResponse = parseResponse<ShareListResponse>(response)
            
            if (apiResponse.status == 200) {
                val listData = apiResponse.daten
                if (listData != null) {
                    Result.success(listData)
                } else {
                    Result.failure(Exception("分享列表数据为空"))
                }
            } else {
                Result.failure(Exception(apiResponse.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    // ==================== 便捷方法 ====================
    
    /**
     * 快速分享当前播放的歌曲
     * 
     * @param context 应用上下文
     * @return 分享ID
     */
    suspend fun shareCurrentSong(context: Context): Result<String> {
        return try {
            // Playback is checked before login, so with nothing playing the login state is never
            // read.
            val musicInfo = MusicInfoManager.getCurrentMusicInfo()
                ?: return Result.failure(Exception("没有正在播放的歌曲"))
            
            val userManager = UserManager.getInstance(context)
            if (!userManager.isLoggedIn()) {
                return Result.failure(Exception("请先登录"))
            }
            
            val shareData = SongShareData(
                song_id = musicInfo.songId,
                song_name = musicInfo.songName,
                song_route = musicInfo.songRoute,
                song_artist = musicInfo.artistName
            )
            
            // createShare does the network work and its own error handling; the outer catch only
            // covers failures in the lookups and the data building above.
            createShare(userManager.getUserToken(), ShareType.SONG, shareData)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
