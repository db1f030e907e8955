/*
 * A ListenerSet event holding an EventTime and a PlaybackException. When dispatched to each
 * listener, it passes both to one of two DefaultAnalyticsCollector static methods, chosen by kind.
 */
package unnamed;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class PlaybackErrorEvent implements ListenerSet.Event {

    public final int kind;
    public final AnalyticsListener.EventTime eventTime;
    public final PlaybackException error;

    public PlaybackErrorEvent(AnalyticsListener.EventTime eventTime, PlaybackException playbackException, int i) {
        this.kind = i;
        this.eventTime = eventTime;
        this.error = playbackException;
    }

    /**
     * Runs once for each listener; obj must be an AnalyticsListener, or the cast fails.
     */
    @Override
    public final void invoke(Object obj) {
        // Kind 0 calls S, and every other kind calls f, each with the same event time, error and
        // listener.
        switch (this.kind) {
            case 0:
                DefaultAnalyticsCollector.S(this.eventTime, this.error, (AnalyticsListener) obj);
                return;
            default:
                DefaultAnalyticsCollector.f(this.eventTime, this.error, (AnalyticsListener) obj);
        }
    }
}
