// Stand-in for ExoPlayer 2.9, which the registry does not serve: how the controller's play and pause reach the player.
package com.google.android.exoplayer2;

public interface ControlDispatcher {
    boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady);
}
