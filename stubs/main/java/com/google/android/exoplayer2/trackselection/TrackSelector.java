// Stand-in for ExoPlayer 2.9, which the registry does not serve: chooses the tracks that the renderers play.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public abstract class TrackSelector {
    protected BandwidthMeter bandwidthMeter;

    public final void init(BandwidthMeter bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
    }

    /**
     * Chooses a track for each of the stand-in player's renderers, from the groups each can play:
     * the video renderer first, then the text renderer.
     */
    public abstract TrackSelectionArray selectTracks(TrackGroupArray[] rendererTrackGroups);
}
