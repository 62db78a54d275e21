/*
 * Opens one playback screen against the backend replacement the way a launcher would, then reports
 * on it. The property screen picks the video or DVR activity and the property id picks the item.
 * The stored api_url is pointed at the replacement before the activity is built. A loop then idles
 * the main looper until the player reaches READY, the screen starts another activity, or 15
 * seconds pass. Afterwards it prints either the class the screen left for or the visible text
 * fields and the player's state, and it draws the window into a PNG under target.
 */
package com.raltatia.ui.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.raltatia.ui.R;
import com.raltatia.ui.dvr.DvrPlaybackActivity;
import com.raltatia.ui.stubs.BackendReplacement;
import com.raltatia.ui.video.VideoPlaybackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part: starts the backend replacement, opens one screen with an id as Android would,
 * runs the main looper until the player is ready or the screen has left, prints what the screen
 * shows and saves a picture of it. Run it as the README says:
 * mvn -B -q test -Dtest=Start -Dscreen=video|dvr -Did=N
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Any value other than "dvr", including a missing property, opens the video screen; "DVR"
        // in capitals also opens video, since equals is case sensitive.
        boolean video = !"dvr".equals(System.getProperty("screen", "video"));
        // Integer.getInteger falls back to the default when id is absent or not a number: 1 for
        // the video screen, 101 for the DVR screen.
        int id = Integer.getInteger("id", video ? 1 : 101);
        BackendReplacement backend = BackendReplacement.start(0);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before the activity is built and reads
        // it; the file and key are the same ones PlaybackTestBase.setApiUrl writes.
        app.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE).edit()
                .putString("api_url", backend.getApiUrl()).commit();

        Class<? extends Activity> screen = video ? VideoPlaybackActivity.class : DvrPlaybackActivity.class;
        Intent intent = new Intent(app, screen)
                .putExtra(video ? VideoPlaybackActivity.ARG_VIDEO_ID : DvrPlaybackActivity.ARG_DVR_ITEM_ID, id);
        // setup drives the activity through create, start and resume, so loading has already begun
        // when the loop starts.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        PlayerView playerView = activity.findViewById(R.id.simple_exoplayer_view);

        Intent left = null;
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline && left == null) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns; a non-null value means the
            // screen sent the user elsewhere, which ends the loop.
            left = shadowOf(activity).getNextStartedActivity();
            SimpleExoPlayer player = playerView.getPlayer();
            // The player stays null until the screen has its item, so both the null check and the
            // state check are needed.
            if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                break;
            }
            // The wall-clock sleep gives background loading threads time between idles.
            Thread.sleep(10);
        }

        System.out.println("Screen: " + screen.getSimpleName() + " with id " + id);
        if (left != null) {
            System.out.println("It left for: " + left.getComponent().getClassName());
        } else {
            // Ids of both screens are listed; those missing from this screen's layout come back
            // null and are skipped, as are hidden ones.
            int[] texts = {R.id.selected_video_name, R.id.selected_video_description, R.id.selected_video_duration,
                    R.id.selected_dvr_item_channel, R.id.selected_dvr_item_date, R.id.selected_dvr_item_time_duration,
                    R.id.exo_displayed_duration};
            for (int text : texts) {
                TextView view = activity.findViewById(text);
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    System.out.println(activity.getResources().getResourceEntryName(text) + ": " + view.getText());
                }
            }
            SimpleExoPlayer player = playerView.getPlayer();
            // Indexed by the ExoPlayer state constants, which run from 1 for IDLE to 4 for ENDED,
            // so slot 0 is never used.
            String[] states = {"", "IDLE", "BUFFERING", "READY", "ENDED"};
            System.out.println("Player: " + (player == null ? "none" : states[player.getPlaybackState()]
                    + ", duration " + (player.getDuration() == C.TIME_UNSET ? "unknown" : player.getDuration() + " ms")
                    + ", playing " + player.getPlayWhenReady()));
        }

        View window = activity.getWindow().getDecorView();
        // 960 by 540 pixels equals the configured 960dp by 540dp at mdpi, where one dp is one
        // pixel; measure and layout must run before draw or the views have no size.
        window.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 960, 540);
        Bitmap picture = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // For example -Dscreen=dvr -Did=101 writes target/dvr-101.png, relative to the working
        // directory.
        File file = new File("target/" + (video ? "video" : "dvr") + "-" + id + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        backend.stop();
    }
}
