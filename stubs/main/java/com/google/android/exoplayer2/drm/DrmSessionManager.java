// Stand-in for ExoPlayer 2.9, which the registry does not serve: bare; no content is protected.
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager {
}
