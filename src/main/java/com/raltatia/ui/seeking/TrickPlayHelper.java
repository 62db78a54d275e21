package com.raltatia.ui.seeking;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.util.Util;
import com.raltatia.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnails and the state of trick play. Once constructed it is started, and it downloads
 * the item's BIF file off the main thread; the callback runs on the main looper once the
 * thumbnails are ready. Without a URL, or when the download fails, it is ready in simple mode:
 * positions every 10 s over the duration, without images. Thumbnail times are period times;
 * positionInFirstPeriodMs turns them into window times and back.
 */
public class TrickPlayHelper {
    private static final String TAG = TrickPlayHelper.class.getSimpleName();
    private static final long SIMPLE_MODE_STEP_MS = 10000;
    private static final byte[] BIF_MAGIC = {(byte) 0x89, 0x42, 0x49, 0x46, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final int BIF_INDEX_OFFSET = 64;

    public interface Callback {
        void onReady(TrickPlayHelper helper);
    }

    private final long positionInFirstPeriodMs;
    private final List<TimestampedThumb> thumbs = new ArrayList<>();
    private boolean started = true;
    private boolean initialised;
    private boolean advanced;
    private long currentPosition;
    private int fastForwardSpeed;
    private int rewindSpeed;

    public TrickPlayHelper(Context context, String url, long positionInFirstPeriodMs, long durationMs, Callback callback) {
        this.positionInFirstPeriodMs = positionInFirstPeriodMs;
        String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<TimestampedThumb> loaded = new ArrayList<>();
            if (!TextUtils.isEmpty(url)) {
                try {
                    loaded = readBif(download(url, userAgent));
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "No thumbnails from " + url + ", trick play goes on in simple mode", e);
                }
            }
            List<TimestampedThumb> downloaded = loaded;
            mainHandler.post(() -> {
                advanced = !downloaded.isEmpty();
                if (advanced) {
                    thumbs.addAll(downloaded);
                } else {
                    for (long time = 0; time < durationMs; time += SIMPLE_MODE_STEP_MS) {
                        thumbs.add(new TimestampedThumb(time + positionInFirstPeriodMs, null));
                    }
                }
                initialised = true;
                callback.onReady(this);
            });
        }, "TrickPlayDownload").start();
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isInitialised() {
        return initialised;
    }

    /** Whether thumbnails were loaded. */
    public boolean isAdvanced() {
        return advanced;
    }

    public List<TimestampedThumb> getThumbs() {
        return thumbs;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void rewind() {
        currentPosition = Math.max(0, currentPosition - 1);
    }

    public void fastForward() {
        currentPosition = Math.max(0, Math.min(thumbs.size() - 1, currentPosition + 1));
    }

    public int getFastForwardSpeed() {
        return fastForwardSpeed;
    }

    public void setFastForwardSpeed(int fastForwardSpeed) {
        this.fastForwardSpeed = fastForwardSpeed;
    }

    public int getRewindSpeed() {
        return rewindSpeed;
    }

    public void setRewindSpeed(int rewindSpeed) {
        this.rewindSpeed = rewindSpeed;
    }

    public boolean isAutomatic() {
        return fastForwardSpeed > 0 || rewindSpeed > 0;
    }

    /** The index of the last thumbnail at or before a window time, or -1 when there is none. */
    public int getThumbPositionForTime(long windowTimeMs) {
        long periodTimeMs = windowTimeMs + positionInFirstPeriodMs;
        int position = -1;
        for (int i = 0; i < thumbs.size() && thumbs.get(i).getTimestampMs() <= periodTimeMs; i++) {
            position = i;
        }
        return position;
    }

    /** The window time of the current thumbnail. */
    public long getSeekingPosition() {
        if (thumbs.isEmpty()) {
            return 0;
        }
        return thumbs.get((int) currentPosition).getTimestampMs() - positionInFirstPeriodMs;
    }

    private static byte[] download(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("User-Agent", userAgent);
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A BIF file: the magic, a version, the image count and the timestamp multiplier in ms (0
     * means 1000), then from byte 64 a (timestamp, offset) pair for each image and a closing pair
     * with the end offset, then the images. All integers are little-endian uint32.
     */
    static List<TimestampedThumb> readBif(byte[] data) throws IOException {
        for (int i = 0; i < BIF_MAGIC.length; i++) {
            if (data.length <= i || data[i] != BIF_MAGIC[i]) {
                throw new IOException("Not a BIF file");
            }
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int count = buffer.getInt(12);
        long multiplier = Integer.toUnsignedLong(buffer.getInt(16));
        if (multiplier == 0) {
            multiplier = 1000;
        }
        List<TimestampedThumb> thumbs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int entry = BIF_INDEX_OFFSET + i * 8;
            long timestamp = Integer.toUnsignedLong(buffer.getInt(entry));
            int offset = buffer.getInt(entry + 4);
            int end = buffer.getInt(entry + 12);
            thumbs.add(new TimestampedThumb(timestamp * multiplier,
                    BitmapFactory.decodeByteArray(data, offset, end - offset)));
        }
        return thumbs;
    }
}
