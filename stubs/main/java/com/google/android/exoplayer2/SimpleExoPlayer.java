// Stand-in for ExoPlayer 2.9, which the registry does not serve: a player that loads an HLS source's playlists
// off the main thread, but never fetches or decodes a segment. Its position follows the clock
// while it is ready and playing, and it ends at the playlist's duration. When the track selector
// invalidates its choice, the player selects again from the groups it has. Events come on the main
// looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player, TrackSelector.InvalidationListener {
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_TEXT};

    /**
     * Events always go to the main looper here; ExoPlayer uses the looper of the thread that built
     * the player, when it has one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final TrackSelector trackSelector;
    private final Runnable endOfMedia = () -> {
        setPosition(getDuration());
        setState(STATE_ENDED);
    };

    private Timeline timeline = new Timeline(C.TIME_UNSET);
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    @Nullable private TrackGroupArray[] rendererTrackGroups;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    /** The position at clockStartMs. */
    private long positionMs;
    private long clockStartMs;
    private float volume = 1f;
    /** Counts preparations and releases, so that a load that a newer one replaced is dropped. */
    private int preparations;

    SimpleExoPlayer(TrackSelector trackSelector, BandwidthMeter bandwidthMeter) {
        this.trackSelector = trackSelector;
        trackSelector.init(this, bandwidthMeter);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        int preparation = ++preparations;
        if (resetPosition) {
            setPosition(0);
        }
        if (resetState) {
            timeline = new Timeline(C.TIME_UNSET);
            trackGroups = TrackGroupArray.EMPTY;
            rendererTrackGroups = null;
            trackSelections = new TrackSelectionArray();
        }
        setState(STATE_BUFFERING);
        Thread loader = new Thread(() -> {
            try {
                MediaSource.Prepared prepared = mediaSource.load(trackSelector);
                handler.post(() -> {
                    if (preparation == preparations) {
                        timeline = prepared.timeline;
                        trackGroups = prepared.trackGroups;
                        rendererTrackGroups = prepared.rendererTrackGroups;
                        trackSelections = prepared.trackSelections;
                        for (EventListener listener : listeners) {
                            listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PREPARED);
                            listener.onTracksChanged(trackGroups, trackSelections);
                        }
                        setState(STATE_READY);
                    }
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (preparation == preparations) {
                        setState(STATE_IDLE);
                        for (EventListener listener : listeners) {
                            listener.onPlayerError(ExoPlaybackException.createForSource(e));
                        }
                    }
                });
            }
        }, "HlsLoader");
        loader.setDaemon(true);
        loader.start();
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        int preparation = preparations;
        handler.post(() -> {
            if (preparation == preparations && rendererTrackGroups != null) {
                trackSelections = trackSelector.selectTracks(rendererTrackGroups);
                for (EventListener listener : listeners) {
                    listener.onTracksChanged(trackGroups, trackSelections);
                }
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            setPosition(getCurrentPosition());
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekTo(long positionMs) {
        setPosition(positionMs);
        for (EventListener listener : listeners) {
            listener.onSeekProcessed();
        }
        if (state == STATE_ENDED) {
            // From the ended state a seek here goes straight to ready, without the buffering state
            // that ExoPlayer passes through.
            setState(STATE_READY);
        } else {
            scheduleEndOfMedia();
        }
    }

    public long getCurrentPosition() {
        if (state == STATE_READY && playWhenReady) {
            // Position advances with the clock alone, since no segment is fetched or decoded;
            // ExoPlayer reports what its renderers have played.
            return Math.min(getDuration(), positionMs + SystemClock.elapsedRealtime() - clockStartMs);
        }
        return positionMs;
    }

    @Override
    public long getDuration() {
        return timeline.getWindow(0, new Timeline.Window()).getDurationMs();
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public int getRendererCount() {
        // Always two renderers, video then text; in ExoPlayer the count comes from the renderers
        // factory, which also makes audio renderers.
        return RENDERER_TYPES.length;
    }

    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    public void setVolume(float volume) {
        // The volume is only stored; nothing is played, so it has no audible effect.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void release() {
        preparations++;
        handler.removeCallbacks(endOfMedia);
        listeners.clear();
        state = STATE_IDLE;
    }

    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        clockStartMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        setPosition(getCurrentPosition());
        this.state = state;
        notifyState();
    }

    private void notifyState() {
        scheduleEndOfMedia();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void scheduleEndOfMedia() {
        handler.removeCallbacks(endOfMedia);
        if (state == STATE_READY && playWhenReady && getDuration() != C.TIME_UNSET) {
            handler.postDelayed(endOfMedia, Math.max(0, getDuration() - getCurrentPosition()));
        }
    }
}
