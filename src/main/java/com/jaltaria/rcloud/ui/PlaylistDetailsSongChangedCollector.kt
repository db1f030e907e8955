/*
 * On each song-changed event it refreshes the adapter highlight through UnifyManager, then calls
 * updateGpsVisibility.
 */
package com.jaltaria.rcloud.ui

import com.jaltaria.rcloud.event.SongChangedEvent
import com.jaltaria.rcloud.manager.UnifyManager

import kotlinx.coroutines.flow.FlowCollector

class PlaylistDetailsSongChangedCollector(
    private val details: PlaylistDetails
) : FlowCollector<SongChangedEvent> {

    override suspend fun emit(value: SongChangedEvent) {
        // requireContext throws if the fragment is not attached, so events must arrive only while
        // it is.
        UnifyManager.updateAdapterHighlight(
            adapter = details.songAdapter,
            context = details.fragment.requireContext()
        )
        details.updateGpsVisibility()
    }
}
