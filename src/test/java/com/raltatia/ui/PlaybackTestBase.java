/*
 * Shared set-up and helpers for the screen tests. Before each test a backend replacement is
 * started, its API URL is stored where the screens read it, and touch mode is switched off; after
 * each test the backend is stopped. open builds an activity through create, start and resume and
 * remembers its controller. The other helpers read the player, send keys and clicks, fake network
 * changes and read views. Most of them idle the main looper after acting so that the effects are
 * visible at once.
 */
package com.raltatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.raltatia.ui.dvr.DvrPlaybackActivity;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.stubs.BackendReplacement;
import com.raltatia.ui.video.VideoPlaybackActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the backend replacement for each test, and opens and drives the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaybackTestBase {
    protected BackendReplacement backend;
    protected Application app;
    /** The lifecycle of the screen opened last. */
    protected ActivityController<? extends Activity> controller;

    @Before
    public void startBackend() throws IOException {
        backend = BackendReplacement.start(0);
        app = RuntimeEnvironment.getApplication();
        // A TV is driven by its D-pad, never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Set before any screen opens; a test may store another URL afterwards, before it opens
        // the screen that should use it.
        setApiUrl(backend.getApiUrl());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void setApiUrl(String url) {
        // commit returns only after the write, so the value is in place before the next screen is
        // built.
        app.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE).edit().putString("api_url", url).commit();
    }

    protected <T extends Activity> T open(Class<T> screen, String extra, Serializable value) {
        Intent intent = new Intent(app, screen);
        // An Integer is stored as an int extra, as the screens' id arguments are; anything else
        // goes in as a Serializable, as a whole Dvr does.
        if (value instanceof Integer) {
            intent.putExtra(extra, (int) (Integer) value);
        } else {
            intent.putExtra(extra, value);
        }
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        // Remembered so that a test can pause, stop or resume the screen it opened last.
        controller = opened;
        return opened.get();
    }

    protected VideoPlaybackActivity openVideo(int id) {
        return open(VideoPlaybackActivity.class, VideoPlaybackActivity.ARG_VIDEO_ID, id);
    }

    protected DvrPlaybackActivity openDvr(int id) {
        return open(DvrPlaybackActivity.class, DvrPlaybackActivity.ARG_DVR_ITEM_ID, id);
    }

    protected static <T extends Activity> T ready(T activity) {
        // Waits for a player in READY; the same activity is returned so calls can be chained, as
        // in ready(openVideo(1)).
        waitUntil(() -> player(activity) != null && player(activity).getPlaybackState() == SimpleExoPlayer.STATE_READY);
        return activity;
    }

    /** Runs the main looper, without moving its clock, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The 10 s limit is wall-clock time; the sleeps let background threads deliver work that
        // the next idle then runs.
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void advance(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task due in that span;
        // the player's position follows this clock, as advance(3000) followed by a position of at
        // least 3000 in BothScreensTest shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static SimpleExoPlayer player(Activity activity) {
        // Null until the screen has created its player.
        return ((PlayerView) activity.findViewById(R.id.simple_exoplayer_view)).getPlayer();
    }

    protected static boolean key(Activity activity, int keyCode) {
        // Goes straight to the activity's onKeyDown, past focus, and returns whether the screen
        // handled the key; the idle then runs what the key posted.
        boolean handled = activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** A key to the focused view, as the D-pad sends it. */
    protected static void focusedKey(Activity activity, int keyCode) {
        // Unlike key, the event goes through the focused view's dispatch rather than to the
        // activity.
        focused(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last player shown and what it played, as History keeps them. */
    protected void assertHistory(String player, int id) {
        SharedPreferences history = app.getSharedPreferences(History.PREFERENCES, Context.MODE_PRIVATE);
        assertEquals(player, history.getString(History.KEY_LAST_PLAYER, null));
        // 0 stands for no id stored.
        assertEquals(id, history.getInt(History.KEY_LAST_ID, 0));
    }

    protected static View focused(Activity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the activity sent the user to. */
    protected static Intent left(Activity activity) {
        // peek leaves the intent in place so the wait can poll; getNext then consumes it, so a
        // second call waits for the next started activity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected AudioManager.OnAudioFocusChangeListener audioFocusListener() {
        // The listener of the most recent focus request, so it belongs to whichever screen asked
        // last.
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
    }

    /** Sends the sticky broadcast of a network change, which a receiver registered later gets too. */
    protected void setNetwork(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // EXTRA_NO_CONNECTIVITY is the inverse of connected; the idle delivers the broadcast
        // before the method returns, so callers can check the snackbar at once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String snackbarText(Activity activity) {
        CoordinatorLayout coordinator = activity.findViewById(R.id.exo_controller_coordinator);
        // Returns null when no snackbar is shown in the controller's coordinator.
        View text = coordinator.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
