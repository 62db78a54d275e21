/*
 * Drives the VideoCastManager singleton by calling its callbacks directly, for each screen in
 * turn. A session connected before launch gets the screen's stream at position 0. A receiver that
 * already holds the same content id keeps its position. A session connecting during playback
 * pauses local playback and takes over its position. Then it checks the suspend and recovery
 * toasts, the disconnect after a failed load, the route button's visibility and the UI counter's
 * link to pause and resume.
 */
package com.raltatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.dvr.DvrPlaybackActivity;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.video.VideoPlaybackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Robolectric has no Play Store, so Play services answer SERVICE_INVALID unless this shadow answers. */
@Config(shadows = CastTest.ShadowGoogleApiAvailability.class)
public class CastTest extends PlaybackTestBase {
    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void bothScreensHandPlaybackOffToTheCastDevice() throws Exception {
        // One manager serves every step and both screens, so its session and media state carry
        // over, and the steps below rely on their order.
        VideoCastManager cast = VideoCastManager.getInstance();
        // Expected content ids, indexed by screen: 0 for video, 1 for DVR.
        String[] streams = {backend.getUrl("hls/videos/1/master.m3u8"), backend.getUrl("hls/dvr/101/master.m3u8")};
        for (int screen = 0; screen < 2; screen++) {
            // A session already connected gets this item at the local position.
            cast.onApplicationConnected("session");
            ActivityController<? extends Activity> connected = launch(screen);
            assertEquals(streams[screen], cast.getRemoteMediaInformation().getContentId());
            assertEquals(0, cast.getCurrentMediaPosition());
            // Pausing lowers the UI counter, as the check at the end of the loop shows, so each
            // launch is paused before the next one.
            connected.pause();

            // Unless the receiver already has the same content id.
            Video same = new Video();
            same.setUrl(streams[screen]);
            // Loads the same URL on the receiver at 777 ms, so the next launch finds matching
            // content and must leave that position alone rather than reset it.
            cast.startVideoCastControllerActivity(app, Utils.getVideoMediaInfo(same), 777, true);
            launch(screen).pause();
            assertEquals(777, cast.getCurrentMediaPosition());

            // A session connecting during playback pauses local playback and hands off.
            cast.disconnect();
            ActivityController<? extends Activity> playing = launch(screen);
            Activity activity = ready(playing.get());
            advance(2000);
            // Two seconds on the looper clock give a non-zero position, which the new session must
            // receive unchanged.
            long position = player(activity).getCurrentPosition();
            cast.onApplicationConnected("handoff");
            assertFalse(player(activity).getPlayWhenReady());
            assertEquals(streams[screen], cast.getRemoteMediaInformation().getContentId());
            assertEquals(position, cast.getCurrentMediaPosition());

            cast.onConnectionSuspended(1);
            assertEquals(activity.getString(R.string.connection_temp_lost), ShadowToast.getTextOfLatestToast());
            cast.onConnectivityRecovered();
            assertEquals(activity.getString(R.string.connection_recovered), ShadowToast.getTextOfLatestToast());
            // A failed media load must end the session.
            cast.onMediaLoadFailed(CastStatusCodes.FAILED);
            assertFalse(cast.isConnected());

            assertEquals(View.INVISIBLE, visibility(activity, R.id.media_route_button));
            // The route button stays INVISIBLE, not GONE, until a route is reported, and it hides
            // again when the route goes.
            cast.onRouteAvailabilityChanged(true);
            assertEquals(View.VISIBLE, visibility(activity, R.id.media_route_button));
            cast.onRouteAvailabilityChanged(false);
            assertEquals(View.INVISIBLE, visibility(activity, R.id.media_route_button));

            // The final pause after the resume leaves the counter as it was before this launch,
            // ready for the next iteration.
            int shown = cast.getUiCounter();
            playing.pause();
            assertEquals(shown - 1, cast.getUiCounter());
            playing.resume();
            assertEquals(shown, cast.getUiCounter());
            playing.pause();
        }
    }

    /**
     * Unlike open, this does not set controller, and it waits only for a player to exist, not for
     * READY.
     */
    private ActivityController<? extends Activity> launch(int screen) {
        Intent intent = screen == 0
                ? new Intent(app, VideoPlaybackActivity.class).putExtra(VideoPlaybackActivity.ARG_VIDEO_ID, 1)
                : new Intent(app, DvrPlaybackActivity.class).putExtra(DvrPlaybackActivity.ARG_DVR_ITEM_ID, 101);
        ActivityController<? extends Activity> controller = screen == 0
                ? Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup()
                : Robolectric.buildActivity(DvrPlaybackActivity.class, intent).setup();
        waitUntil(() -> player(controller.get()) != null);
        return controller;
    }
}
