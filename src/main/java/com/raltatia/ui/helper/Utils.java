/*
 * Casting support: checks that Play services are available, and turns a video or a recording into
 * the MediaInfo a cast device loads, as a buffered HLS stream with a title and a subtitle.
 */
package com.raltatia.ui.helper;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.Video;

public class Utils {
    private Utils() {
    }

    /** Casting needs Google Play services. */
    public static boolean checkGooglePlayServices(Context context) {
        // Any other result, such as services that are missing or need an update, gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static MediaInfo getVideoMediaInfo(Video video) {
        return getMediaInfo(video.getUrl(), video.getName(), video.getDescription());
    }

    public static MediaInfo getDvrItemMediaInfo(Dvr dvr) {
        // The recording must have a video, which ApiHelper leaves null unless it was read with
        // readVideo and was present. The title and description come from the event, not the video.
        return getMediaInfo(dvr.getVideo().getUrl(), dvr.getEvent().getName(), dvr.getEvent().getDescription());
    }

    /** The cast device's view of a stream: its HLS URL is its content id. */
    private static MediaInfo getMediaInfo(String url, String title, String description) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, description);
        // STREAM_TYPE_BUFFERED marks the stream as on-demand rather than live.
        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("application/x-mpegurl")
                .setMetadata(metadata)
                .build();
    }
}
