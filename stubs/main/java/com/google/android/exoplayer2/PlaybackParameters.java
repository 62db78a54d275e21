// Stand-in for ExoPlayer 2.9, which the registry does not serve: bare; the speed never changes.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
