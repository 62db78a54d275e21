/*
 * Reads the text track groups that the selector mapped to the player's first text renderer, and
 * changes which track is shown by rewriting the selector's parameters. Every query re-reads
 * getCurrentMappedTrackInfo, so before tracks are mapped, or with no text renderer, the list is
 * empty and nothing counts as enabled. Tracks are handed out as (group, index) pairs, which
 * enableTextTrack and isTextTrackEnabled take back.
 */
package com.raltatia.ui.helper;

import android.text.TextUtils;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream's text tracks, as the track selector mapped them to the player's text renderer, and
 * the choice among them: one track as a selection override, or the renderer disabled.
 */
public class TextTracksHelper {
    private final SimpleExoPlayer player;
    private final DefaultTrackSelector trackSelector;

    public TextTracksHelper(SimpleExoPlayer player, DefaultTrackSelector trackSelector) {
        this.player = player;
        this.trackSelector = trackSelector;
    }

    public boolean hasTextTracks() {
        return !getPairTrackList().isEmpty();
    }

    /** Each text track, as its group and its index in the group. */
    public List<Pair<TrackGroup, Integer>> getPairTrackList() {
        // For example, two groups holding two tracks and one track give (first, 0), (first, 1),
        // (second, 0).
        List<Pair<TrackGroup, Integer>> tracks = new ArrayList<>();
        TrackGroupArray groups = getTextTrackGroups();
        for (int group = 0; group < groups.length; group++) {
            for (int track = 0; track < groups.get(group).length; track++) {
                tracks.add(new Pair<>(groups.get(group), track));
            }
        }
        return tracks;
    }

    public String getTrackName(Pair<TrackGroup, Integer> track) {
        Format format = track.first.getFormat(track.second);
        // A non-empty label wins; otherwise the format's language is shown.
        return TextUtils.isEmpty(format.label) ? format.language : format.label;
    }

    public boolean textTracksEnabled() {
        int renderer = getTextRendererIndex();
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        // Enabled means a text renderer exists, is not disabled, and holds an override for the
        // groups mapped now. A renderer that is on but has no override counts as off.
        return renderer >= 0 && !parameters.getRendererDisabled(renderer)
                && parameters.getSelectionOverride(renderer, getTextTrackGroups()) != null;
    }

    public boolean isTextTrackEnabled(Pair<TrackGroup, Integer> track) {
        if (!textTracksEnabled()) {
            return false;
        }
        TrackGroupArray groups = getTextTrackGroups();
        DefaultTrackSelector.SelectionOverride override =
                trackSelector.getParameters().getSelectionOverride(getTextRendererIndex(), groups);
        // The override is non-null here because textTracksEnabled checked it. The pair matches
        // only if its group is the override's group and its index is among the override's tracks.
        return override.groupIndex == groups.indexOf(track.first) && override.containsTrack(track.second);
    }

    public void enableTextTrack(Pair<TrackGroup, Integer> track) {
        int renderer = getTextRendererIndex();
        TrackGroupArray groups = getTextTrackGroups();
        // The renderer is re-enabled because disableTextTracks turns it off. The override names
        // the group by its index in the current groups, so the pair should come from
        // getPairTrackList of the current mapping.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setRendererDisabled(renderer, false)
                .setSelectionOverride(renderer, groups,
                        new DefaultTrackSelector.SelectionOverride(groups.indexOf(track.first), track.second)));
    }

    public void disableTextTracks() {
        int renderer = getTextRendererIndex();
        // Overrides are cleared as well, so a later enableTextTrack must name a track again.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setRendererDisabled(renderer, true)
                .clearSelectionOverrides(renderer));
    }

    private int getTextRendererIndex() {
        // Only the first renderer of text type is used, even if the player has more.
        for (int renderer = 0; renderer < player.getRendererCount(); renderer++) {
            if (player.getRendererType(renderer) == C.TRACK_TYPE_TEXT) {
                return renderer;
            }
        }
        return -1;
    }

    private TrackGroupArray getTextTrackGroups() {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        int renderer = getTextRendererIndex();
        // Empty when nothing is mapped yet or no text renderer exists, so the loops over it run
        // zero times.
        return info == null || renderer < 0 ? TrackGroupArray.EMPTY : info.getTrackGroups(renderer);
    }
}
