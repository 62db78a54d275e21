// Stand-in for ExoPlayer 2.9, which the registry does not serve: an HLS source. It loads the master playlist,
// makes a track group of its variants (#EXT-X-STREAM-INF) and one of its subtitles
// (#EXT-X-MEDIA TYPE=SUBTITLES), has the track selector choose a variant, and sums the #EXTINF
// durations of that variant's media playlist. Each load is reported to the event listener.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource implements MediaSource {
    private static final String STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final String MEDIA = "#EXT-X-MEDIA:";
    private static final String EXTINF = "#EXTINF:";

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    @Nullable private final Handler eventHandler;
    @Nullable private final MediaSourceEventListener eventListener;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, @Nullable Handler eventHandler,
            @Nullable MediaSourceEventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /**
     * This load stops at the chosen variant's media playlist and never fetches a segment, whereas
     * ExoPlayer goes on to load segments.
     */
    @Override
    public Prepared load(TrackSelector trackSelector) throws IOException {
        String[] master = fetch(uri);
        List<Format> variants = new ArrayList<>();
        List<Format> subtitles = new ArrayList<>();
        for (int i = 0; i < master.length; i++) {
            if (master[i].startsWith(STREAM_INF)) {
                // A missing BANDWIDTH gives null here and Integer.parseInt throws
                // NumberFormatException, not the ParserException that ExoPlayer raises.
                int bitrate = Integer.parseInt(attribute(master[i], "BANDWIDTH"));
                variants.add(new Format(resolve(master[i + 1]), bitrate, null, null));
            } else if (master[i].startsWith(MEDIA) && "SUBTITLES".equals(attribute(master[i], "TYPE"))) {
                subtitles.add(new Format(resolve(attribute(master[i], "URI")), 0,
                        attribute(master[i], "LANGUAGE"), attribute(master[i], "NAME")));
            }
        }

        TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
        TrackGroupArray[] rendererTrackGroups = null;
        TrackSelectionArray trackSelections = new TrackSelectionArray();
        String[] media = master;
        if (!variants.isEmpty()) {
            TrackGroup videoGroup = new TrackGroup(variants.toArray(new Format[0]));
            TrackGroupArray textGroups = subtitles.isEmpty() ? TrackGroupArray.EMPTY
                    : new TrackGroupArray(new TrackGroup(subtitles.toArray(new Format[0])));
            rendererTrackGroups = new TrackGroupArray[]{new TrackGroupArray(videoGroup), textGroups};
            trackSelections = trackSelector.selectTracks(rendererTrackGroups);
            trackGroups = textGroups.length == 0 ? new TrackGroupArray(videoGroup)
                    : new TrackGroupArray(videoGroup, textGroups.get(0));
            media = fetch(Uri.parse(trackSelections.get(0).getSelectedFormat().id));
        }

        double durationSeconds = 0;
        for (String line : media) {
            if (line.startsWith(EXTINF)) {
                durationSeconds += Double.parseDouble(line.substring(EXTINF.length()).split(",")[0]);
            }
        }
        return new Prepared(new Timeline(Math.round(durationSeconds * 1000)), trackGroups, rendererTrackGroups, trackSelections);
    }

    /** Loads a playlist and gives its lines; a body that is not a playlist is an error. */
    private String[] fetch(Uri playlistUri) throws IOException {
        DataSpec dataSpec = new DataSpec(playlistUri);
        MediaSourceEventListener.MediaLoadData mediaLoadData = new MediaSourceEventListener.MediaLoadData();
        report(listener -> listener.onLoadStarted(0, null, new MediaSourceEventListener.LoadEventInfo(dataSpec, 0, 0), mediaLoadData));
        long start = System.nanoTime();
        try {
            byte[] data = dataSourceFactory.createDataSource().read(dataSpec);
            String body = new String(data, StandardCharsets.UTF_8);
            // ExoPlayer throws UnrecognizedInputFormatException, a subclass of IOException, here;
            // this stub throws a plain IOException.
            if (!body.startsWith("#EXTM3U")) {
                throw new IOException("Input does not start with the #EXTM3U header: " + playlistUri);
            }
            MediaSourceEventListener.LoadEventInfo info = new MediaSourceEventListener.LoadEventInfo(dataSpec, elapsedMs(start), data.length);
            report(listener -> listener.onLoadCompleted(0, null, info, mediaLoadData));
            return body.split("\\r?\\n");
        } catch (IOException e) {
            MediaSourceEventListener.LoadEventInfo info = new MediaSourceEventListener.LoadEventInfo(dataSpec, elapsedMs(start), 0);
            report(listener -> listener.onLoadError(0, null, info, mediaLoadData, e, false));
            throw e;
        }
    }

    private void report(Event event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> event.sendTo(eventListener));
        }
    }

    private String resolve(String reference) {
        return java.net.URI.create(uri.toString()).resolve(reference.trim()).toString();
    }

    private static long elapsedMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }

    @Nullable
    private static String attribute(String line, String name) {
        Matcher matcher = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }

    private interface Event {
        void sendTo(MediaSourceEventListener listener);
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri, @Nullable Handler eventHandler,
                @Nullable MediaSourceEventListener eventListener) {
            return new HlsMediaSource(uri, dataSourceFactory, eventHandler, eventListener);
        }
    }
}
