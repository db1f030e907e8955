/*
 * Shows a bottom-sheet panel where the user pastes a shared playlist link, then imports that
 * playlist into the signed-in user's account. show builds the dialog, and setupPanelView inflates
 * the form and wires its buttons; the complete button is enabled only while the field holds
 * non-blank text. On complete, parsePlaylistShare extracts an id, and fetchExternalPlaylist runs
 * two HTTP requests in a chain, one for metadata and one for the song list. It converts the songs
 * to AddSongRequest items and calls PlaylistManager from the fragment's lifecycleScope. Its exit
 * paths after the first request finish through onComplete, which dismisses the overlay.
 */
package com.jaltaria.rcloud.container

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.model.AddSongRequest
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.utils.EditTextStyle
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

object ImportPlaylistPanel {
    fun show(fragment: Fragment) {
        // requireContext throws when the fragment is detached, so a detached fragment simply gets
        // no panel.
        if (!fragment.isAdded) return
        val requireContext = fragment.requireContext()
        // The setView callback receives the dialog's root view; setupPanelView fills it before the
        // dialog is shown.
        TipsDialogBuilder(requireContext).setTipsCardRadius(22, 22, 0, 0).setTipsStrokeWidth(0)
            .setBottomTranslateOnlyEnabled(true).setControlStatusBar(true)
            .setTipsCardBackgroundColor(android.R.color.transparent).setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0).setView(R.layout.father_dialog_ui) { setupPanelView(fragment, requireContext, it) }
            .setPosition(TipsDialogPosition.BOTTOM).setFollowImeEnabled(true).show()
    }

    private fun setupPanelView(fragment: Fragment, requireContext: Context, panelView: View): Unit {
        // The shared dialog layout holds a ViewStub, and layoutResource must be set before
        // inflate(), which works only once per stub.
        val viewStub = panelView.findViewById<ViewStub>(R.id.vs)
        viewStub.layoutResource = R.layout.import_playlist
        val inflatedView = viewStub.inflate()
        val closeBtn = inflatedView.findViewById<ImageView>(R.id.closeBtn)
        val completeBtn = inflatedView.findViewById<TextView>(R.id.completeBtn)
        val playlistLinkEditText = inflatedView.findViewById<EditText>(R.id.playlistLinkEditText)
        EditTextStyle.applyTheme(fragment.requireActivity(), playlistLinkEditText)
        // Both buttons are null-checked, but the EditText is used directly, so the inflated layout
        // must contain playlistLinkEditText.
        closeBtn?.setOnClickListener {
            this@ImportPlaylistPanel.onCloseClicked(closeBtn, fragment, it)
        }
        completeBtn?.setOnClickListener {
            this@ImportPlaylistPanel.onCompleteClicked(completeBtn, playlistLinkEditText, fragment, requireContext, it)
        }
        // The button starts disabled because the field is empty when the panel opens.
        completeBtn?.alpha = 0.5f
        completeBtn?.isEnabled = false
        // Trimming makes whitespace-only input count as empty, so "   " keeps the button disabled.
        playlistLinkEditText.doAfterTextChanged { css ->
            val text = css?.toString()?.trim() ?: ""
            if (text.isNotEmpty()) {
                completeBtn?.alpha = 1.0f
                completeBtn?.isEnabled = true
            } else {
                completeBtn?.alpha = 0.5f
                completeBtn?.isEnabled = false
            }
        }
        // Posting delays focus and the soft-input request until the view is attached, because a
        // request made earlier may be ignored.
        playlistLinkEditText.post {
            this@ImportPlaylistPanel.showKeyboardFor(playlistLinkEditText, requireContext)
        }
    }

    /**
     * lifecycleScope runs on the main dispatcher, so dismiss happens on the UI thread even when
     * OkHttp callback threads call this.
     */
    private val dismissOverlayAsync = fun(fragment: Fragment) {
        fragment.lifecycleScope.launch {
            com.jaltaria.rcloud.overlay.TipsOverlayManager.dismiss()
        }
    }

    private fun onCloseClicked(closeBtn: ImageView, fragment: Fragment, view: View) {
        HapticFeedbackHelper.performKeyboardTap(closeBtn)
        // The panel-dismissed event is emitted before the overlay closes, and both run in one
        // coroutine because the emit may suspend.
        fragment.lifecycleScope.launch {
            PlaylistEventBus.emitPanelDismissed()
            com.jaltaria.rcloud.overlay.TipsOverlayManager.dismiss()
        }
    }

    private fun onCompleteClicked(completeBtn: TextView, playlistLinkEditText: EditText, fragment: Fragment, requireContext: Context, view: View) {
        HapticFeedbackHelper.performKeyboardTap(completeBtn)
        val link = playlistLinkEditText.text.toString().trim()
        // This is a guard, since the text listener already disables the button on blank input;
        // this branch dismisses synchronously.
        if (link.isEmpty()) {
            com.jaltaria.rcloud.overlay.TipsOverlayManager.dismiss()
            return
        }
        val share = parsePlaylistShare(link)
        if (share == null) {
            dismissOverlayAsync(fragment)
            return
        }
        // The source string returned by parsePlaylistShare selects the backend, and the callback
        // always closes the panel through dismissOverlayAsync.
        fetchExternalPlaylist(requireContext, fragment, {
            dismissOverlayAsync(fragment)
        }, share.first, share.second)
    }

    private fun showKeyboardFor(playlistLinkEditText: EditText, requireContext: Context): Unit {
        playlistLinkEditText.requestFocus()
        val systemService = requireContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        systemService.showSoftInput(playlistLinkEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    // Loads the playlist info and its songs, then imports them for the signed-in user.
    private fun fetchExternalPlaylist(requireContext: Context, fragment: Fragment, onComplete: () -> Unit, rawId: String, source: String): Unit {
        // Any other source returns without calling onComplete, which leaves the panel open.
        if (source != "kuwo") return
        val metaUrl = "https://mobilebasedata.kuwo.cn/basedata.s?type=get_songlist_info2&prod=0&id=" + rawId
        val client = OkHttpClient()
        val metaRequest = Request.Builder().url(metaUrl).get().build()
        // enqueue delivers callbacks on an OkHttp worker thread, so the blocking execute() for the
        // song list is allowed inside onResponse.
        client.newCall(metaRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onComplete()
            }

            override fun onResponse(call: Call, response: Response): Unit {
                // string() reads the whole body before close() releases the connection, so the
                // order matters.
                val metaBody = response.body?.string()
                response.close()
                if (metaBody.isNullOrEmpty()) {
                    onComplete()
                    return
                }
                try {
                    val metaJson = JSONObject(metaBody).optJSONObject("sl_data")
                    // A missing or blank title falls back to a fixed placeholder name, which is
                    // also the name used for the created playlist.
                    val displayName = metaJson?.optString("title")?.takeIf { it.isNotBlank() } ?: "歌单名称"
                    val pic = metaJson?.optString("pic").takeIf { it?.isNotBlank() == true } ?: metaJson?.optString("big_pic")
                    val total = metaJson?.optString("total")?.toIntOrNull()
                    // The total sets how many rows to request. For example, a total of 250 gives
                    // rn=250, while a missing, non-numeric or zero total gives 1000.
                    val limit = if (total != null && total > 0) total else 1000
                    val listUrl = "https://mobilist.kuwo.cn/list.s?type=songlist&id=" + rawId + "&pn=0&rn=" + limit
                    val listRequest = Request.Builder().url(listUrl).get().build()
                    // A network failure here throws an IOException, which the catch below turns
                    // into onComplete.
                    val listResponse = client.newCall(listRequest).execute()
                    val listBody = listResponse.body?.string()
                    listResponse.close()
                    if (listBody.isNullOrEmpty()) {
                        onComplete()
                        return
                    }
                    val listJson = JSONObject(listBody)
                    val dataJson = listJson.optJSONObject("data")
                    val listArray = dataJson?.optJSONArray("musiclist")
                    val songsArray = JSONArray()
                    if (listArray != null) {
                        for (i in 0 until listArray.length()) {
                            val item = listArray.optJSONObject(i)
                            // Non-object entries and songs without an id or name are skipped
                            // rather than failing the whole import.
                            if (item == null) continue
                            val id = item.optString("DC_TARGETID")
                            val name = item.optString("name")
                            val ar = item.optString("artist")
                            if (id.isNullOrEmpty() || name.isNullOrEmpty()) continue
                            val o = JSONObject()
                            o.put("song_id", id)
                            o.put("song_route", "cool")
                            o.put("song_name", name)
                            o.put("song_artist", ar)
                            songsArray.put(o)
                        }
                    }
                    val info = JSONObject()
                    info.put("name", displayName)
                    val dataObj = JSONObject()
                    dataObj.put("info", info)
                    dataObj.put("list", songsArray)
                    val root = JSONObject()
                    root.put("data", dataObj)
                    root.toString()
                    // This second pass reads back songsArray with the same id and name checks, so
                    // each stored entry becomes one AddSongRequest.
                    val importList = mutableListOf<AddSongRequest>()
                    for (i in 0 until songsArray.length()) {
                        val item = songsArray.optJSONObject(i) ?: continue
                        val id = item.optString("song_id")
                        val name = item.optString("song_name")
                        val ar = item.optString("song_artist")
                        val route = item.optString("song_route")
                        if (id.isEmpty() || name.isEmpty()) continue
                        importList.add(AddSongRequest(id, route, name, ar))
                    }
                    // The import needs both a non-empty token and at least one song; otherwise the
                    // panel just closes.
                    val token = com.jaltaria.rcloud.profile.local.UserManager.getInstance(requireContext).getUserToken()
                    if (token.isNotEmpty() && importList.isNotEmpty()) {
                        val api = com.jaltaria.rcloud.manager.PlaylistManager(requireContext)
                        // This coroutine is launched from the OkHttp thread but runs on the main
                        // dispatcher; if the fragment is destroyed first, it is cancelled and
                        // onComplete never runs.
                        fragment.lifecycleScope.launch {
                            // Only a successful Result emits the playlist-created event; both
                            // outcomes then dismiss the panel.
                            api.importPlaylistByJson(token, displayName, importList).onSuccess {
                                PlaylistEventBus.emitPlaylistCreated(displayName, true)
                                onComplete()
                            }.onFailure {
                                onComplete()
                            }
                        }
                    } else {
                        onComplete()
                    }
                } catch (_: Exception) {
                    onComplete()
                }
            }
        })
    }

    // Pulls the playlist id out of a shared kuwo link; returns (id, source).
    private fun parsePlaylistShare(raw: String): Pair<String, String>? {
        // Only the first http or https run of non-whitespace is used, so pasted share text with
        // words around the link still parses.
        val simplified = Regex("https?://\\S+").find(raw)?.value ?: return null
        val uri = try { Uri.parse(simplified) } catch (_: Exception) { return null }
        val host = uri.host ?: ""
        // The host is compared case-insensitively, and anything not ending in kuwo.cn yields null.
        if (!host.endsWith("kuwo.cn", ignoreCase = true)) return null
        val path = uri.path ?: ""
        // Only the digits following playlist_detail/ in the path are taken. For example, a path
        // containing playlist_detail/12345 yields ("12345", "kuwo").
        val idMatch = Regex("playlist_detail/([0-9]+)").find(path) ?: return null
        val id = idMatch.groupValues.getOrNull(1)
        if (id.isNullOrBlank()) return null
        return id to "kuwo"
    }
}
