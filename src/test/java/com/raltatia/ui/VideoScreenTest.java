/*
 * Robolectric tests that drive VideoPlaybackActivity against the loopback backend and check its
 * ExoPlayer, covering the details panel, playback start, pay-per-view gating, the error retry,
 * reload and report sequence, the subtitle picker, info mode, key handling and the variant picked
 * from the bandwidth estimate. Each test opens the activity either with a whole Video extra or by
 * id, usually waits for it through ready, and then asserts on views and on the player. Timed
 * behaviour is stepped with advance in milliseconds, while waitUntil polls for results that arrive
 * asynchronously. failed, rowTexts and checkedRow read the player state and the picker rows.
 */
package com.raltatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.raltatia.ui.channel.AdaptiveTrackSelection;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.video.VideoPlaybackActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VideoScreenTest extends PlaybackTestBase {
    @Test
    public void opensAVideoPassedWholeAndPlaysIt() {
        Video video = new Video();
        video.setId(11);
        video.setName("Passed whole");
        video.setRating(3.5f);
        video.setDuration(95);
        video.setUrl(backend.getUrl("hls/videos/1/master.m3u8"));
        VideoPlaybackActivity activity = ready(open(VideoPlaybackActivity.class, VideoPlaybackActivity.ARG_VIDEO, video));

        assertEquals("Passed whole", text(activity, R.id.selected_video_name));
        // No description was set on the Video, so the placeholder string is expected in its place.
        assertEquals(activity.getString(R.string.no_video_description), text(activity, R.id.selected_video_description));
        assertEquals(3.5f, ((RatingBar) activity.findViewById(R.id.selected_video_rating)).getRating(), 0f);
        // The 95 s duration appears as m:ss in the details panel, 1:35, but zero-padded as 01:35
        // in the player's duration view on the next line.
        assertEquals("1:35", text(activity, R.id.selected_video_duration));
        assertEquals("01:35", text(activity, R.id.exo_displayed_duration));
        assertTrue(player(activity).getPlayWhenReady());
        // Opening the video records one history entry with type "video" and the video's id.
        assertHistory("video", 11);
    }

    @Test
    public void opensAVideoByIdAndPlaysPayPerViewOnlyWithATicket() {
        VideoPlaybackActivity activity = ready(openVideo(3));
        assertEquals("The Final Match", text(activity, R.id.selected_video_name));
        assertEquals("Pay-per-view, with a ticket.", text(activity, R.id.selected_video_description));
        assertEquals(4f, ((RatingBar) activity.findViewById(R.id.selected_video_rating)).getRating(), 0f);
        assertEquals("2:00", text(activity, R.id.selected_video_duration));

        // ready is not used here, because this item is expected to stop with its player idle
        // rather than start playing.
        VideoPlaybackActivity unpaid = openVideo(4);
        waitUntil(() -> player(unpaid) != null && player(unpaid).getPlaybackState() == Player.STATE_IDLE);
        assertEquals("Premiere Night", text(unpaid, R.id.selected_video_name));
        // No other activity was launched for the unpaid item.
        assertNull(shadowOf(unpaid).peekNextStartedActivity());
    }

    @Test
    public void playbackErrorsRetryThenToastReloadAndReport() throws Exception {
        // The toast text is read from this dictionary key, which is why the later assertion
        // expects "Still trying".
        app.getSharedPreferences("DictionaryPreferences", Context.MODE_PRIVATE).edit()
                .putString("video_playback_error", "Still trying").commit();
        // The stored username is the one that must appear in the posted error report.
        app.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE).edit().putString("username", "alice").commit();
        VideoPlaybackActivity activity = openVideo(5);
        waitUntil(() -> failed(activity));
        SimpleExoPlayer first = player(activity);
        // The count starts at 1 because the first error happened before this listener was
        // attached; an array lets the anonymous listener and the lambdas change it.
        int[] errors = {1};
        first.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                errors[0]++;
            }
        });

        // The first two errors re-prepare the same source after 5 s.
        for (int error = 2; error <= 3; error++) {
            // At 4900 ms the retry has not fired yet: the count is unchanged and the player is
            // still idle. The last 100 ms reaches the 5 s delay.
            advance(4900);
            assertEquals(error - 1, errors[0]);
            assertEquals(Player.STATE_IDLE, first.getPlaybackState());
            advance(100);
            // An effectively final copy of the loop variable is needed inside the lambda.
            int expected = error;
            waitUntil(() -> errors[0] == expected);
        }
        // Retries re-prepare the existing player instead of creating a new one.
        assertSame(first, player(activity));
        assertEquals("Still trying", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> backend.getReports().size() == 1);
        JSONObject report = backend.getReports().get(0);
        assertEquals("alice", report.getString("username"));
        // The backend answers missing.m3u8 with a 404, which is the source of the response code in
        // the message.
        assertEquals(backend.getUrl("hls/videos/5/missing.m3u8"), report.getString("url"));
        assertEquals("video", report.getString("type"));
        assertEquals(5, report.getInt("id"));
        // The counter is 3 because the report follows the third error: the first one plus two
        // retries.
        assertEquals(3, report.getInt("counter"));
        assertTrue(report.getString("message").startsWith("SOURCE ERROR: Response code: 404"));
        assertTrue(report.getString("code").contains("IOException"));

        // After the report, each later recovery replaces the player, first after 10 s and then
        // after a further 15 s. Each step checks that the instance is unchanged 100 ms early and
        // then waits for a new one that has failed as well.
        SimpleExoPlayer reloaded = first;
        for (int delay : new int[]{10000, 15000}) {
            SimpleExoPlayer before = reloaded;
            advance(delay - 100);
            assertSame(before, player(activity));
            advance(100);
            waitUntil(() -> player(activity) != before && failed(activity));
            reloaded = player(activity);
        }
        waitUntil(() -> backend.getReports().size() == 3);
        // Each reload fails once more, so the counter goes from 3 to 4 and then to 5, and the
        // third report carries 5.
        assertEquals(5, backend.getReports().get(2).getInt("counter"));
    }

    @Test
    public void subtitlePickerListsEnablesAndDisablesTheTextTracks() {
        VideoPlaybackActivity activity = ready(openVideo(1));
        LinearLayout list = activity.findViewById(R.id.exo_pick_subtitles_list);
        // The controller is made visible by hand so the subtitles button is checked and clicked on
        // a displayed controller.
        activity.findViewById(R.id.exo_controller_coordinator).setVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(activity, R.id.exo_subtitles_button));

        click(activity, R.id.exo_subtitles_button);
        assertEquals(View.VISIBLE, visibility(activity, R.id.exo_pick_subtitles));
        assertEquals(View.GONE, visibility(activity, R.id.selected_video_description));
        // There is one row for each subtitle track, plus a leading "Disabled" row, which starts
        // out checked because no text track is selected.
        assertEquals(3, list.getChildCount());
        assertEquals("Disabled English Deutsch", rowTexts(list));
        assertEquals(0, checkedRow(list));

        // The check moves as soon as the row is clicked, while the player's selection is checked
        // only after time has advanced.
        list.getChildAt(2).performClick();
        assertEquals(2, checkedRow(list));
        advance(10000);
        // Selection slot 1 holds the text track here; after picking the third row it carries the
        // "de" format.
        assertEquals("de", player(activity).getCurrentTrackSelections().get(1).getSelectedFormat().language);
        // The controller is still shown 10 s later while the picker is open.
        assertTrue(activity.findViewById(R.id.exo_controller_coordinator).isShown());
        click(activity, R.id.exo_pick_subtitles_close);
        assertEquals(View.GONE, visibility(activity, R.id.exo_pick_subtitles));
        assertEquals(View.VISIBLE, visibility(activity, R.id.selected_video_description));

        click(activity, R.id.exo_subtitles_button);
        // Reopening the picker keeps the earlier choice checked.
        assertEquals(2, checkedRow(list));
        list.getChildAt(0).performClick();
        advance(100);
        // Choosing "Disabled" leaves slot 1 without any selection.
        assertNull(player(activity).getCurrentTrackSelections().get(1));
        // Back closes the picker, and reopening it shows "Disabled" as checked.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(activity, R.id.exo_pick_subtitles));
        click(activity, R.id.exo_subtitles_button);
        assertEquals(0, checkedRow(list));
    }

    @Test
    public void aVideoWithAdsPlaysOnceTheAdSettingsCameBack() {
        assertTrue(player(ready(openVideo(2))).getPlayWhenReady());
    }

    @Test
    public void infoModeTogglesAndMenuKeysAreSwallowed() {
        VideoPlaybackActivity activity = ready(openVideo(1));
        // The first toggle shows no toast; only turning info mode off announces itself.
        activity.toggleInfoMode();
        assertNull(ShadowToast.getLatestToast());
        activity.toggleInfoMode();
        assertEquals("Info mode turned off", ShadowToast.getTextOfLatestToast());
        // Both keys report as handled by the activity.
        assertTrue(key(activity, KeyEvent.KEYCODE_MENU));
        assertTrue(key(activity, KeyEvent.KEYCODE_NOTIFICATION));
    }

    @Test
    public void theVariantLoadedFollowsTheBandwidthEstimate() {
        // Before enough has been measured, the estimate is 1 Mbit/s: the 800 kbit/s variant fits.
        assertEquals(800000, player(ready(openVideo(1))).getCurrentTrackSelections().get(0).getSelectedFormat().bitrate);

        TrackGroup variants = new TrackGroup(new Format("high", 2500000, null, null), new Format("low", 800000, null, null));
        DefaultBandwidthMeter fast = new DefaultBandwidthMeter.Builder(app).build();
        // Both meters use the same second argument. Only the first, 1_000_000 against 25_000,
        // differs, and that alone switches the choice between 2500000 and 800000 across the two
        // selections.
        fast.onTransferEnd(1_000_000, 2000);
        assertEquals(2500000, new AdaptiveTrackSelection.Factory().createTrackSelection(variants, fast, 0, 1).getSelectedFormat().bitrate);
        DefaultBandwidthMeter slow = new DefaultBandwidthMeter.Builder(app).build();
        slow.onTransferEnd(25_000, 2000);
        assertEquals(800000, new AdaptiveTrackSelection.Factory().createTrackSelection(variants, slow, 0, 1).getSelectedFormat().bitrate);
    }

    /**
     * An idle player that already exists is taken as the state after a playback error in these
     * tests.
     */
    private static boolean failed(VideoPlaybackActivity activity) {
        return player(activity) != null && player(activity).getPlaybackState() == Player.STATE_IDLE;
    }

    /**
     * Joins the row labels in list order with single spaces, for example "Disabled English
     * Deutsch".
     */
    private static String rowTexts(LinearLayout list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(i > 0 ? " " : "").append(((CheckedTextView) list.getChildAt(i)).getText());
        }
        return texts.toString();
    }

    /**
     * Gives the index of the checked row, or -1 when none is checked. A second checked row fails
     * the assertion inside the loop, so the picker must stay single-choice.
     */
    private static int checkedRow(LinearLayout list) {
        int checked = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((CheckedTextView) list.getChildAt(i)).isChecked()) {
                assertEquals(-1, checked);
                checked = i;
            }
        }
        return checked;
    }
}
