package com.jaltaria.rcloud.theme

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.tabs.TabLayout

/**
 * TabLayout whose horizontal fading edge shows only on the right, where more tabs lie off screen;
 * the left edge never fades. TraceMaterialTabs turns the fading edge on and sets its length.
 */
class TraceRightFadeTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.tabStyle
) : TabLayout(context, attrs, defStyleAttr) {

    override fun getLeftFadingEdgeStrength(): Float = 0f
}
