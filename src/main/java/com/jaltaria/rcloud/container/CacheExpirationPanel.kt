/*
 * Shows a bottom-sheet dialog where the user picks how long cached data is kept, reusing the
 * quality-list layout and its adapter. show builds the dialog, and its view callback runs
 * bindPanelViews, which inflates the list and marks the stored SettingsManager.cacheExpireTime. A
 * tap then goes through onExpirationSelected, which saves the new value, shows a toast and calls
 * onDismiss. Item codes are day counts held as strings, and "0" is paired with the 永久 label.
 */
package com.jaltaria.rcloud.container

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.QualityAdapter
import com.jaltaria.rcloud.adapter.QualityItem
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.JaltaRiaToast

object CacheExpirationPanel {

    /**
     * Not assigned on bind; each panel's adapter is held only by its own RecyclerView.
     */
    private var currentAdapter: QualityAdapter? = null

    fun show(context: Context, onDismiss: (() -> Unit)? = null) {
        // Only the top corners are rounded because the sheet sits at the bottom. The dialog
        // ignores system-bar insets, so the list applies the bottom inset to its own padding in
        // bindPanelViews.
        TipsDialogBuilder(context).setTipsCardRadius(22, 22, 0, 0).setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true).setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.father_dialog_ui) { dialogView ->
                bindPanelViews(context, onDismiss, dialogView)
            }.setPosition(TipsDialogPosition.BOTTOM).show()
    }

    private fun bindPanelViews(context: Context, onDismiss: (() -> Unit)?, dialogView: View) {
        val vsContent = dialogView.findViewById<ViewStub>(R.id.vs)
        vsContent.layoutResource = R.layout.panel_quality
        // The ViewStub's layout must be set before inflate(), which swaps in panel_quality and
        // returns its root, so every later lookup goes through panelView.
        val panelView = vsContent.inflate()
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(panelView.findViewById(R.id.rv_quality))

        val tvTitle = panelView.findViewById<TraceTextView>(R.id.tv_title)
        tvTitle.text = "缓存过期时间"
        val typeCoolme = panelView.findViewById<TraceMaterialCardView>(R.id.coolme_type)
        val typeCloud = panelView.findViewById<TraceMaterialCardView>(R.id.cloud_type)
        // The two type cards belong to the shared quality layout and have no use in this panel, so
        // both are hidden.
        typeCoolme.visibility = View.GONE
        typeCloud.visibility = View.GONE
        val rvQuality = panelView.findViewById<RecyclerView>(R.id.rv_quality)
        rvQuality.layoutManager = LinearLayoutManager(context)

        val expirationList = getExpirationList()
        val adapter = QualityAdapter(expirationList) { item ->
            onExpirationSelected(item, context, onDismiss)
        }
        rvQuality.adapter = adapter

        val currentExpire = SettingsManager.cacheExpireTime
        // Selection is keyed by the code string, so the stored Int is converted the way the codes
        // are written; for example, 90 becomes "90" and matches the 90天 item.
        adapter.setSelectedQuality(currentExpire.toString())
    }

    private fun getExpirationList(): List<QualityItem> = listOf(
        QualityItem("0", "永久"),
        QualityItem("30", "30天"),
        QualityItem("60", "60天"),
        QualityItem("90", "90天"),
        QualityItem("120", "120天"),
        QualityItem("180", "180天")
    )

    private fun onExpirationSelected(
        item: QualityItem, context: Context, onDismiss: (() -> Unit)?
    ) {
        // Every code is a plain digit string, so toInt() succeeds; "180" gives 180 and "0" gives
        // 0.
        val days = item.code.toInt()
        SettingsManager.cacheExpireTime = days
        Log.d("CacheExpirationPanel", "Selected cache expiration: ${item.name} ($days days)")

        JaltaRiaToast.show(
            context,
            "缓存过期时间已设置为${item.name}",
            position = JaltaRiaToast.ToastPosition.BOTTOM,
        )
        // onDismiss is called only from here, after a choice is saved; show does not register it
        // as a dialog dismiss listener.
        onDismiss?.invoke()
    }
}
