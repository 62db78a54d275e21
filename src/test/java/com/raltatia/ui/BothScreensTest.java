/*
 * Checks behaviour that both playback screens share, with each case run against the video screen
 * and the DVR screen. A failed load sends the user back to that screen's library in a new task.
 * Media keys and the on-screen buttons toggle playback, and every play requests audio focus. Focus
 * changes and the becoming-noisy broadcast pause or duck playback. A network loss and return show
 * snackbars and reload where playback had failed.
 */
package com.raltatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.raltatia.ui.dvr.DvrLibraryActivity;
import com.raltatia.ui.stubs.BackendReplacement;
import com.raltatia.ui.video.TopLevelCategoriesActivity;

import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;

public class BothScreensTest extends PlaybackTestBase {
    @Test
    public void failedLoadsSendEachScreenBackToItsLibrary() throws Exception {
        // An unknown id, a missing field, an empty HLS URL, no id.
        for (int id : new int[]{99, 7, 6, 0}) {
            // Each failure must end in a started TopLevelCategoriesActivity; assertLeftFor waits
            // for it.
            assertLeftFor(openVideo(id), TopLevelCategoriesActivity.class);
        }
        // An unknown id, a recording without a video, no id.
        for (int id : new int[]{999, 103, 0}) {
            assertLeftFor(openDvr(id), DvrLibraryActivity.class);
        }
        // Starting and then stopping a replacement yields an API URL where nothing answers any
        // more, so both screens meet a failed connection rather than a bad response.
        BackendReplacement gone = BackendReplacement.start(0);
        setApiUrl(gone.getApiUrl());
        gone.stop();
        assertLeftFor(openVideo(1), TopLevelCategoriesActivity.class);
        assertLeftFor(openDvr(101), DvrLibraryActivity.class);
    }

    @Test
    public void keysPlayPauseAndStopAndEveryPlayAsksForAudioFocus() throws IOException {
        // While the item is still on its way, there is no player for the stop key to stop.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket is bound but never accepted from, so requests to it get no reply and the
            // item stays on its way while the keys are tried.
            setApiUrl("http://127.0.0.1:" + silent.getLocalPort() + "/api/");
            for (Activity waiting : new Activity[]{openVideo(1), openDvr(101)}) {
                key(waiting, KeyEvent.KEYCODE_MEDIA_STOP);
                assertNull(player(waiting));
            }
        }
        // Restored once the silent socket is closed, so the screens below load normally.
        setApiUrl(backend.getApiUrl());

        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (Activity activity : new Activity[]{ready(openVideo(1)), ready(openDvr(101))}) {
            SimpleExoPlayer player = player(activity);
            // Screens start playing once ready, so the first centre press pauses. Each following
            // step flips playWhenReady the other way, through Enter, the pause, play and
            // play-pause keys, then the controller's play and pause buttons.
            assertTrue(key(activity, KeyEvent.KEYCODE_DPAD_CENTER));
            assertFalse(player.getPlayWhenReady());
            key(activity, KeyEvent.KEYCODE_ENTER);
            assertTrue(player.getPlayWhenReady());
            key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
            assertFalse(player.getPlayWhenReady());
            key(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
            assertTrue(player.getPlayWhenReady());
            key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            assertFalse(player.getPlayWhenReady());
            click(activity, R.id.exo_play);
            assertTrue(player.getPlayWhenReady());
            click(activity, R.id.exo_pause);
            assertFalse(player.getPlayWhenReady());

            key(activity, KeyEvent.KEYCODE_ENTER);
            // advance moves the looper clock 3000 ms and the playback position follows it; stop
            // must then both pause and seek to 0.
            advance(3000);
            assertTrue(player.getCurrentPosition() >= 3000);
            key(activity, KeyEvent.KEYCODE_MEDIA_STOP);
            assertFalse(player.getPlayWhenReady());
            assertEquals(0, player.getCurrentPosition());

            // With the next focus request refused, pressing play from paused leaves the player
            // paused, which shows that the press asked for focus; GRANTED is restored for the next
            // screen in the loop.
            shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
            key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            assertFalse(player.getPlayWhenReady());
            shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
    }

    @Test
    public void audioFocusAndNoisyAudioDrivePlayback() {
        for (int screen = 0; screen < 2; screen++) {
            // The listener is that of the last focus request: the screen just opened.
            Activity activity = screen == 0 ? ready(openVideo(1)) : ready(openDvr(101));
            SimpleExoPlayer player = player(activity);
            AudioManager.OnAudioFocusChangeListener focus = audioFocusListener();

            // A transient loss pauses and the following gain resumes; a loss that allows ducking
            // lowers the volume to 0.2, and a gain restores 1.
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            assertFalse(player.getPlayWhenReady());
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertTrue(player.getPlayWhenReady());

            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            assertEquals(0.2f, player.getVolume(), 0.001f);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertEquals(1f, player.getVolume(), 0.001f);

            // The broadcast is delivered through the main looper, so waitUntil idles it until the
            // receiver has paused playback.
            app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            waitUntil(() -> !player.getPlayWhenReady());

            // Playing 2000 ms first makes the position non-zero, so the check for 0 below shows
            // that a permanent loss seeks back as well as pausing.
            player.setPlayWhenReady(true);
            advance(2000);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            assertFalse(player.getPlayWhenReady());
            assertEquals(0, player.getCurrentPosition());

            // Back from the background, unplugging still pauses the new player.
            controller.pause().stop().restart().resume();
            // The screen builds a new player after the background round trip, and that player must
            // be playing again.
            SimpleExoPlayer resumed = player(ready(activity));
            assertTrue(resumed.getPlayWhenReady());
            app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            waitUntil(() -> !resumed.getPlayWhenReady());
        }
    }

    @Test
    public void networkLossAndReturnShowSnackbarsAndReload() {
        Activity video = ready(openVideo(1));
        SimpleExoPlayer playing = player(video);
        setNetwork(false);
        assertEquals(video.getString(R.string.network_disconnected), snackbarText(video));
        setNetwork(true);
        assertEquals(video.getString(R.string.network_connected), snackbarText(video));
        // After a disconnect and reconnect with a working player, 3000 ms on the clock must still
        // leave the very same player instance.
        advance(3000);
        assertSame("a clean reconnect leaves the player alone", playing, player(video));

        // Item 5 leaves its player in IDLE; after the network returns, the screen must replace
        // that player.
        Activity failing = openVideo(5);
        waitUntil(() -> player(failing) != null && player(failing).getPlaybackState() == Player.STATE_IDLE);
        SimpleExoPlayer failed = player(failing);
        setNetwork(false);
        setNetwork(true);
        advance(3000);
        waitUntil(() -> player(failing) != failed);

        // Unlike the video screen, the DVR screen replaces even a working player after a
        // reconnect.
        Activity dvr = ready(openDvr(101));
        SimpleExoPlayer dvrPlayer = player(dvr);
        setNetwork(false);
        assertEquals(dvr.getString(R.string.network_disconnected), snackbarText(dvr));
        setNetwork(true);
        advance(3000);
        waitUntil(() -> player(dvr) != dvrPlayer);
        assertNotSame(dvrPlayer, player(dvr));
    }

    /**
     * Waits for the screen to start another activity, then checks its class and that its flags are
     * exactly CLEAR_TASK and NEW_TASK, with no others.
     */
    private static void assertLeftFor(Activity activity, Class<? extends Activity> library) {
        Intent intent = left(activity);
        assertEquals(library.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }
}
