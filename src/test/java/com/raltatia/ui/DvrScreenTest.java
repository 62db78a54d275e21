/*
 * Tests the DVR playback screen in four cases. A Dvr handed over whole as a serializable extra is
 * shown for every status. A recording is fetched by id from the backend. A response that lands
 * while the screen is paused must wait for resume before it plays. A playback error shows a toast
 * and returns to the DVR library, unless the device is offline.
 */
package com.raltatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpServer;
import com.raltatia.ui.dvr.DvrLibraryActivity;
import com.raltatia.ui.dvr.DvrPlaybackActivity;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.Video;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

public class DvrScreenTest extends PlaybackTestBase {
    @Test
    public void opensARecordingPassedWholeWithTheFieldsOfItsStatus() {
        // A fixed UTC zone makes the date and time texts for the fixed start below come out the
        // same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Video video = new Video();
        video.setUrl(backend.getUrl("hls/dvr/101/master.m3u8"));
        video.setDuration(125);
        for (Dvr.Status status : Dvr.Status.values()) {
            // A recording in progress started 15 minutes into its hour; the others on Tue 14 Nov 2023, 22:13:20 UTC.
            long start = status == Dvr.Status.RECORDING ? System.currentTimeMillis() / 1000 - 900 : 1_700_000_000L;
            // The event's id 77, not the recording's id 1, is what History is expected to record.
            Dvr dvr = new Dvr(1, status, new Event(77, "Deep Oceans", null, start, 3600), new Channel("Nature One"), video);
            DvrPlaybackActivity activity = ready(open(DvrPlaybackActivity.class, DvrPlaybackActivity.ARG_DVR_ITEM, dvr));

            assertEquals("Deep Oceans", text(activity, R.id.selected_video_name));
            // The event is given no description, so the screen shows its placeholder string.
            assertEquals(activity.getString(R.string.no_dvr_item_description), text(activity, R.id.selected_video_description));
            assertEquals("Nature One", text(activity, R.id.selected_dvr_item_channel));
            String time = text(activity, R.id.selected_dvr_item_time_duration);
            int progress = visibility(activity, R.id.selected_dvr_item_progress);
            if (status == Dvr.Status.RECORDING) {
                assertEquals(View.GONE, visibility(activity, R.id.selected_dvr_item_date));
                // The range depends on the current time, so only its format is checked.
                assertTrue(time, time.matches("\\d\\d:\\d\\d [AP]M - \\d\\d:\\d\\d [AP]M"));
                assertEquals(View.VISIBLE, progress);
                assertEquals(25, ((ProgressBar) activity.findViewById(R.id.selected_dvr_item_progress)).getProgress(), 1);
            } else {
                assertEquals("Tue 11/14", text(activity, R.id.selected_dvr_item_date));
                // A READY recording shows its video's length, 125 s as 2:05; the others show the
                // event's span, 22:13 to 23:13 for 3600 s.
                assertEquals(status == Dvr.Status.READY ? "2:05" : "10:13 PM - 11:13 PM", time);
                assertEquals(View.GONE, progress);
            }
            assertTrue(player(activity).getPlayWhenReady());
            assertHistory("dvr", 77);
        }
    }

    @Test
    public void opensARecordingByIdFromTheBackend() {
        DvrPlaybackActivity activity = ready(openDvr(101));
        assertEquals("Deep Oceans", text(activity, R.id.selected_video_name));
        assertEquals("Life below a thousand metres.", text(activity, R.id.selected_video_description));
        assertEquals("Nature One", text(activity, R.id.selected_dvr_item_channel));
        assertEquals("2:05", text(activity, R.id.selected_dvr_item_time_duration));
        // The same 125 s appears as 02:05 in the player's own duration field.
        assertEquals("02:05", text(activity, R.id.exo_displayed_duration));
        // The provider keeps the last request, whose id must be the one from the intent.
        assertEquals(101, DvrProvider.getInstance().getRequest().getId());
    }

    @Test
    public void aRecordingThatArrivesWhileTheScreenIsAwayPlaysOnlyOnItsReturn() throws Exception {
        CountDownLatch away = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler blocks until the screen has been paused, then relays the real backend's
        // answer for dvr/101, so the response lands while the screen is away.
        slow.createContext("/", exchange -> {
            try {
                away.await();
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
            byte[] body = new URL(backend.getApiUrl() + "dvr/101").openStream().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        setApiUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/api/");
        DvrPlaybackActivity activity = openDvr(101);
        // controller is this screen, since openDvr set it; the latch is released only after the
        // pause.
        controller.pause();
        away.countDown();
        // The wall-clock sleep lets the response reach the app; advance then runs what was posted
        // for it, and still no player may exist.
        Thread.sleep(1000);
        advance(100);
        assertNull(player(activity));

        controller.resume();
        // On resume the held recording is played.
        assertTrue(player(ready(activity)).getPlayWhenReady());
        slow.stop(0);
    }

    @Test
    public void aPlaybackErrorToastsAndLeavesForTheLibraryUnlessOffline() {
        // Item 105 fails during playback; the screen shows the error toast and leaves for the
        // library.
        DvrPlaybackActivity activity = openDvr(105);
        assertEquals(DvrLibraryActivity.class.getName(), left(activity).getComponent().getClassName());
        assertEquals(activity.getString(R.string.video_error_playback_error), ShadowToast.getTextOfLatestToast());

        // Cleared so that the offline case can show no toast comes at all.
        ShadowToast.reset();
        setNetwork(false);
        DvrPlaybackActivity offline = openDvr(105);
        waitUntil(() -> player(offline) != null && player(offline).getPlaybackState() == Player.STATE_IDLE);
        assertEquals(View.VISIBLE, visibility(offline, R.id.buffering));
        // peek leaves any started intent in place; none may exist, and the buffering indicator
        // stays up instead.
        assertNull(shadowOf(offline).peekNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }
}
