/*
 * Shows a bottom dialog that lists audio quality options for the current song and saves the user's
 * pick. show() builds the dialog, and InflatePanel fills it with a list and two type buttons,
 * "cool" and "cloud". The shared field currentType records which type's list is on screen. The
 * type buttons can switch the list, and onQualitySelected saves the chosen code under that type.
 * Choosing a quality also tells listeners that the music info changed, then reloads the playing
 * song at its current position.
 */
package com.jaltaria.rcloud.container

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.Log
import android.view.View
import android.view.ViewStub
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.QualityAdapter
import com.jaltaria.rcloud.adapter.QualityItem
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QualityManager
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object QualityPanel {
    /**
     * Holds "cool" or "cloud" for the list on screen. InflatePanel resets it from the current
     * song's route each time the panel opens, the click handlers change it, and onQualitySelected
     * reads it when saving.
     */
    private var currentType = "cool"

    /**
     * Builds a bottom dialog with only its top corners rounded and no stroke; the panel content is
     * built inside the setView callback, which gets the dialog's container view.
     */
    fun show(fragment: Fragment) {
        val context = fragment.requireContext()
        TipsDialogBuilder(context)
            .setTipsCardRadius(22,22,0,0)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.father_dialog_ui) { view ->
                InflatePanel(context,view)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    // Inflates the quality selection panel layout.
    private fun InflatePanel(context: Context, contentContainer: View) {

        // 将布局填充到容器中
        val stub = contentContainer.findViewById<ViewStub>(R.id.vs).apply {
            // The layout has to be set before inflate(), since inflate() replaces the stub with
            // that layout and returns the new root.
            layoutResource = R.layout.panel_quality
        }
        val inflatedView = stub.inflate()

        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(inflatedView.findViewById<View>(R.id.rv_quality))
        inflatedView.findViewById<TraceTextView>(R.id.tv_title).text = "选择音质"

        // 初始化 RecyclerView
        val recyclerView = inflatedView.findViewById<RecyclerView>(R.id.rv_quality)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // 获取当前音质类型
        val currentMusicInfo = MusicInfoManager.getCurrentMusicInfo()
        // When no song is loaded, the panel falls back to the "cool" list, and the block below
        // that marks a selection is skipped.
        val songRoute = currentMusicInfo?.songRoute ?: "cool"
        // 设置当前音质类型为实际的songRoute，这样可以显示正确的音质列表
        currentType = songRoute

        // For example, a song with route "cloud" gets the codes that QualityManager lists for
        // "cloud", each paired with its display name.
        val qualityList = getQualityList(songRoute, context)
        // Held only by the list, so a type switch swaps the items of this same adapter instead
        // of building a new one.
        val currentAdapter = QualityAdapter(qualityList) { item ->
            onQualitySelected(item, context)
        }
        recyclerView.adapter = currentAdapter

        // 设置当前音质选中状态
        currentMusicInfo?.let {
            currentAdapter?.setSelectedQuality(getCurrentQualityCode(it, context))
        }

        // 设置类型切换按钮
        setupTypeButtons(inflatedView, currentType, recyclerView, context)
    }

    /**
     * Looks up the saved quality by the song's own route rather than by currentType, so the mark
     * always follows the song's type.
     */
    private fun getCurrentQualityCode(songInfo: MusicInfoManager.MusicInfo, context: Context): String {
        val qualityManager = QualityManager.getInstance(context)
        return qualityManager.getQuality(songInfo.songRoute)
    }

    /**
     * The currentType parameter hides the field of the same name; it only sets the first button
     * state. The click listeners read the field at click time.
     */
    private fun setupTypeButtons(panelView: View, currentType: String, recyclerView: androidx.recyclerview.widget.RecyclerView, context: Context) {
        val cool = panelView.findViewById<TraceMaterialCardView>(R.id.coolme_type)
        val cloud = panelView.findViewById<TraceMaterialCardView>(R.id.cloud_type)

        updateTypeButtonState(cool, cloud, currentType)

        cool.setOnClickListener { this.onCoolTypeClicked(cool, cloud, recyclerView, context) }
        cloud.setOnClickListener { this.onCloudTypeClicked(cloud, cool, recyclerView, context) }
    }

    private fun updateTypeButtonState(
        coolButton: TraceMaterialCardView,
        cloudButton: TraceMaterialCardView,
        type: String
    ) {
        // Any type other than "cool" or "cloud" leaves both strokes as they were.
        if (type == "cool") {
            coolButton.setTraceCardStrokeTintKey("colorPrimary")
            cloudButton.setTraceCardStrokeTintKey(null)
            cloudButton.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(cloudButton.context, android.R.color.darker_gray)))
        } else if (type == "cloud") {
            cloudButton.setTraceCardStrokeTintKey("colorPrimary")
            coolButton.setTraceCardStrokeTintKey(null)
            coolButton.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(coolButton.context, android.R.color.darker_gray)))
        }
    }

    /**
     * The click only goes on when the song's route is not "cloud"; with no song, the route
     * defaults to "cool" and the check passes. If "cool" is already shown, the click only gives
     * haptic feedback.
     */
    @JvmStatic fun onCoolTypeClicked(
        cool: TraceMaterialCardView,
        cloud: TraceMaterialCardView,
        recyclerView: RecyclerView,
        context: Context
    ) {
        // 添加触摸反馈
        HapticFeedbackHelper.performKeyboardTap(cool)

        // 检查当前歌曲是否允许切换到cool音质
        val currentMusicInfo = MusicInfoManager.getCurrentMusicInfo()
        val currentSongRoute = currentMusicInfo?.songRoute ?: "cool"

        if (currentSongRoute == "cloud") {
            Log.d("QualityPanel", "当前歌曲是 cloud 类型，不允许切换到 cool")
            return
        }

        if (currentType != "cool") {
            currentType = "cool"
            updateTypeButtonState(cool, cloud, currentType)
            updateQualityList(recyclerView, currentType, context)
        }
    }

    /**
     * Mirrors the cool handler. The switch only happens when the song's route is not "cool", so
     * with no song loaded (route defaults to "cool") the cloud button does nothing beyond haptic
     * feedback.
     */
    @JvmStatic fun onCloudTypeClicked(
        cloud: TraceMaterialCardView,
        cool: TraceMaterialCardView,
        recyclerView: RecyclerView,
        context: Context
    ) {
        // 添加触摸反馈
        HapticFeedbackHelper.performKeyboardTap(cloud)

        // 检查当前歌曲是否允许切换到cloud音质
        val currentMusicInfo = MusicInfoManager.getCurrentMusicInfo()
        val currentSongRoute = currentMusicInfo?.songRoute ?: "cool"

        if (currentSongRoute == "cool") {
            Log.d("QualityPanel", "当前歌曲是 cool 类型，不允许切换到 cloud")
            return
        }

        if (currentType != "cloud") {
            currentType = "cloud"
            // The helper always takes the cool card first, whichever button was clicked.
            updateTypeButtonState(cool, cloud, currentType)
            updateQualityList(recyclerView, currentType, context)
        }
    }

    /**
     * Reuses the adapter already on the list. If that adapter is not a QualityAdapter, neither the
     * items nor the selection change.
     */
    private fun updateQualityList(recyclerView: RecyclerView, type: String, context: Context) {
        val currentAdapter = recyclerView.adapter as? QualityAdapter
        val qualityList = getQualityList(type, context)
        currentAdapter?.updateQualities(qualityList)

        // 设置选中状态
        val currentInfo = MusicInfoManager.getCurrentMusicInfo()
        currentInfo?.let { meta ->
            currentAdapter?.setSelectedQuality(getCurrentQualityCode(meta, context))
        }
    }

    /**
     * Keeps the order of the codes QualityManager returns; if it returns no codes, the panel shows
     * an empty list.
     */
    private fun getQualityList(type: String, context: Context): List<QualityItem> {
        val qualityManager = QualityManager.getInstance(context)
        val qualityCodes = qualityManager.getAvailableQualities(type)

        return qualityCodes.map { code ->
            QualityItem(
                code = code,
                name = qualityManager.getQualityName(type, code)
            )
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun onQualitySelected(item: QualityItem, context: Context) {
        // 使用QualityManager保存选择
        val qualityManager = QualityManager.getInstance(context)
        // Saves the code under currentType. The reload below builds its URL from the song's route,
        // not from this field.
        qualityManager.setQuality(currentType, item.code)

        Log.d("QualityPanel", "Selected quality: ${item.name} (${item.code}) for type: $currentType")

        // 通知PlayerPanel更新音质显示
        notifyPlayerPanelQualityUpdate(context)

        // 实现无感切换音质：重新获取播放链接并保持播放进度
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val currentAudio = AudioDataManager.getCurrentPlayingAudio(context)
                // Nothing is playing, so the saved choice is kept and nothing is reloaded.
                if (currentAudio == null) return@launch

                val currentMusicInfo = MusicInfoManager.getCurrentMusicInfo() ?: return@launch

                // 重新生成播放链接（使用新音质）
                val playUrl = MusicInfoManager.generatePlayUrl(
                    currentMusicInfo.songId,
                    currentMusicInfo.songRoute,
                    true
                )

                // 在主线程中执行无感切换流程
                withContext(Dispatchers.Main) {
                    val playController = PlayController.getInstance(context)

                    // 记录当前播放位置
                    val currentPosition = playController.getCurrentPosition()

                    // 无感播放
                    playController.play(playUrl)

                    // 跳转到之前的播放位置
                    playController.seekTo(currentPosition)

                    Log.d("QualityPanel", "已无感切换音质: ${item.name}, 从位置 ${currentPosition}ms 继续播放")
                }

            } catch (e: Exception) {
                Log.e("QualityPanel", "切换音质失败: ${e.message}", e)
            }
        }
    }

    /**
     * With no current song, no change is sent out.
     */
    private fun notifyPlayerPanelQualityUpdate(context: Context) {
        // 获取当前 MusicInfo 并通知 PlayerPanel 更新
        val currentMusicInfo = MusicInfoManager.getCurrentMusicInfo()
        if (currentMusicInfo != null) {
            MusicInfoManager.notifyMusicInfoChanged(currentMusicInfo)
        }
    }
}
