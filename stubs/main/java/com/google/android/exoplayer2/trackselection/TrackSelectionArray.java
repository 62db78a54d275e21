// Stand-in for ExoPlayer 2.9, which the registry does not serve: a selection (or null) for each renderer.
package com.google.android.exoplayer2.trackselection;

import android.support.annotation.Nullable;

public final class TrackSelectionArray {
    public final int length;
    private final TrackSelection[] trackSelections;

    public TrackSelectionArray(TrackSelection... trackSelections) {
        this.trackSelections = trackSelections;
        this.length = trackSelections.length;
    }

    @Nullable
    public TrackSelection get(int index) {
        return trackSelections[index];
    }
}
