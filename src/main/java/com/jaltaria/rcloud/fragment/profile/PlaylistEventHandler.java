/*
 * Adapts one PlaylistFragment callback into a Kotlin Function1, so an event source can call it
 * with a single argument and get Unit back; the index fixed at construction picks which of the
 * fragment's four handlers receives the cast event.
 */
package com.jaltaria.rcloud.fragment.profile;

import com.jaltaria.rcloud.event.FavoriteChangedEvent;
import com.jaltaria.rcloud.event.PlaylistCreatedEvent;
import com.jaltaria.rcloud.event.SongAddedEvent;
import com.jaltaria.rcloud.event.SongRemovedEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PlaylistEventHandler implements Function1 {
    public final int listenerIndex;
    public final PlaylistFragment fragment;

    public PlaylistEventHandler(PlaylistFragment fragment, int listenerIndex) {
        this.listenerIndex = listenerIndex;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object event) {
        // Indexes 0, 1 and 2 pick the created, added and removed handlers, and any other value
        // falls to the favorite handler. A mismatched event type throws ClassCastException at the
        // cast.
        switch (this.listenerIndex) {
            case 0:
                this.fragment.onPlaylistCreated((PlaylistCreatedEvent)event);
                return Unit.INSTANCE;
            case 1:
                this.fragment.onSongAdded((SongAddedEvent)event);
                return Unit.INSTANCE;
            case 2:
                this.fragment.onSongRemoved((SongRemovedEvent)event);
                return Unit.INSTANCE;
            default:
                this.fragment.onFavoriteChanged((FavoriteChangedEvent)event);
                return Unit.INSTANCE;
        }
    }
}
