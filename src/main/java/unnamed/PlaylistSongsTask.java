package unnamed;

import com.jaltaria.rcloud.manager.CoolManager;

import java.util.concurrent.Callable;

/**
 * Background task for CoolManager.getPlaylistSongs: fetches one page of the playlist's songs and
 * returns the reduced JsonObject (kind 0, the only one in use).
 */
public final class PlaylistSongsTask implements Callable<Object> {

    public final Object playlistId;
    public final int pageSize;
    public final int page;
    public final int kind;

    public PlaylistSongsTask(Object playlistId, int pageSize, int page, int kind) {
        this.playlistId = playlistId;
        this.pageSize = pageSize;
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final Object call() {
        return CoolManager.Companion.fetchPlaylistSongs(this.page, this.pageSize, this.playlistId);
    }
}
