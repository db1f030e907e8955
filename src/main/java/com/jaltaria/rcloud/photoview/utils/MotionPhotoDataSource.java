/*
 * Serves the embedded video of a motion photo to a media3 player as if it were a standalone file.
 * open reads the source through the content resolver, skips to the segment's start plus the
 * requested position, and caps the readable bytes at what is left of the segment. read then counts
 * those bytes down and reports each transfer, and close releases the stream and ends the transfer.
 * The DataSpec's own URI is not used: every request is served from the URI and segment given to
 * the constructor.
 */
package com.jaltaria.rcloud.photoview.utils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InputStream;

public final class MotionPhotoDataSource extends BaseDataSource {
    private final Context context;
    private final Uri sourceUri;
    private final PhotoMetaUtils.VideoSegment videoSegment;
    /**
     * Bytes still readable before the segment ends; read returns end of input once this reaches
     * zero.
     */
    private long bytesRemaining;
    private InputStream inputStream;
    /**
     * Set only after transferStarted, so close calls transferEnded once for each successful open.
     */
    private boolean opened;

    public MotionPhotoDataSource(final Context context, final Uri sourceUri, final PhotoMetaUtils.VideoSegment videoSegment) {
        // The true argument marks this source as a network source for transfer listeners.
        super(true);
        this.context = context;
        this.sourceUri = sourceUri;
        this.videoSegment = videoSegment;
    }

    @Override
    public void close() throws IOException {
        if (this.inputStream != null) {
            this.inputStream.close();
        }
        this.inputStream = null;
        this.bytesRemaining = 0L;
        // Only an open that got as far as transferStarted is ended.
        if (this.opened) {
            this.opened = false;
            transferEnded();
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        return this.sourceUri;
    }

    @Override
    public long open(final DataSpec dataSpec) throws IOException {
        try {
            final InputStream stream = this.context.getContentResolver().openInputStream(this.sourceUri);
            if (stream == null) {
                throw new IOException("Cannot open source URI");
            }

            // For example, segment offset 1,000,000 with position 500 skips 1,000,500 bytes of the
            // file. A skip may stop short, so it goes on until the stream skips nothing more; only
            // then does a short total fail the open.
            final long target = this.videoSegment.getOffset() + dataSpec.position;
            long skipped = 0L;
            long step;
            while (skipped < target && (step = stream.skip(target - skipped)) > 0) {
                skipped += step;
            }
            if (skipped != target) {
                throw new IOException("Failed to skip to video segment position");
            }
            this.inputStream = stream;

            // Example: a 3,000,000-byte segment opened at position 500 with no length gives
            // 2,999,500; with length 1,000 it gives 1,000.
            this.bytesRemaining = dataSpec.length == C.LENGTH_UNSET
                    ? this.videoSegment.getLength() - dataSpec.position
                    : Math.min(dataSpec.length, this.videoSegment.getLength() - dataSpec.position);

            transferStarted(dataSpec);
            this.opened = true;
            return bytesRemaining;
        } catch (final Exception e) {
            throw new IOException("Failed to open motion photo video segment", e);
        }
    }

    @Override
    public int read(@NonNull final byte[] buffer, final int offset, final int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (this.bytesRemaining == 0L) {
            return C.RESULT_END_OF_INPUT;
        }

        // The cast cannot overflow because the minimum is never above the int length.
        final int bytesToRead = (int) Math.min(length, this.bytesRemaining);
        // A stream that ends before the segment does returns -1, the same value as
        // C.RESULT_END_OF_INPUT.
        final int bytesRead = (this.inputStream != null) ? this.inputStream.read(buffer, offset, bytesToRead) : -1;

        if (bytesRead > 0) {
            this.bytesRemaining -= bytesRead;
            bytesTransferred(bytesRead);
        }
        return bytesRead;
    }
}
