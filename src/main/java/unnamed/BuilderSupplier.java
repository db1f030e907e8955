/*
 * Supplies an object built from the held LoadControl, with kind choosing which of three static
 * builder methods is called.
 */
package unnamed;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager;

public final class BuilderSupplier implements ObjectSupplier {

    public final int kind;
    public final LoadControl control;

    public BuilderSupplier(LoadControl loadControl, int i) {
        this.kind = i;
        this.control = loadControl;
    }

    @Override
    public final Object get() {
        // Kind 0 goes to DefaultPreloadManager.Builder, kind 1 to ExoPlayer.Builder.g, and any
        // other value to ExoPlayer.Builder.v.
        switch (this.kind) {
            case 0:
                return DefaultPreloadManager.Builder.c(this.control);
            case 1:
                return ExoPlayer.Builder.g(this.control);
            default:
                return ExoPlayer.Builder.v(this.control);
        }
    }
}
