/*
 * Tests trick play on both screens, the overlay of thumbnail frames that D-pad right, the rewind
 * key or the on-screen fast-forward trigger opens while pausing playback. The cases cover the
 * loading phase and an item without thumbnails, and stepping 10 s per D-pad press with the frames
 * shifting. They cover automatic seeking, which speeds up on repeated presses and stops on a press
 * or at either end, and scrubbing the progress bar. Trick play ends either by a commit, which
 * seeks and plays, or by back or stop, which keep the earlier position.
 */
package com.raltatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.raltatia.ui.video.VideoPlaybackActivity;

import org.junit.Test;

public class TrickPlayTest extends PlaybackTestBase {
    /**
     * Five frame views: index 2 shows the thumbnail for the selected time, 0 and 1 the ones before
     * it and 3 and 4 the ones after, with a ColorDrawable where no thumbnail exists.
     */
    private static final int[] FRAMES = {R.id.trick_play_frame_1, R.id.trick_play_frame_2, R.id.trick_play_frame_3,
            R.id.trick_play_frame_4, R.id.trick_play_frame_5};
    /**
     * Controller 3, the middle one, takes focus once the thumbnails have loaded.
     */
    private static final int[] CONTROLLERS = {R.id.trick_play_controller_1, R.id.trick_play_controller_2,
            R.id.trick_play_controller_3, R.id.trick_play_controller_4, R.id.trick_play_controller_5};
    private static final int[] BUTTONS = {R.id.trick_play_play, R.id.trick_play_rewind, R.id.trick_play_fast_forward};

    /** The video screen (0) or the DVR screen (1), opened when its turn comes, so that its playback starts then. */
    private Activity openScreen(int screen) {
        return screen == 0 ? ready(openVideo(1)) : ready(openDvr(101));
    }

    @Test
    public void startsPausedAndShowsTheFramesOnlyWhenThumbnailsLoaded() {
        for (int screen = 0; screen < 2; screen++) {
            Activity activity = openScreen(screen);
            advance(5000);
            // The first key is sent without startTrickPlay so the loading state can be checked
            // before the thumbnails arrive: playback pauses, the container and loading indicator
            // show, and the middle controller stays hidden.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
            assertFalse(player(activity).getPlayWhenReady());
            assertEquals(View.VISIBLE, visibility(activity, R.id.trick_play_container));
            assertEquals(View.VISIBLE, visibility(activity, R.id.trick_play_loading));
            assertEquals(View.GONE, visibility(activity, R.id.trick_play_controller_3));
            waitUntil(() -> visibility(activity, R.id.trick_play_loading) == View.GONE);
            assertVisibility(activity, CONTROLLERS, View.VISIBLE);
            assertVisibility(activity, BUTTONS, View.VISIBLE);
            assertEquals(R.id.trick_play_controller_3, focused(activity).getId());
            // Back closes the overlay without committing.
            activity.onBackPressed();
            assertEquals(View.GONE, visibility(activity, R.id.trick_play_container));

            advance(5000);
            // The rewind key also opens trick play, already seeking at the first speed.
            assertTrue(key(activity, KeyEvent.KEYCODE_MEDIA_REWIND));
            assertEquals(View.VISIBLE, visibility(activity, R.id.trick_play_container));
            // The pause doesn't bring the controller back over trick play.
            assertFalse(activity.findViewById(R.id.exo_controller_coordinator).isShown());
            assertEquals("x1", text(activity, R.id.trick_play_speed));
            activity.onBackPressed();

            // The on-screen trigger works while the controller shows.
            click(activity, R.id.exo_trigger_fast_forward);
            assertEquals(View.VISIBLE, visibility(activity, R.id.trick_play_container));
            assertFalse(activity.findViewById(R.id.exo_controller_coordinator).isShown());
            assertEquals("x1", text(activity, R.id.trick_play_speed));
            activity.onBackPressed();
        }

        // Video 3 has no thumbnails, so only the three buttons show and focus starts on play.
        Activity simple = ready(openVideo(3));
        startTrickPlay(simple);
        assertVisibility(simple, CONTROLLERS, View.GONE);
        assertVisibility(simple, BUTTONS, View.VISIBLE);
        assertEquals(R.id.trick_play_play, focused(simple).getId());
        // Without thumbnails, stepping and seeking still work.
        click(simple, R.id.trick_play_fast_forward);
        // A fast-forward press makes one 10 s step at once, and play right after commits before
        // any further step.
        assertPosition(simple, "00:10");
        click(simple, R.id.trick_play_play);
        assertCommitted(simple, 10000);
    }

    @Test
    public void thumbnailsThatArriveAfterTheScreenPausedAreTakenWithoutAPlayer() {
        for (int screen = 0; screen < 2; screen++) {
            Activity activity = openScreen(screen);
            advance(5000);
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            controller.pause();
            // The thumbnails land after the pause, and the middle controller must still appear.
            waitUntil(() -> visibility(activity, R.id.trick_play_loading) == View.GONE);
            assertEquals(View.VISIBLE, visibility(activity, R.id.trick_play_controller_3));
        }
    }

    @Test
    public void stepsByHandThroughTheThumbnails() {
        for (int screen = 0; screen < 2; screen++) {
            Activity activity = openScreen(screen);
            // Position texts read as the selected time, then " / " and the duration that the
            // player controller shows.
            String duration = " / " + text(activity, R.id.exo_displayed_duration);
            startTrickPlay(activity);
            assertEquals("00:00" + duration, text(activity, R.id.trick_play_position));
            // At 00:00 there is nothing earlier, so the two frames before the middle hold
            // placeholders.
            assertTrue(frame(activity, 0) instanceof ColorDrawable);
            assertTrue(frame(activity, 1) instanceof ColorDrawable);
            // Remembered to show that a step shifts the same bitmaps along rather than loading new
            // ones.
            Bitmap[] shown = {bitmap(activity, 2), bitmap(activity, 3), bitmap(activity, 4)};

            focusedKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            // One step right moves the selection 10 s and each bitmap one slot left, from index
            // i+2 to i+1.
            assertEquals("00:10" + duration, text(activity, R.id.trick_play_position));
            for (int i = 0; i < 3; i++) {
                assertSame(shown[i], bitmap(activity, i + 1));
            }
            // Two steps left from 00:10 end at 00:00, since the selection does not go below the
            // start, and the first thumbnail is back in the middle.
            focusedKey(activity, KeyEvent.KEYCODE_DPAD_LEFT);
            focusedKey(activity, KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("00:00" + duration, text(activity, R.id.trick_play_position));
            assertSame(shown[0], bitmap(activity, 2));

            // Twenty steps are enough to reach the last thumbnail here; the middle frame then has
            // a bitmap and the two after it hold placeholders.
            for (int i = 0; i < 20; i++) {
                focusedKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            assertTrue(bitmap(activity, 2) != null);
            assertTrue(frame(activity, 3) instanceof ColorDrawable);
            assertTrue(frame(activity, 4) instanceof ColorDrawable);
        }
    }

    @Test
    public void automaticSeekingSpeedsUpAndStopsOnAPressOrAtAnEnd() {
        for (int screen = 0; screen < 2; screen++) {
            Activity activity = openScreen(screen);
            startTrickPlay(activity);
            // Each press of fast forward makes one 10 s step at once and raises the speed, halving
            // the interval: x1 at 00:10, then 00:20 after 500 ms; x2 at 00:30, then 00:40 after
            // 250 ms; x3 at 00:50, then 01:00 after 125 ms.
            String[] speeds = {"x1", "x2", "x3"};
            int[] intervals = {500, 250, 125};
            for (int i = 0; i < 3; i++) {
                click(activity, R.id.trick_play_fast_forward);
                assertEquals(speeds[i], text(activity, R.id.trick_play_speed));
                assertPosition(activity, String.format("00:%d0", 1 + 2 * i));
                advance(intervals[i]);
                assertPosition(activity, i < 2 ? String.format("00:%d0", 2 + 2 * i) : "01:00");
            }
            // A fourth press stops seeking and hides the speed, and no step follows in the next
            // second.
            click(activity, R.id.trick_play_fast_forward);
            assertEquals(View.GONE, visibility(activity, R.id.trick_play_speed));
            advance(1000);
            assertPosition(activity, "01:00");

            // Fast forward starts again with its immediate step to 01:10; rewind during it stops
            // seeking without stepping back.
            click(activity, R.id.trick_play_fast_forward);
            click(activity, R.id.trick_play_rewind);
            assertEquals(View.GONE, visibility(activity, R.id.trick_play_speed));
            assertPosition(activity, "01:10");

            // The three rewind presses step at once to 00:40 and leave it at x3; four more steps
            // at 125 ms reach 00:00 well within 3000 ms, where seeking stops by itself.
            for (int i = 0; i < 3; i++) {
                click(activity, R.id.trick_play_rewind);
            }
            advance(3000);
            assertPosition(activity, "00:00");
            assertEquals(View.GONE, visibility(activity, R.id.trick_play_speed));
        }
    }

    @Test
    public void scrubbingTheTimeBarSelectsTheThumbnailForThatTime() {
        // Touching down selects nothing yet; moving and lifting select the thumbnail under the finger.
        String[][] expected = {{"00:00", "00:40", "00:20", "01:30"}, {"00:00", "01:00", "00:30", "02:00"}};
        // Row 0 holds the video screen's times and row 1 the DVR screen's; the same fractions of
        // the bar land on different times on the two screens, for example half the bar gives 00:40
        // on one and 01:00 on the other.
        for (int screen = 0; screen < 2; screen++) {
            Activity activity = openScreen(screen);
            startTrickPlay(activity);
            View bar = activity.findViewById(R.id.trick_play_progress);
            advance(100);
            // Touch positions are fractions of the bar's width, so the bar must be laid out first.
            waitUntil(() -> bar.getWidth() > 0);
            float[] at = {0.5f, 0.5f, 0.25f, 1f};
            int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
            for (int i = 0; i < at.length; i++) {
                // x is that fraction of the width, and y is 1 pixel into the bar.
                bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], bar.getWidth() * at[i], 1, 0));
                assertPosition(activity, expected[screen][i]);
            }
        }
    }

    @Test
    public void committingSeeksToTheThumbnailAndLeavingPlaysOnFromBefore() {
        for (int screen = 0; screen < 2; screen++) {
            Activity activity = openScreen(screen);
            startTrickPlay(activity);
            // Three steps right from 00:00 select 00:30, and centre commits there.
            for (int i = 0; i < 3; i++) {
                focusedKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            focusedKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            assertCommitted(activity, 30000);

            // Reopening starts from the thumbnail at the playback position, here just past 30 s,
            // so one step right selects 40 s; the play key commits too.
            startTrickPlay(activity);
            focusedKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            key(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
            assertCommitted(activity, 40000);

            startTrickPlay(activity);
            focusedKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            // The overlay's play button commits at 50 s.
            click(activity, R.id.trick_play_play);
            assertCommitted(activity, 50000);

            startTrickPlay(activity);
            // Back must return to the position from before trick play opened and ignore the step.
            long before = player(activity).getCurrentPosition();
            focusedKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            activity.onBackPressed();
            assertCommitted(activity, before);

            startTrickPlay(activity);
            before = player(activity).getCurrentPosition();
            focusedKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            // Stop closes the overlay and keeps the position from before, within 50 ms.
            key(activity, KeyEvent.KEYCODE_MEDIA_STOP);
            assertEquals(View.GONE, visibility(activity, R.id.trick_play_container));
            assertEquals(before, player(activity).getCurrentPosition(), 50);
            // Stop ends paused on the video screen, and plays on on the DVR screen.
            assertEquals(!(activity instanceof VideoPlaybackActivity), player(activity).getPlayWhenReady());
        }
    }

    /** D-pad right once the controller has hidden itself, then the thumbnails' loading. */
    private static void startTrickPlay(Activity activity) {
        // The key must be handled, and the wait ends when the loading indicator is gone.
        advance(5000);
        assertTrue(key(activity, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitUntil(() -> visibility(activity, R.id.trick_play_loading) == View.GONE);
    }

    private static void assertCommitted(Activity activity, long position) {
        // Committing closes the overlay and resumes playback.
        assertEquals(View.GONE, visibility(activity, R.id.trick_play_container));
        assertTrue(player(activity).getPlayWhenReady());
        // Playback has gone on for the frame that the main looper ran since.
        assertEquals(position, player(activity).getCurrentPosition(), 50);
    }

    private static void assertPosition(Activity activity, String position) {
        String text = text(activity, R.id.trick_play_position);
        // Only the start is compared, so the duration after " / " does not matter.
        assertTrue(text, text.startsWith(position + " / "));
    }

    private static void assertVisibility(Activity activity, int[] ids, int visibility) {
        for (int id : ids) {
            assertEquals(visibility, visibility(activity, id));
        }
    }

    private static Drawable frame(Activity activity, int index) {
        return ((ImageView) activity.findViewById(FRAMES[index])).getDrawable();
    }

    private static Bitmap bitmap(Activity activity, int index) {
        // The cast fails while the frame still holds a placeholder, so callers ask only for frames
        // that should hold thumbnails.
        Bitmap bitmap = ((BitmapDrawable) frame(activity, index)).getBitmap();
        assertTrue(bitmap != null);
        return bitmap;
    }
}
