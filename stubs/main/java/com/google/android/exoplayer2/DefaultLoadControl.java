// Stand-in for ExoPlayer 2.9, which the registry does not serve: bare, as LoadControl.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
