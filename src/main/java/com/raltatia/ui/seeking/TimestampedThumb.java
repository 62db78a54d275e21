package com.raltatia.ui.seeking;

import android.graphics.Bitmap;

/**
 * A trick play thumbnail and its time in the period, in ms. In simple mode it has no image.
 */
public class TimestampedThumb {
    private final long timestampMs;
    private final Bitmap image;

    public TimestampedThumb(long timestampMs, Bitmap image) {
        this.timestampMs = timestampMs;
        this.image = image;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public Bitmap getImage() {
        return image;
    }
}
