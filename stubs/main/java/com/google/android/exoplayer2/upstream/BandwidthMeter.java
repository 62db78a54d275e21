// Stand-in for ExoPlayer 2.9, which the registry does not serve.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    /** Bits per second. */
    long getBitrateEstimate();

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
