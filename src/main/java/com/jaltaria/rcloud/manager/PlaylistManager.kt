/*
 * Wraps a server playlist endpoint as suspend calls. Each public method puts form fields in a map,
 * and the "action" entry picks the operation (create, delete, update, list, detail, add_song,
 * remove_song, check_song, play_count, import_by_id, import_by_json). Every request is posted
 * through makeHttpRequest and performMapRequest on the single OkHttpClient, and the reply is read
 * with the shared Gson into a PlaylistResponse or PlaylistListResponse envelope. Every public
 * method returns a Result that succeeds only when the envelope status is 200. Other statuses
 * become a failure carrying the server message, and thrown errors are caught into failures too.
 * Song data travels as a JSON string in the song_data field.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltaria.rcloud.model.AddSongRequest
import com.jaltaria.rcloud.model.PlayCountResult
import com.jaltaria.rcloud.model.PlaylistDetail
import com.jaltaria.rcloud.model.PlaylistInfo
import com.jaltaria.rcloud.model.PlaylistListResponse
import com.jaltaria.rcloud.model.PlaylistResponse
import com.jaltaria.rcloud.model.SongCheckResponse
import com.jaltaria.rcloud.model.SongIdentifier
import com.jaltaria.rcloud.model.SongOperationResult
import com.jaltaria.rcloud.model.UpdatePlaylistRequest
import com.jaltaria.rcloud.service.MiddleOut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * 歌单操作管理器
 * 提供歌单的增删改查、歌曲管理及导入等功能的API调用
 */
class PlaylistManager(private val context: Context) {

    // Gson实例用于JSON序列化
    private val gson = Gson()

    // OkHttpClient实例
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 创建歌单
     * @param token 用户令牌
     * @param playlistName 歌单名称
     * @param status 视图状态，默认为1
     * @return 操作结果和包含新歌单信息的响应对象
     */
    suspend fun createPlaylist(
        token: String,
        playlistName: String,
        status: Int = 1
    ): Result<PlaylistResponse<PlaylistInfo>> = try {
        // Request and parsing both run on the IO dispatcher. The surrounding try turns anything
        // thrown inside into Result.failure instead of letting it reach the caller, such as a
        // timeout from the 30-second client limits or malformed JSON.
        withContext(Dispatchers.IO) {
            // Every value must be a String because the map becomes FormBody fields, so status is
            // converted to text; the default sends status=1.
            val params = mapOf(
                "action" to "create",
                "token" to token,
                "playlist_name" to playlistName,
                "status" to status.toString()
            )

            val responseBody = makeHttpRequest(params)
            // The anonymous TypeToken subclass keeps the generic argument at runtime, so data is
            // parsed as PlaylistInfo rather than as a plain map.
            val playlistResponse: PlaylistResponse<PlaylistInfo> = gson.fromJson(
                responseBody,
                object : TypeToken<PlaylistResponse<PlaylistInfo>>() {}.type
            )

            // Only the envelope status decides success, and the HTTP code is never checked. An
            // empty body makes Gson return null, the non-null declared type then throws, and the
            // outer catch reports that as a failure.
            if (playlistResponse.status == 200) {
                Result.success(playlistResponse)
            } else {
                // The server message becomes the exception message; if the envelope carries no
                // message, the exception message is null.
                Result.failure(Exception(playlistResponse.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 删除歌单
     * @param token 用户令牌
     * @param playlistId 歌单ID
     * @return 操作结果和响应对象
     */
    suspend fun deletePlaylist(
        token: String,
        playlistId: String
    ): Result<PlaylistResponse<*>> = try {
        withContext(Dispatchers.IO) {
            val params = mapOf(
                "action" to "delete",
                "token" to token,
                "playlist_id" to playlistId
            )

            val responseBody = makeHttpRequest(params)
            // Parsed with the raw class, so data is not mapped to a model and arrives in Gson's
            // generic form (maps, lists, numbers, strings). Only status and message are typed
            // fields here.
            val response = gson.fromJson(responseBody, PlaylistResponse::class.java)

            if (response.status == 200) {
                Result.success(response)
            } else {
                Result.failure(Exception(response.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 修改歌单信息
     * @param token 用户令牌
     * @param playlistId 歌单ID
     * @param request 更新歌单请求数据
     * @return 操作结果和响应对象
     */
    suspend fun updatePlaylist(
        token: String,
        playlistId: String,
        request: UpdatePlaylistRequest
    ): Result<PlaylistResponse<*>> = try {
        withContext(Dispatchers.IO) {
            // Mutable so the optional fields below can be added; when both fields of request are
            // null, only action, token and playlist_id are sent.
            val params = mutableMapOf(
                "action" to "update",
                "token" to token,
                "playlist_id" to playlistId
            )

            // 添加可选参数
            request.playlistName?.let { params["playlist_name"] = it }
            request.status?.let { params["status"] = it.toString() }

            val responseBody = makeHttpRequest(params)
            val response = gson.fromJson(responseBody, PlaylistResponse::class.java)

            if (response.status == 200) {
                Result.success(response)
            } else {
                Result.failure(Exception(response.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 获取歌单列表
     * @param token 用户令牌
     * @param status 视图状态，null=全部显示
     * @return 操作结果和包含歌单列表的响应对象
     */
    suspend fun getPlaylistList(
        token: String,
        status: Int? = null
    ): Result<PlaylistListResponse> = try {
        withContext(Dispatchers.IO) {
            // Any non-null status, including 0, is sent as text; only null leaves the field out.
            val params = mutableMapOf(
                "action" to "list",
                "token" to token
            )

            // 只有当status明确传递时才添加参数
            status?.let { params["status"] = it.toString() }

            val responseBody = makeHttpRequest(params)
            // PlaylistListResponse is not generic, so the plain class is enough for Gson to map
            // its fields.
            val response = gson.fromJson(responseBody, PlaylistListResponse::class.java)

            if (response.status == 200) {
                Result.success(response)
            } else {
                Result.failure(Exception(response.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 获取歌单详情
     * @param playlistId 歌单ID
     * @param token 用户令牌（可选）
     * @param sortOrder 排序方式（可选）
     * @return 操作结果和包含歌单详情和歌曲列表的响应对象
     */
    suspend fun getPlaylistDetail(
        playlistId: String,
        token: String? = null,
        sortOrder: String? = null
    ): Result<PlaylistResponse<PlaylistDetail>> = try {
        withContext(Dispatchers.IO) {
            val params = mutableMapOf(
                "action" to "detail",
                "playlist_id" to playlistId
            )

            // Without a token the request carries only action and playlist_id; sortOrder is passed
            // through as given and is not checked here.
            token?.let { params["token"] = it }
            sortOrder?.let { params["sort_order"] = it }

            val responseBody = makeHttpRequest(params)
            val playlistResponse: PlaylistResponse<PlaylistDetail> = gson.fromJson(
                responseBody,
                object : TypeToken<PlaylistResponse<PlaylistDetail>>() {}.type
            )

            if (playlistResponse.status == 200) {
                Result.success(playlistResponse)
            } else {
                Result.failure(Exception(playlistResponse.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 添加歌曲到歌单
     * @param token 用户令牌
     * @param playlistId 歌单ID
     * @param song 要添加的歌曲信息
     * @return 操作结果和包含歌曲添加结果的响应对象
     */
    suspend fun addSongToPlaylist(
        token: String,
        playlistId: String,
        song: AddSongRequest
    ): Result<PlaylistResponse<SongOperationResult>> = addSongsToPlaylist(token, playlistId, listOf(song))

    /**
     * 添加多首歌曲到歌单
     * @param token 用户令牌
     * @param playlistId 歌单ID
     * @param songs 要添加的歌曲列表
     * @return 操作结果和包含歌曲添加结果的响应对象
     */
    suspend fun addSongsToPlaylist(
        token: String,
        playlistId: String,
        songs: List<AddSongRequest>
    ): Result<PlaylistResponse<SongOperationResult>> = try {
        withContext(Dispatchers.IO) {
            // The whole list becomes one JSON array string. A single song from addSongToPlaylist
            // therefore arrives as a one-element array, and an empty list sends [] in one request.
            val songData = gson.toJson(songs)
            val params = mapOf(
                "action" to "add_song",
                "token" to token,
                "playlist_id" to playlistId,
                "song_data" to songData
            )

            val responseBody = makeHttpRequest(params)
            val playlistResponse: PlaylistResponse<SongOperationResult> = gson.fromJson(
                responseBody,
                object : TypeToken<PlaylistResponse<SongOperationResult>>() {}.type
            )

            if (playlistResponse.status == 200) {
                Result.success(playlistResponse)
            } else {
                Result.failure(Exception(playlistResponse.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 从歌单删除歌曲
     * @param token 用户令牌
     * @param playlistId 歌单ID
     * @param songId 歌曲ID
     * @param songRoute 歌曲路由，默认为"cloud"
     * @return 操作结果和包含歌曲删除结果的响应对象
     */
    suspend fun removeSongFromPlaylist(
        token: String,
        playlistId: String,
        songId: String,
        songRoute: String = "cloud"
    ): Result<PlaylistResponse<SongOperationResult>> = try {
        withContext(Dispatchers.IO) {
            // This sends a single JSON object under the same remove_song action, unlike
            // removeSongsFromPlaylist, which sends an array. For example, songId 42 with the
            // default route gives {"song_id":"42","song_route":"cloud"}; mapOf keeps insertion
            // order, so song_id is written first.
            val songData = gson.toJson(
                mapOf(
                    "song_id" to songId,
                    "song_route" to songRoute
                )
            )
            val params = mapOf(
                "action" to "remove_song",
                "token" to token,
                "playlist_id" to playlistId,
                "song_data" to songData
            )

            val responseBody = makeHttpRequest(params)
            val playlistResponse: PlaylistResponse<SongOperationResult> = gson.fromJson(
                responseBody,
                object : TypeToken<PlaylistResponse<SongOperationResult>>() {}.type
            )

            if (playlistResponse.status == 200) {
                Result.success(playlistResponse)
            } else {
                Result.failure(Exception(playlistResponse.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 批量删除歌单中的歌曲
     * @param token 用户令牌
     * @param playlistId 歌单ID
     * @param songIdentifiers 要删除的歌曲标识列表
     * @return 操作结果和包含歌曲删除结果的响应对象
     */
    suspend fun removeSongsFromPlaylist(
        token: String,
        playlistId: String,
        songIdentifiers: List<SongIdentifier>
    ): Result<PlaylistResponse<SongOperationResult>> = try {
        withContext(Dispatchers.IO) {
            // The list is serialized as a JSON array using whatever Gson field names
            // SongIdentifier carries, not the hand-built song_id and song_route keys of
            // removeSongFromPlaylist.
            val songData = gson.toJson(songIdentifiers)
            val params = mapOf(
                "action" to "remove_song",
                "token" to token,
                "playlist_id" to playlistId,
                "song_data" to songData
            )

            val responseBody = makeHttpRequest(params)
            val playlistResponse: PlaylistResponse<SongOperationResult> = gson.fromJson(
                responseBody,
                object : TypeToken<PlaylistResponse<SongOperationResult>>() {}.type
            )

            if (playlistResponse.status == 200) {
                Result.success(playlistResponse)
            } else {
                Result.failure(Exception(playlistResponse.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 检查并查询歌曲
     * @param playlistId 歌单ID
     * @param userId 用户ID
     * @param songIdentifiers 要检查的歌曲标识列表
     * @param token 用户令牌（可选）
     * @return 操作结果和包含歌曲检查结果的响应对象
     */
    suspend fun checkSongsInPlaylist(
        playlistId: String,
        userId: String,
        songIdentifiers: List<SongIdentifier>,
        token: String? = null
    ): Result<PlaylistResponse<SongCheckResponse>> = try {
        withContext(Dispatchers.IO) {
            val songData = gson.toJson(songIdentifiers)
            // user_id is always sent and token only when given, so this check can be made without
            // a token.
            val params = mutableMapOf(
                "action" to "check_song",
                "playlist_id" to playlistId,
                "user_id" to userId,
                "song_data" to songData
            )

            token?.let { params["token"] = it }

            val responseBody = makeHttpRequest(params)
            val playlistResponse: PlaylistResponse<SongCheckResponse> = gson.fromJson(
                responseBody,
                object : TypeToken<PlaylistResponse<SongCheckResponse>>() {}.type
            )

            if (playlistResponse.status == 200) {
                Result.success(playlistResponse)
            } else {
                Result.failure(Exception(playlistResponse.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 增加歌曲播放次数
     * @param token 用户令牌
     * @param songIdentifier 歌曲标识
     * @return 操作结果和包含播放次数增加结果的响应对象
     */
    suspend fun increasePlayCount(
        token: String,
        songIdentifier: SongIdentifier
    ): Result<PlaylistResponse<PlayCountResult>> = try {
        withContext(Dispatchers.IO) {
            // A single JSON object is built from the identifier's songId and songRoute; no
            // playlist_id is part of a play-count request.
            val songData = gson.toJson(
                mapOf(
                    "song_id" to songIdentifier.songId,
                    "song_route" to songIdentifier.songRoute
                )
            )
            val params = mapOf(
                "action" to "play_count",
                "token" to token,
                "song_data" to songData
            )

            val responseBody = makeHttpRequest(params)
            val playlistResponse: PlaylistResponse<PlayCountResult> = gson.fromJson(
                responseBody,
                object : TypeToken<PlaylistResponse<PlayCountResult>>() {}.type
            )

            if (playlistResponse.status == 200) {
                Result.success(playlistResponse)
            } else {
                Result.failure(Exception(playlistResponse.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 增加歌曲播放次数（仅处理列表中的第一首歌曲）
     * @param token 用户令牌
     * @param userId 用户ID
     * @param songIdentifiers 歌曲标识列表
     * @return 操作结果和包含播放次数增加结果的响应对象
     */
    suspend fun increasePlayCount(
        token: String,
        userId: String,
        songIdentifiers: List<SongIdentifier>
    ): Result<PlaylistResponse<SongOperationResult>> {
        // The try also covers the early return below, which leaves the whole function with a
        // failure before any network call when the list is empty.
        return try {
            // 只对列表中的第一首歌曲增加播放次数
            val firstSong = songIdentifiers.firstOrNull()
                ?: return Result.failure(Exception("歌曲标识列表为空"))

            // mapCatching runs only on a success from the single-song call and passes its failures
            // through unchanged. Any exception thrown while reshaping becomes a failure. For a
            // list [a, b, c], only a's count is raised.
            increasePlayCount(token, firstSong).mapCatching { response ->
                val data = response.data
                val result = if (data != null) {
                    val updatedCount = data.updatedCount
                    // skippedCount is reported only when nothing was updated and something was
                    // skipped. Updated 0 and skipped 1 gives 1; updated 1 and skipped 0 gives
                    // null; updated 0 and skipped 0 gives null.
                    val skippedCount = if (data.updatedCount == 0 && data.skippedCount > 0)
                        data.skippedCount else null
                    // updatedCount goes in as the second constructor argument and the conditional
                    // skippedCount as the fourth, with the other two left null.
                    SongOperationResult(null, updatedCount, null, skippedCount)
                } else {
                    // A missing data block still yields a success with null data, since the
                    // single-song call only succeeds when the status was 200.
                    null
                }
                // Status, message and zeit are copied unchanged, so only the data type differs
                // from the single-song result.
                PlaylistResponse(response.status, response.message, response.zeit, result)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 通过歌单ID导入歌单
     * @param token 用户令牌
     * @param sourcePlaylistId 原歌单ID
     * @param originalOwnerId 原用户ID
     * @param newPlaylistName 新歌单名称（可选）
     * @return 操作结果和包含新歌单信息的响应对象
     */
    suspend fun importPlaylistById(
        token: String,
        sourcePlaylistId: String,
        originalOwnerId: String,
        newPlaylistName: String? = null
    ): Result<PlaylistResponse<PlaylistInfo>> = try {
        withContext(Dispatchers.IO) {
            val params = mutableMapOf(
                "action" to "import_by_id",
                "token" to token,
                "source_playlist_id" to sourcePlaylistId,
                "original_owner_id" to originalOwnerId
            )

            // When no new name is given, the field is left out entirely rather than sent empty.
            newPlaylistName?.let { params["new_playlist_name"] = it }

            val responseBody = makeHttpRequest(params)
            val playlistResponse: PlaylistResponse<PlaylistInfo> = gson.fromJson(
                responseBody,
                object : TypeToken<PlaylistResponse<PlaylistInfo>>() {}.type
            )

            if (playlistResponse.status == 200) {
                Result.success(playlistResponse)
            } else {
                Result.failure(Exception(playlistResponse.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 导入JSON歌单
     * @param token 用户令牌
     * @param playlistName 导入的新歌单名称
     * @param songs JSON歌单数据
     * @return 操作结果和包含导入歌单结果的响应对象
     */
    suspend fun importPlaylistByJson(
        token: String,
        playlistName: String,
        songs: List<AddSongRequest>
    ): Result<PlaylistResponse<PlaylistInfo>> = try {
        withContext(Dispatchers.IO) {
            // The songs go as one JSON array in song_data alongside playlist_name, so naming and
            // filling the new playlist take a single request here instead of createPlaylist
            // followed by addSongsToPlaylist.
            val songData = gson.toJson(songs)
            val params = mapOf(
                "action" to "import_by_json",
                "token" to token,
                "playlist_name" to playlistName,
                "song_data" to songData
            )

            val responseBody = makeHttpRequest(params)
            val playlistResponse: PlaylistResponse<PlaylistInfo> = gson.fromJson(
                responseBody,
                object : TypeToken<PlaylistResponse<PlaylistInfo>>() {}.type
            )

            if (playlistResponse.status == 200) {
                Result.success(playlistResponse)
            } else {
                Result.failure(Exception(playlistResponse.message))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 通过请求字符串进行网络请求
     * @param requestString 请求字符串
     * @return 响应字符串
     */
    private suspend fun makeHttpRequest(requestString: String): String {
        // The caller must pass an already form-encoded string, because performStringRequest sends
        // it as the body unchanged. Switching to IO keeps the blocking call off the caller's
        // thread even when called from another dispatcher.
        return withContext(Dispatchers.IO) {
            performStringRequest(requestString, context)
        }
    }

    /**
     * 通过参数Map进行网络请求
     * @param params 请求参数
     * @return 响应字符串
     */
    private suspend fun makeHttpRequest(params: Map<String, String>): String {
        return withContext(Dispatchers.IO) {
            // All public methods reach the network through this overload; the IO switch keeps it
            // usable from any dispatcher.
            performMapRequest(params, context)
        }
    }

    /**
     * Posts the prepared form-encoded string to api/playlist and returns the reply body as text
     * ("" when there is none), whatever the HTTP code: the callers judge the envelope status.
     */
    private fun performStringRequest(requestString: String, context: Context): String {
        val request = Request.Builder()
            .url(MiddleOut.requestLink(MiddleOut.PLAYLIST_API))
            .post(requestString.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
            .build()
        // execute blocks and throws IOException on connection failure or timeout, which propagates
        // to the public method's catch. use closes the response, so the connection is released
        // even if reading the body fails.
        return okHttpClient.newCall(request).execute().use { response -> response.body?.string() ?: "" }
    }

    /**
     * Posts the parameters as form fields to api/playlist and returns the reply body as text
     * ("" when there is none), whatever the HTTP code: the callers judge the envelope status.
     */
    private fun performMapRequest(params: Map<String, String>, context: Context): String {
        val formBuilder = FormBody.Builder()
        // FormBody.Builder.add percent-encodes each key and value, so the JSON in song_data
        // reaches the server intact. Fields are added in the map's iteration order, which for
        // mapOf and mutableMapOf is insertion order.
        params.forEach { (key, value) -> formBuilder.add(key, value) }
        val request = Request.Builder()
            .url(MiddleOut.requestLink(MiddleOut.PLAYLIST_API))
            .post(formBuilder.build())
            .build()
        // Same sending path as performStringRequest; only the body differs, built here from fields
        // instead of a ready string.
        return okHttpClient.newCall(request).execute().use { response -> response.body?.string() ?: "" }
    }
}
