/*
 * Chooses one variant of a track group once, at construction, from the bandwidth meter's estimate
 * at that moment, and the choice does not change afterwards. The factory builds one of these per
 * group it is asked for.
 */
package com.raltatia.ui.channel;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * Picks the variant with the highest bitrate that the bandwidth estimate allows, else the one with
 * the lowest bitrate.
 */
public class AdaptiveTrackSelection implements TrackSelection {
    private final TrackGroup group;
    /**
     * An index into the group, not a position in the tracks array.
     */
    private final int selectedTrack;

    public AdaptiveTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter) {
        this.group = group;
        long bitrateEstimate = bandwidthMeter.getBitrateEstimate();
        int best = -1;
        // The tracks array must hold at least one index, since tracks[0] seeds the lowest.
        int lowest = tracks[0];
        for (int track : tracks) {
            int bitrate = group.getFormat(track).bitrate;
            if (bitrate < group.getFormat(lowest).bitrate) {
                lowest = track;
            }
            // With variants at 500k, 1200k and 3000k bps and an estimate of 2000k, best ends at
            // 1200k. With an estimate of 300k none fits, so lowest (500k) is chosen. Among equal
            // bitrates, the first listed is kept.
            if (bitrate <= bitrateEstimate && (best < 0 || bitrate > group.getFormat(best).bitrate)) {
                best = track;
            }
        }
        selectedTrack = best >= 0 ? best : lowest;
    }

    @Override
    public Format getSelectedFormat() {
        return group.getFormat(selectedTrack);
    }

    public static final class Factory implements TrackSelection.Factory {
        @Override
        public TrackSelection createTrackSelection(TrackGroup group, BandwidthMeter bandwidthMeter, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks, bandwidthMeter);
        }
    }
}
