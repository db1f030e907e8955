/*
 * Delivers one VideoSink.Listener callback chosen at construction, so the event can be run later
 * wherever the Runnable is posted. Each run makes exactly one call.
 */
package unnamed;

import androidx.media3.exoplayer.video.VideoSink;

public final class VideoSinkListenerTask implements Runnable {
    public final int eventType;
    public final VideoSink.Listener listener;

    public VideoSinkListenerTask(final VideoSink.Listener listener2, final int eventType2) {
        this.eventType = eventType2;
        this.listener = listener2;
    }

    @Override
    public final void run() {
        final int eventType = this.eventType;
        final VideoSink.Listener listener = this.listener;
        // 0 reports a dropped frame, 1 the first rendered frame, and any other value, negatives
        // included, a frame available for rendering.
        switch (eventType) {
            case 0: {
                listener.onFrameDropped();
                return;
            }
            case 1: {
                listener.onFirstFrameRendered();
                return;
            }
            default: {
                listener.onFrameAvailableForRendering();
                return;
            }
        }
    }
}
