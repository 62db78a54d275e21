// Stand-in for ExoPlayer 2.9, which the registry does not serve: the controller. It inflates the app's
// exo_player_control_view layout, writes the duration into exo_duration, shows exo_play or
// exo_pause, sends their clicks and the media keys through the control dispatcher, and hides
// itself once its show timeout has passed, unless that is 0.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Util;

import java.util.Formatter;
import java.util.Locale;

/**
 * Unlike ExoPlayer's controller, this stub has no time bar, position, seek, skip, repeat or
 * shuffle controls, and it always inflates exo_player_control_view, ignoring any custom layout
 * attribute.
 */
public class PlayerControlView extends FrameLayout {
    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideAction = this::hide;
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private final TextView durationView;
    private final View playButton;
    private final View pauseButton;
    private Player player;
    private ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private VisibilityListener visibilityListener;
    private int showTimeoutMs = 5000;

    public PlayerControlView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.exo_player_control_view, this);
        durationView = findViewById(R.id.exo_duration);
        playButton = findViewById(R.id.exo_play);
        pauseButton = findViewById(R.id.exo_pause);
        playButton.setOnClickListener(v -> dispatchSetPlayWhenReady(true));
        pauseButton.setOnClickListener(v -> dispatchSetPlayWhenReady(false));
        setVisibility(GONE);
    }

    /**
     * Unlike ExoPlayer, a null player is not accepted here and a previous player keeps its
     * listener, whereas ExoPlayer removes that listener and ignores setting the same player again.
     */
    public void setPlayer(Player player) {
        this.player = player;
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                update();
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                update();
            }
        });
        update();
    }

    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher;
    }

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
        if (getVisibility() == VISIBLE) {
            hideAfterTimeout();
        }
    }

    public void show() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(VISIBLE);
            }
        }
        hideAfterTimeout();
    }

    public void hide() {
        handler.removeCallbacks(hideAction);
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(GONE);
            }
        }
    }

    /** Handles play, pause and play-pause; other keys are not the controller's. */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Fast forward, rewind, next and previous keys are refused here, though ExoPlayer's
        // controller handles them.
        if (player == null || (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            dispatchSetPlayWhenReady(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                    || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !player.getPlayWhenReady()));
        }
        return true;
    }

    private void dispatchSetPlayWhenReady(boolean playWhenReady) {
        controlDispatcher.dispatchSetPlayWhenReady(player, playWhenReady);
    }

    private void hideAfterTimeout() {
        handler.removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            handler.postDelayed(hideAction, showTimeoutMs);
        }
    }

    private void update() {
        durationView.setText(Util.getStringForTime(formatBuilder, formatter, player.getDuration()));
        boolean playing = player.getPlayWhenReady();
        playButton.setVisibility(playing ? GONE : VISIBLE);
        pauseButton.setVisibility(playing ? VISIBLE : GONE);
    }
}
