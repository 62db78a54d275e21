// Stand-in for ExoPlayer 2.9, which the registry does not serve: nothing is decoded or rendered, so there are no renderers to make.
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
