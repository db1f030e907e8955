/*
 * Shows a right-side overlay panel for choosing the app's theme mode and its primary accent color.
 * openPanel inflates panel_theme and passes the view to setupPanel, which wires the close button,
 * the four-button theme segment, the Material You switch and the color rows. The color state is
 * kept in TraceColorManager as three values: a preset or extracted primary color, a user-picked
 * custom color, and the Material You flag. updateColorList rebuilds every row from those stored
 * values after each change, so the rows hold no state of their own. A BooleanRef shared by the
 * closures stops the switch listener from acting while code itself turns Material You off.
 */
package com.jaltaria.rcloud.container

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.color.DynamicColors
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemThemeColorBinding
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.theme.TraceSwitch
import com.jaltaria.rcloud.theme.TraceSwitchItem
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.JaltaRiaToast
import com.jaltaria.rcloud.utils.ScrollFadeHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

object ThemePanel {

    private fun setupPanel(context: Context, contentView: View) {
        contentView.findViewById<View>(R.id.iv_close)?.setOnClickListener { dismissPanel(it) }

        val topBar = contentView.findViewById<View>(R.id.topBar)
        InsetsApplyUtil.applyStatusBarInsetsToMarginTop(topBar)

        val segmentIndicator = contentView.findViewById<View>(R.id.themeSegmentIndicator)
        val btnLight = contentView.findViewById<TraceTextView>(R.id.btnThemeLight)
        val btnDim = contentView.findViewById<TraceTextView>(R.id.btnThemeDim)
        val btnDark = contentView.findViewById<TraceTextView>(R.id.btnThemeDark)
        val btnSystem = contentView.findViewById<TraceTextView>(R.id.btnThemeSystem)

        val colorContainer = contentView.findViewById<LinearLayout>(R.id.colorListContainer)
        val colorParentScrollView = contentView.findViewById<View>(R.id.divider)
        val customFlowLayout = contentView.findViewById<View>(R.id.themeSegment)
        val materialYouSwitch = contentView.findViewById<TraceSwitchItem>(R.id.color_switch)
        // While set, switch changes made from code do not re-apply Material You
        val materialYouSuppressed = Ref.BooleanRef()

        contentView.findViewById<View>(R.id.content_linear)

        // 预定义颜色选项
        val colorOptions = listOf(
            ColorOption(R.string.color_default, "#0266D6", isDefault = true),
            ColorOption(R.string.color_green, "#04B84B"),
            ColorOption(R.string.color_pink, "#FF66AE"),
            ColorOption(R.string.color_blue, "#0385FF"),
            ColorOption(R.string.color_cyan, "#00D2DF"),
            ColorOption(R.string.color_orange, "#FA6A23"),
            ColorOption(R.string.color_custom, "#FFFFFF", isCustom = true, iconResId = R.drawable.colors)
        )

        TraceColorManager.getCustomPrimaryColor(context)
        // The first build reads only stored colors, so the rows show the saved choice before any
        // Material You re-extraction finishes.
        updateColorList(colorContainer, context, colorOptions, materialYouSuppressed, materialYouSwitch)

        val useMaterialYou = TraceColorManager.isMaterialYouEnabled(context)
        materialYouSwitch?.switchView?.setChecked(useMaterialYou, false)

        // When the flag was saved as on, each open extracts the system color again, which
        // overwrites the stored primary color, clears the user custom color and rebuilds the list.
        if (useMaterialYou) {
            applyMaterialYouTheme(
                contentView,
                context,
                colorContainer,
                colorOptions,
                materialYouSuppressed,
                materialYouSwitch,
                true
            )
        }

        materialYouSwitch?.switchView?.setOnCheckedChangeListener(object : TraceSwitch.OnCheckedChangeListener {
            override fun onCheckedChanged(view: TraceSwitch, isChecked: Boolean) {
                // The haptic tap runs before the suppression check, so it also fires for switch
                // changes made from code.
                HapticFeedbackHelper.performKeyboardTap(materialYouSwitch)
                if (materialYouSuppressed.element) return
                applyMaterialYouTheme(
                    contentView,
                    context,
                    colorContainer,
                    colorOptions,
                    materialYouSuppressed,
                    materialYouSwitch,
                    isChecked
                )
            }
        })

        btnLight.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(btnLight)
            // Each mode button writes only when the configured theme differs, so tapping the
            // active mode does nothing. Light, dim and dark map to segment indexes 0, 1 and 2.
            if (TraceColorManager.getConfiguredTheme(context) != TraceColorManager.OmTheme.LIGHT) {
                TraceColorManager.switchTheme(context, TraceColorManager.OmTheme.LIGHT)
                updateSelected(btnLight, btnDim, btnDark, btnSystem, segmentIndicator, 0, animate = true)
            }
        }

        btnDim.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(btnDim)
            if (TraceColorManager.getConfiguredTheme(context) != TraceColorManager.OmTheme.DARK) {
                TraceColorManager.switchTheme(context, TraceColorManager.OmTheme.DARK)
                updateSelected(btnLight, btnDim, btnDark, btnSystem, segmentIndicator, 1, animate = true)
            }
        }

        btnDark.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(btnDark)
            if (TraceColorManager.getConfiguredTheme(context) != TraceColorManager.OmTheme.DARKER) {
                TraceColorManager.switchTheme(context, TraceColorManager.OmTheme.DARKER)
                updateSelected(btnLight, btnDim, btnDark, btnSystem, segmentIndicator, 2, animate = true)
            }
        }

        btnSystem.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(btnSystem)
            // The system button never switches the theme or moves the indicator. It only shows a
            // toast.
            JaltaRiaToast.show(context, context.getString(R.string.toast_feature_polishing))
        }

        val savedTheme = TraceColorManager.getConfiguredTheme(context)
        // The when covers exactly the three OmTheme values, so the starting index is always 0, 1
        // or 2 and never the system slot 3.
        val initialIndex = when (savedTheme) {
            TraceColorManager.OmTheme.LIGHT -> 0
            TraceColorManager.OmTheme.DARK -> 1
            TraceColorManager.OmTheme.DARKER -> 2
        }
        // Without animation, the indicator jumps to the saved mode when the panel opens instead of
        // sliding there.
        updateSelected(btnLight, btnDim, btnDark, btnSystem, segmentIndicator, initialIndex, animate = false)

        ScrollFadeHelper.applyScrollFadeFromChild(
            colorParentScrollView,
            customFlowLayout,
            15f,
            15f
        )
    }

    private fun applyMaterialYouTheme(
        contentView: View,
        context: Context,
        colorContainer: LinearLayout,
        colorOptions: List<ColorOption>,
        materialYouSuppressed: Ref.BooleanRef,
        materialYouSwitch: TraceSwitchItem?,
        enabled: Boolean
    ) {
        // If the view has no lifecycle owner, nothing is saved, not even the flag. This keeps the
        // flag from being stored without the matching color work.
        val lifecycleOwner = contentView.findViewTreeLifecycleOwner() ?: return
        // The flag is saved at once, but the color work runs in the launched coroutine. If
        // extraction fails, the flag stays on while both stored colors stay unchanged.
        TraceColorManager.setMaterialYouEnabled(context, enabled)
        lifecycleOwner.lifecycleScope.launch {
            if (enabled) {
                val color = extractSystemThemeColor(context)
                if (color != null) {
                    TraceColorManager.setCustomPrimaryColor(context, color)
                    TraceColorManager.setUserCustomColor(context, null)
                } else {
                    JaltaRiaToast.show(context, context.getString(R.string.toast_dynamic_color_failed))
                }
            } else {
                // Turning Material You off clears only the primary color, so an existing user
                // custom color is kept and stays selected.
                TraceColorManager.setCustomPrimaryColor(context, null)
            }
            // The list is rebuilt on every path, including failure, so the checkmarks match
            // whatever is now stored.
            updateColorList(colorContainer, context, colorOptions, materialYouSuppressed, materialYouSwitch)
        }
    }

    private fun extractSystemThemeColor(context: Context): String? {
        // Returns null below API 31 or when the context is not an Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context as? Activity)?.let { activity ->
                try {
                    // This applies the dynamic color overlay to the activity's theme itself before
                    // colorPrimary is read from that theme.
                    DynamicColors.applyToActivityIfAvailable(activity)
                    val typedValue = TypedValue()
                    if (activity.theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)) {
                        // The mask drops the alpha byte, so data 0xFF0266D6 becomes "#0266D6".
                        // %06X keeps leading zeros and uses uppercase, which suits the
                        // case-sensitive comparison with the preset strings.
                        return String.format("#%06X", (0xFFFFFF and typedValue.data))
                    }
                } catch (e: Exception) {
                    // 失败返回 null
                }
            }
        }
        return null
    }

    /**
     * Every row's click handler captures the isSelected value computed during this build. Each
     * path that changes a stored color must call this again, or clicks would act on stale
     * selection.
     */
    private fun updateColorList(
        colorContainer: LinearLayout,
        context: Context,
        colorOptions: List<ColorOption>,
        materialYouSuppressed: Ref.BooleanRef,
        materialYouSwitch: TraceSwitchItem?
    ) {
        colorContainer.removeAllViews()
        val userCustomColor = TraceColorManager.getUserCustomColor(context)
        val customPrimaryColor = TraceColorManager.getCustomPrimaryColor(context)

        colorOptions.forEach { option ->
            val itemBinding = ItemThemeColorBinding.inflate(
                LayoutInflater.from(context),
                colorContainer,
                false
            )

            itemBinding.colorName.text = context.getString(option.labelResId)
            // The custom row shows the stored user hex, or a blank when none is set. Its own
            // "#FFFFFF" is never displayed.
            itemBinding.colorString.text = if (option.isCustom && userCustomColor != null) {
                userCustomColor
            } else if (option.isCustom) {
                ""
            } else {
                option.color
            }

            bindColorPreview(userCustomColor, context, itemBinding, option)
            val isSelected = isOptionSelected(userCustomColor, customPrimaryColor, option)
            bindStateIcon(itemBinding, isSelected)

            itemBinding.rlContent.setOnClickListener {
                HapticFeedbackHelper.performKeyboardTap(itemBinding.rlContent)
                applyOptionSelection(
                    context = context,
                    materialYouSuppressed = materialYouSuppressed,
                    materialYouSwitch = materialYouSwitch,
                    colorContainer = colorContainer,
                    colorOptions = colorOptions,
                    option = option,
                    isSelected = isSelected
                )
            }

            colorContainer.addView(itemBinding.root)
        }
    }

    private fun bindColorPreview(
        userCustomColor: String?,
        context: Context,
        itemBinding: ItemThemeColorBinding,
        option: ColorOption
    ) {
        // A custom row with a stored color shows that color. If the stored string does not parse,
        // it falls back to the icon, which is tinted only when it is a VectorDrawable.
        if (option.isCustom && userCustomColor != null) {
            try {
                itemBinding.cardColor.setCardBackgroundColor(Color.parseColor(userCustomColor))
            } catch (e: Exception) {
                val defaultIcon = context.getDrawable(option.iconResId ?: R.drawable.colors)
                (defaultIcon as? VectorDrawable)?.setTint(
                    TraceColorManager.getColor("colorPrimary", 0xFF33AAFF.toInt())
                )
                itemBinding.cardColor.background = defaultIcon
            }
        } else if (option.isCustom) {
            // A custom row with no stored color shows the icon tinted with colorPrimary, or with
            // 0xFF33AAFF when that key gives nothing.
            val customIcon = context.getDrawable(option.iconResId ?: R.drawable.colors)
            customIcon?.setTint(TraceColorManager.getColor("colorPrimary", 0xFF33AAFF.toInt()))
            itemBinding.cardColor.background = customIcon
        } else {
            try {
                // Presets parse their fixed hex. A parse failure leaves the card at its layout
                // default.
                itemBinding.cardColor.setCardBackgroundColor(Color.parseColor(option.color))
            } catch (e: Exception) {
                // ignore invalid color
            }
        }
    }

    private fun bindStateIcon(itemBinding: ItemThemeColorBinding, isSelected: Boolean) {
        // Selected rows show a check tinted with the accent, and the others show an expand icon
        // tinted with image_level2.
        if (isSelected) {
            itemBinding.ivState.setImageResource(R.drawable.check_circle)
            itemBinding.ivState.setColorFilter(TraceColorManager.getColor("colorPrimary", 0xFF33AAFF.toInt()))
        } else {
            itemBinding.ivState.setImageResource(R.drawable.expand_circle)
            itemBinding.ivState.setColorFilter(TraceColorManager.getColor("image_level2", 0xFF666666.toInt()))
        }
    }

    private fun isOptionSelected(
        userCustomColor: String?,
        customPrimaryColor: String?,
        option: ColorOption
    ): Boolean {
        // Default is checked only when both stored colors are null. Custom is checked whenever a
        // user color exists. A preset is checked on an exact string match with the primary, so
        // "#04B84B" checks green. An extracted color such as "#3A5F9C" matches no preset and
        // leaves only Default unchecked.
        return when {
            option.isDefault -> userCustomColor == null && customPrimaryColor == null
            option.isCustom -> userCustomColor != null
            else -> customPrimaryColor == option.color
        }
    }

    private fun applyOptionSelection(
        context: Context,
        materialYouSuppressed: Ref.BooleanRef,
        materialYouSwitch: TraceSwitchItem?,
        colorContainer: LinearLayout,
        colorOptions: List<ColorOption>,
        option: ColorOption,
        isSelected: Boolean
    ) {
        // The custom row always opens the picker, even when already selected. If the picker
        // returns null, only the list is redrawn and nothing is stored.
        if (option.isCustom) {
            ColorSelectionPanel.openPanel(
                context
            ) { selectedColor ->
                if (selectedColor != null) {
                    disableMaterialYouAndApply(
                        context,
                        materialYouSuppressed,
                        materialYouSwitch
                    )
                    // The primary color is cleared before the user color is stored, so the custom
                    // value is the only active source and Default no longer matches.
                    TraceColorManager.setCustomPrimaryColor(context, null)
                    TraceColorManager.setUserCustomColor(context, selectedColor)
                }
                updateColorList(colorContainer, context, colorOptions, materialYouSuppressed, materialYouSwitch)
            }
            return
        }

        // Tapping an already-checked preset or Default row changes nothing, and Material You stays
        // as it was.
        if (isSelected) return

        // Material You is turned off before the new colors are written. Otherwise its extracted
        // primary would remain and no preset would show as checked.
        disableMaterialYouAndApply(
            context,
            materialYouSuppressed,
            materialYouSwitch
        )

        if (option.isDefault) {
            TraceColorManager.setCustomPrimaryColor(context, null)
            TraceColorManager.setUserCustomColor(context, null)
        } else {
            TraceColorManager.setCustomPrimaryColor(context, option.color)
            TraceColorManager.setUserCustomColor(context, null)
        }
        updateColorList(colorContainer, context, colorOptions, materialYouSuppressed, materialYouSwitch)
    }

    /**
     * Saves the flag as off, then flips the visible switch. The suppression flag is raised only
     * around setChecked, so a listener call made during it returns early instead of running
     * applyMaterialYouTheme(false), whose coroutine would clear the primary color this method's
     * callers are about to write.
     */
    private fun disableMaterialYouAndApply(
        context: Context,
        materialYouSuppressed: Ref.BooleanRef,
        materialYouSwitch: TraceSwitchItem?
    ) {
        TraceColorManager.setMaterialYouEnabled(context, false)
        materialYouSuppressed.element = true
        materialYouSwitch?.switchView?.setChecked(false, true)
        materialYouSuppressed.element = false
    }

    /**
     * color is the exact string compared against the stored primary. isDefault and isCustom choose
     * the branches in the binding, selection and click code. iconResId is used only for custom
     * previews.
     */
    private data class ColorOption(
        val labelResId: Int,
        val color: String,
        val isDefault: Boolean = false,
        val isCustom: Boolean = false,
        val iconResId: Int? = null
    )

    /**
     * Closes the panel through the shared overlay manager, not through the view itself.
     */
    private fun dismissPanel(view: View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        TipsOverlayManager.dismiss()
    }

    /**
     * Text colors change at once, but the indicator moves in post so that left and width values
     * come from a finished layout.
     */
    private fun updateSelected(
        btnLight: TraceTextView,
        btnDim: TraceTextView,
        btnDark: TraceTextView,
        btnSystem: TraceTextView,
        segmentIndicator: View,
        index: Int,
        animate: Boolean
    ) {
        val activeColor = TraceColorManager.getColor("text_level1", 0xFF1A1A1A.toInt())
        val inactiveColor = TraceColorManager.getColor("text_level2", Color.WHITE)

        btnLight.setTextColor(if (index == 0) activeColor else inactiveColor)
        btnDim.setTextColor(if (index == 1) activeColor else inactiveColor)
        btnDark.setTextColor(if (index == 2) activeColor else inactiveColor)
        btnSystem.setTextColor(if (index == 3) activeColor else inactiveColor)

        segmentIndicator.post {
            val target = when (index) {
                0 -> btnLight
                1 -> btnDim
                2 -> btnDark
                else -> btnSystem
            }

            val container = segmentIndicator.parent as? View ?: return@post
            val startX = segmentIndicator.left.toFloat()
            // The shift is measured from the indicator's own left edge, so each button's left
            // position becomes a translationX.
            val targetDelta = target.left - startX
            // maxDelta is the room left inside the container's right padding. For example, with a
            // width of 400, paddingRight of 8, an indicator width of 96 and a left of 8, it is
            // 288. A target left of 200 then gives 192, while any target past 296 stops at 288.
            val maxDelta = (container.width - container.paddingRight - segmentIndicator.width - segmentIndicator.left).toFloat()
            // A negative room is treated as 0, so a narrow container pins the indicator at its
            // start instead of throwing from coerceIn.
            val clampedDelta = targetDelta.coerceIn(0f, if (maxDelta < 0f) 0f else maxDelta)

            if (animate) {
                // Tap changes slide over 180 ms, while the initial placement sets translationX
                // directly.
                segmentIndicator.animate()
                    .translationX(clampedDelta)
                    .setDuration(180)
                    .start()
            } else {
                segmentIndicator.translationX = clampedDelta
            }
        }
    }

    /**
     * The public entry point. It builds a right-positioned overlay with zero stroke, transparent
     * card colors and no margins, and setupPanel runs on the inflated panel_theme view before the
     * panel is shown.
     */
    fun openPanel(context: Context) {
        val builder = TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.panel_theme) { contentView ->
                setupPanel(context, contentView)
            }
            .setPosition(TipsDialogPosition.RIGHT)

        builder.show()
    }
}
