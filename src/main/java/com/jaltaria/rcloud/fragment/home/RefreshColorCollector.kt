/*
 * Applies each color pair to the refresh header, using the first as its scheme color and the
 * second as the progress background. The header must be a MaterialHeader, or the cast throws.
 */
package com.jaltaria.rcloud.fragment.home

import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.api.RefreshHeader
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshColorCollector(private val header: RefreshHeader) :
    FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val primary = value.first
        val progressCol = value.second
        (header as MaterialHeader).setColorSchemeColors(primary)
        (header as MaterialHeader).setProgressBackgroundColorSchemeColor(progressCol)
    }
}
