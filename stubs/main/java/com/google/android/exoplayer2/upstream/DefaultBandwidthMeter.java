// Stand-in for ExoPlayer 2.9, which the registry does not serve: measures the transfers it is told of. Until
// they add up to 2 s or 512 KiB, the estimate stays at its initial 1 Mbit/s; then it is their
// mean bitrate. Each transfer is reported to the event listener on its handler.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;
    private static final long ELAPSED_MILLIS_FOR_ESTIMATE = 2000;
    private static final long BYTES_TRANSFERRED_FOR_ESTIMATE = 512 * 1024;

    @Nullable private final Handler eventHandler;
    @Nullable private final EventListener eventListener;
    private long totalBytes;
    private long totalElapsedMs;
    private long bitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;

    private DefaultBandwidthMeter(@Nullable Handler eventHandler, @Nullable EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferEnd(long bytes, long elapsedMs) {
        totalBytes += bytes;
        totalElapsedMs += elapsedMs;
        if (totalElapsedMs >= ELAPSED_MILLIS_FOR_ESTIMATE || totalBytes >= BYTES_TRANSFERRED_FOR_ESTIMATE) {
            bitrateEstimate = totalBytes * 8000 / Math.max(1, totalElapsedMs);
        }
        long bitrate = bitrateEstimate;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onBandwidthSample((int) elapsedMs, bytes, bitrate));
        }
    }

    public static final class Builder {
        @Nullable private Handler eventHandler;
        @Nullable private EventListener eventListener;

        public Builder(Context context) {
        }

        public Builder setEventListener(Handler eventHandler, EventListener eventListener) {
            this.eventHandler = eventHandler;
            this.eventListener = eventListener;
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter(eventHandler, eventListener);
        }
    }
}
