/*
 * Gives media3 a new MotionPhotoDataSource on each createDataSource call. Every source is bound to
 * the same context, source URI and video segment, and each one opened keeps its own stream and
 * position.
 */
package com.jaltaria.rcloud.photoview.utils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.media3.datasource.DataSource;

public final class MotionPhotoDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final Uri sourceUri;
    private final PhotoMetaUtils.VideoSegment videoSegment;

    public MotionPhotoDataSourceFactory(final Context context, final Uri sourceUri, final PhotoMetaUtils.VideoSegment videoSegment) {
        this.context = context;
        this.sourceUri = sourceUri;
        this.videoSegment = videoSegment;
    }

    @NonNull
    @Override
    public DataSource createDataSource() {
        return new MotionPhotoDataSource(this.context, this.sourceUri, this.videoSegment);
    }
}
