/*
 * A flow that, on each collection, collects the upstream theme-map flow through a
 * ColorMapCollector, emitting (primary, progress background) color pairs.
 */
package com.jaltaria.rcloud.fragment.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ColorMapFlow(
    private val upstream: Flow<Map<*, *>>,
    private val fragment: HomeFragment,
) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        upstream.collect(ColorMapCollector(collector, fragment))
    }
}
