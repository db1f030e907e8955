/*
 * No-argument object supplier: kinds 0 to 4 each pick one media3 factory call or constructor, and
 * any other kind throws.
 */
package unnamed;

import androidx.media3.datasource.DataSourceBitmapLoader;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.analytics.DefaultPlaybackSessionManager;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.SimpleBitmapLoader;

public final class ServiceSupplier implements ObjectSupplier {

    public final int kind;

    public ServiceSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return DataSourceBitmapLoader.b();
            case 1:
                return DefaultMediaNotificationProvider.a();
            case 2:
                return DefaultPlaybackSessionManager.a();
            case 3:
                // The one direct constructor call here, so each get() gives a new
                // DefaultLoadControl.
                return new DefaultLoadControl();
            case 4:
                return SimpleBitmapLoader.c();
            default:
                // A kind outside 0..4 is accepted by the constructor and only fails when get() is
                // called.
                throw new IllegalStateException();
        }
    }
}
