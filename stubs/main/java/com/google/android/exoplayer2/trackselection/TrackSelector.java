// Stand-in for ExoPlayer 2.9, which the registry does not serve: chooses the tracks that the renderers play,
// and tells the player when its choice is out of date, so that the player chooses again.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public abstract class TrackSelector {
    protected BandwidthMeter bandwidthMeter;
    private InvalidationListener listener;

    public final void init(InvalidationListener listener, BandwidthMeter bandwidthMeter) {
        this.listener = listener;
        this.bandwidthMeter = bandwidthMeter;
    }

    /** Tells the player that the selections it holds are out of date. */
    protected final void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }

    /**
     * Chooses a track for each of the stand-in player's renderers, from the groups each can play:
     * the video renderer first, then the text renderer.
     */
    public abstract TrackSelectionArray selectTracks(TrackGroupArray[] rendererTrackGroups);

    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }
}
