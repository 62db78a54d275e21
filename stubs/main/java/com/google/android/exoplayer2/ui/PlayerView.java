// Stand-in for ExoPlayer 2.9, which the registry does not serve: the view that holds the player's controller.
// With auto show on, the controller shows when the player idles, ends or pauses.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Unlike ExoPlayer's PlayerView, this stub holds no video surface, subtitles, artwork or shutter,
 * and touches do not toggle the controller.
 */
public class PlayerView extends FrameLayout {
    private final PlayerControlView controller;
    private SimpleExoPlayer player;
    private boolean controllerAutoShow = true;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new PlayerControlView(context);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        controller.setPlayer(player);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (controllerAutoShow && (!playWhenReady || playbackState == Player.STATE_IDLE
                        || playbackState == Player.STATE_ENDED)) {
                    // ExoPlayer shows the controller with no timeout in these states, but here the
                    // normal timeout still hides it.
                    controller.show();
                }
            }
        });
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        controller.setControlDispatcher(controlDispatcher);
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        controller.setVisibilityListener(listener);
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
        this.controllerAutoShow = controllerAutoShow;
    }

    public int getControllerShowTimeoutMs() {
        return controller.getShowTimeoutMs();
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        controller.setShowTimeoutMs(controllerShowTimeoutMs);
    }

    public void showController() {
        controller.show();
    }

    public void hideController() {
        controller.hide();
    }

    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        return controller.dispatchMediaKeyEvent(event);
    }
}
