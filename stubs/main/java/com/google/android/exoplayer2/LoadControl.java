// Stand-in for ExoPlayer 2.9, which the registry does not serve: segments are never buffered, so there is nothing to control.
package com.google.android.exoplayer2;

public interface LoadControl {
}
