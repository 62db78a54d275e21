package com.raltatia.ui.helper;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for audio focus for a player and drives it as focus comes and goes: a transient loss
 * pauses it and the next gain resumes it, a loss that may duck lowers its volume until the gain,
 * and a permanent loss stops it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private static final float MEDIA_VOLUME_DEFAULT = 1.0f;
    private static final float MEDIA_VOLUME_DUCK = 0.2f;

    public interface AudioFocusAwarePlayer {
        boolean isPlaying();

        void play();

        void pause();

        void stop();

        void setVolume(float volume);
    }

    private final AudioManager audioManager;
    private final AudioFocusAwarePlayer player;
    private boolean playOnAudioFocus = false;

    public AudioFocusHelper(Context context, AudioFocusAwarePlayer player) {
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.player = player;
    }

    public boolean requestAudioFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        audioManager.abandonAudioFocus(this);
    }

    /** Whether a pause was forced by a transient loss, so that the next gain resumes playback. */
    public boolean shouldPlayOnAudioFocus() {
        return playOnAudioFocus;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (playOnAudioFocus && !player.isPlaying()) {
                    player.play();
                } else if (player.isPlaying()) {
                    player.setVolume(MEDIA_VOLUME_DEFAULT);
                }
                playOnAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                player.setVolume(MEDIA_VOLUME_DUCK);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player.isPlaying()) {
                    playOnAudioFocus = true;
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                playOnAudioFocus = false;
                player.stop();
                break;
            default:
                break;
        }
    }
}
