// Stand-in for ExoPlayer 2.9, which the registry does not serve: a source of media, which the player prepares.
package com.google.android.exoplayer2.source;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;

public interface MediaSource {
    /**
     * The stand-in's step of preparing, run off the main thread: loads the manifest, has the
     * selector choose the tracks, and gives what playback needs.
     */
    Prepared load(TrackSelector trackSelector) throws IOException;

    final class Prepared {
        public final Timeline timeline;
        public final TrackGroupArray trackGroups;
        /** The groups that each renderer was offered, or null where the selector chose nothing. */
        @Nullable public final TrackGroupArray[] rendererTrackGroups;
        public final TrackSelectionArray trackSelections;

        public Prepared(Timeline timeline, TrackGroupArray trackGroups, @Nullable TrackGroupArray[] rendererTrackGroups,
                TrackSelectionArray trackSelections) {
            this.timeline = timeline;
            this.trackGroups = trackGroups;
            this.rendererTrackGroups = rendererTrackGroups;
            this.trackSelections = trackSelections;
        }
    }

    final class MediaPeriodId {
    }
}
