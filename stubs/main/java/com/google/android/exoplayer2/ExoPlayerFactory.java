// Stand-in for ExoPlayer 2.9, which the registry does not serve: makes the player.
package com.google.android.exoplayer2;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
            TrackSelector trackSelector, LoadControl loadControl, @Nullable DrmSessionManager drmSessionManager,
            BandwidthMeter bandwidthMeter) {
        // Only the selector and meter are used; the other arguments are ignored, unlike ExoPlayer.
        return new SimpleExoPlayer(trackSelector, bandwidthMeter);
    }
}
