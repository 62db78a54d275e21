// Stand-in for ExoPlayer 2.9, which the registry does not serve: a track's format, as far as an HLS playlist describes it.
package com.google.android.exoplayer2;

public final class Format {
    /** The URI of the track's playlist. */
    public final String id;
    public final int bitrate;
    public final String language;
    public final String label;

    public Format(String id, int bitrate, String language, String label) {
        this.id = id;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
    }
}
