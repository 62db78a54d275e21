// Stand-in for ExoPlayer 2.9, which the registry does not serve: a selector that keeps which groups each renderer was offered.
package com.google.android.exoplayer2.trackselection;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector extends TrackSelector {
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_TEXT};

    @Nullable private volatile MappedTrackInfo currentMappedTrackInfo;

    @Nullable
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final TrackSelectionArray selectTracks(TrackGroupArray[] rendererTrackGroups) {
        MappedTrackInfo info = new MappedTrackInfo(rendererTrackGroups);
        currentMappedTrackInfo = info;
        return selectTracks(info);
    }

    protected abstract TrackSelectionArray selectTracks(MappedTrackInfo mappedTrackInfo);

    public static final class MappedTrackInfo {
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int getRendererCount() {
            return rendererTrackGroups.length;
        }

        public int getRendererType(int rendererIndex) {
            // Types come by index from a fixed video-then-text list, not from the player's
            // renderers as in ExoPlayer.
            return RENDERER_TYPES[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }
}
