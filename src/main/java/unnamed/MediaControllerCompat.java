/*
 * Wraps a media session token in a controller. It requires a non-null token and picks an API 29
 * implementation on SDK 29 and above, or the base implementation below that. The impl field keeps
 * the one it picked.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat$Token;

import java.util.Collections;
import java.util.HashSet;

public final class MediaControllerCompat {
    public final android.support.v4.media.session.b impl;

    public MediaControllerCompat(final Context context, final MediaSessionCompat$Token mediaSessionCompat$Token) {
        // A null token goes to ArgChecks.fail; the throw null after it raises a
        // NullPointerException if fail ever returns.
        if (mediaSessionCompat$Token == null) {
            ArgChecks.fail("sessionToken must not be null");
            throw null;
        }
        // the synchronized set is created but not retained
        Collections.synchronizedSet(new HashSet<>());
        if (Build.VERSION.SDK_INT >= 29) {
            this.impl = new MediaControllerApi29(context, mediaSessionCompat$Token);
        }
        else {
            this.impl = new android.support.v4.media.session.b(context, mediaSessionCompat$Token);
        }
    }
}
