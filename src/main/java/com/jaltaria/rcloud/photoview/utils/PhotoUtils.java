/*
 * Stateless image helpers reached through INSTANCE: a MIME type check, a two-pass subsampled
 * thumbnail decode, and a byte count formatter.
 */
package com.jaltaria.rcloud.photoview.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import kotlin.text.StringsKt;

public final class PhotoUtils {
    public static final PhotoUtils INSTANCE = new PhotoUtils();

    private PhotoUtils() {
    }

    public boolean isImageFile(final String mimeType) {
        // The prefix test is case-sensitive, so "IMAGE/png" is not counted as an image; null gives
        // false.
        return mimeType != null && StringsKt.startsWith(mimeType, "image/", false);
    }

    public Bitmap getThumbnail(final Context context, final Uri uri, final int reqWidth, final int reqHeight) {
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions; the stream is then closed and reopened
            // because that decode consumed it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            if (input != null) input.close();

            // Example: a 4000x3000 image with a 400x400 request gives max(10, 7) = 10; the decoder
            // rounds this down to a power of two, 8, yielding a 500x375 bitmap.
            final int inSampleSize = Math.max(options.outWidth / reqWidth, options.outHeight / reqHeight);

            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = inSampleSize;
            decodeOptions.inJustDecodeBounds = false;

            input = context.getContentResolver().openInputStream(uri);
            final Bitmap thumbnail = BitmapFactory.decodeStream(input, null, decodeOptions);
            if (input != null) input.close();
            return thumbnail;
        } catch (final IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each unit is 1024 of the next smaller one; 1536 gives "1.5 KB" and 1023 gives "1023 B",
     * using the decimal separator of the default locale.
     */
    public String formatFileSize(final long size) {
        if (size >= 1024 * 1024 * 1024) { // GB
            return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
        } else if (size >= 1024 * 1024) { // MB
            return String.format("%.1f MB", size / (1024.0 * 1024));
        } else if (size >= 1024) { // KB
            return String.format("%.1f KB", size / 1024.0);
        } else {
            return size + " B";
        }
    }
}
