/*
 * Reduces each emitted theme map to a color pair and forwards it downstream: colorPrimary, falling
 * back to the black color resource, and background_level3, falling back to 0.
 */
package com.jaltaria.rcloud.fragment.home

import androidx.core.content.ContextCompat
import com.jaltaria.rcloud.R
import kotlinx.coroutines.flow.FlowCollector

internal class ColorMapCollector(
    private val downstream: FlowCollector<Pair<Int, Int>>,
    private val fragment: HomeFragment,
) : FlowCollector<Map<*, *>> {
    override suspend fun emit(value: Map<*, *>) {
        val primary = (value["colorPrimary"] as Int?)
            ?: ContextCompat.getColor(fragment.requireContext(), R.color.black)
        val progressCol = (value["background_level3"] as Int?) ?: 0
        downstream.emit(primary to progressCol)
    }
}
