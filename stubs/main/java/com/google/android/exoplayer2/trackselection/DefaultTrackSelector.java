// Stand-in for ExoPlayer 2.9, which the registry does not serve: the video renderer gets the factory's adaptive
// selection of the first video group; the text renderer gets its override, if any; a disabled
// renderer gets nothing. New parameters make the player select its tracks again.
package com.google.android.exoplayer2.trackselection;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private volatile Parameters parameters = new Parameters(new HashSet<>(), new HashMap<>());

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    public void setParameters(ParametersBuilder builder) {
        parameters = new Parameters(builder.disabledRenderers, builder.overrides);
        invalidate();
    }

    @Override
    protected TrackSelectionArray selectTracks(MappedTrackInfo info) {
        Parameters current = parameters;
        TrackSelection[] selections = new TrackSelection[info.getRendererCount()];
        for (int renderer = 0; renderer < selections.length; renderer++) {
            TrackGroupArray groups = info.getTrackGroups(renderer);
            if (current.getRendererDisabled(renderer) || groups.length == 0) {
                continue;
            }
            if (info.getRendererType(renderer) == C.TRACK_TYPE_VIDEO) {
                TrackGroup group = groups.get(0);
                int[] tracks = new int[group.length];
                for (int i = 0; i < tracks.length; i++) {
                    tracks[i] = i;
                }
                // Every track of the first video group goes to the adaptive factory unfiltered;
                // ExoPlayer first drops tracks beyond the renderer's capabilities and the size and
                // bitrate limits.
                selections[renderer] = adaptiveTrackSelectionFactory.createTrackSelection(group, bandwidthMeter, tracks);
            } else {
                // Without an override no text track is chosen; ExoPlayer would pick one by
                // preferred language or the default flag.
                SelectionOverride override = current.getSelectionOverride(renderer, groups);
                if (override != null) {
                    // Only the override's first track is used; ExoPlayer makes an adaptive
                    // selection when an override names several tracks.
                    selections[renderer] = () -> groups.get(override.groupIndex).getFormat(override.tracks[0]);
                }
            }
        }
        return new TrackSelectionArray(selections);
    }

    public static final class Parameters {
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, SelectionOverride> overrides;

        private Parameters(Set<Integer> disabledRenderers, Map<Integer, SelectionOverride> overrides) {
            this.disabledRenderers = disabledRenderers;
            this.overrides = overrides;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }

        /** The stand-in keeps one override a renderer, whatever its groups. */
        @Nullable
        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            return overrides.get(rendererIndex);
        }
    }

    public static final class ParametersBuilder {
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, SelectionOverride> overrides;

        private ParametersBuilder(Parameters parameters) {
            disabledRenderers = new HashSet<>(parameters.disabledRenderers);
            overrides = new HashMap<>(parameters.overrides);
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                disabledRenderers.add(rendererIndex);
            } else {
                disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            overrides.put(rendererIndex, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            overrides.remove(rendererIndex);
            return this;
        }
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }

        public boolean containsTrack(int track) {
            for (int t : tracks) {
                if (t == track) {
                    return true;
                }
            }
            return false;
        }
    }
}
