/*
 * Plays one DVR recording as an HLS stream in ExoPlayer. It also handles audio focus, Cast
 * hand-off and thumbnail trick play driven by a TV remote. The recording comes either serialized
 * in the launching intent or fetched by id from the backend. Either way, onDvrItemAvailable fills
 * the details panel and builds a fresh player, and any failure opens the DVR library in a new,
 * cleared task. onResume builds the player and registers a connectivity receiver, onPause releases
 * both, and onStop drops the noisy-audio receiver and audio focus. Trick play pauses the video,
 * shows five thumbnails around an index held by TrickPlayHelper, and on exit can seek the player
 * to that thumbnail's time.
 */
package com.raltatia.ui.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.channel.AdaptiveTrackSelection;
import com.raltatia.ui.helper.AudioFocusHelper;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.layout.AspectFrameLayout;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.seeking.TimestampedThumb;
import com.raltatia.ui.seeking.TrickPlayHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DvrPlaybackActivity extends BaseActivity implements AudioFocusHelper.AudioFocusAwarePlayer {
    /**
     * Intent extra with a serialized Dvr. When it is present, it takes precedence over
     * ARG_DVR_ITEM_ID and no backend request is made.
     */
    public static final String ARG_DVR_ITEM = "dvr_item";
    /**
     * Intent extra with the recording id. It is read only when ARG_DVR_ITEM is absent, and a
     * missing, zero or negative id opens the library instead of playing.
     */
    public static final String ARG_DVR_ITEM_ID = "dvr_item_id";

    private static final String TAG = DvrPlaybackActivity.class.getSimpleName();
    /**
     * Tag for the media source load logs; every message under it is built only when Log.isLoggable
     * reports DEBUG for this tag.
     */
    private static final String TAG_ADAPTIVE_MEDIA_SOURCE = "AdaptiveMediaSource";

    /**
     * Shared provider; a recording fetched by id is handed to it through setRequest before
     * playback starts.
     */
    private final DvrProvider mDvrProvider = DvrProvider.getInstance();
    /**
     * Recording being played. It is read again from the intent on every initialiseVideo, so each
     * resume starts from the intent's data.
     */
    private Dvr mSelectedDvrItem;
    private CoordinatorLayout mControllerCoordinator;
    private ProgressBar mBuffering;
    private PlayerView mPlayerView;
    /**
     * Null before the first build, after onPause and briefly during a rebuild. Code outside the
     * player's own callbacks checks for null before use.
     */
    private SimpleExoPlayer mSimpleExoPlayer;
    private BroadcastReceiver mConnectivityChangeReceiver;
    private VideoCastManager mCastManager;
    private VideoCastConsumerImpl mVideoCastConsumer;
    private TextView mVideoName;
    private TextView mVideoDescription;
    private TextView mExoDuration;
    private TextView mExoDisplayedDuration;
    private ViewStub mVideoDetails;
    private TextView mDvrItemChannel;
    private TextView mDvrItemDate;
    private TextView mDvrItemTimeDuration;
    private TextView mDvrItemDelimiter1;
    private TextView mDvrItemDelimiter2;
    private ProgressBar mDvrItemProgress;
    /**
     * Read once in onCreate and used only to pair the cast UI counter calls in onResume and
     * onPause; onDvrItemAvailable checks Play services again on its own.
     */
    private boolean mIsCastEnabled;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Cast description of the current recording, built in onDvrItemAvailable and passed to the
     * cast controller activity together with the local position.
     */
    private MediaInfo mMediaInfo;

    /**
     * Set after a broadcast reporting no connectivity, cleared when a connection returns and in
     * onPause. While true, a player error keeps the spinner up instead of leaving. A later
     * reconnect shows a snackbar whose dismissal rebuilds the player.
     */
    private boolean mIsNetworkDisconnected = false;
    /**
     * Lets registration run from both onCreate and onResume without registering twice. It also
     * keeps onStop from unregistering a receiver that is not registered, which would throw
     * IllegalArgumentException.
     */
    private boolean mAudioNoisyReceiverRegistered = false;

    private AudioFocusHelper mAudioFocusHelper;
    /**
     * Registered on the application context, so it outlives this activity's own receivers until
     * unregisterAudioNoisyReceiver drops it.
     */
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause the playback
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (isPlaying()) {
                    pause();
                }
            }
        }
    };
    private static final IntentFilter AUDIO_NOISY_INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Kept in step with the PlayerView controller. While it is true, canStartTrickPlay(true)
     * refuses, so D-pad left/right and media rewind/fast-forward keys are left to the visible
     * controller.
     */
    private boolean isControllerVisible = false;
    private ConstraintLayout trickPlayContainer;
    private ProgressBar trickPlayLoading;
    private ImageView trickPlayFrame1;
    private ImageView trickPlayFrame2;
    private ImageView trickPlayFrame3;
    private ImageView trickPlayFrame4;
    private ImageView trickPlayFrame5;
    private AspectFrameLayout trickPlayFrameController1;
    private AspectFrameLayout trickPlayFrameController2;
    private AspectFrameLayout trickPlayFrameController3;
    private AspectFrameLayout trickPlayFrameController4;
    private AspectFrameLayout trickPlayFrameController5;
    private DefaultTimeBar trickPlayProgress;
    private ImageButton trickPlayPlay;
    private ImageButton trickPlayRewind;
    private ImageButton trickPlayFastForward;
    private TextView trickPlayPosition;
    private TextView trickPlaySpeed;
    /**
     * Shown in a frame slot that has no thumbnail, which happens near either end of the list.
     */
    private ColorDrawable transparentImage = new ColorDrawable(Color.TRANSPARENT);
    /**
     * Shared with formatter and reused by Util.getStringForTime on every trick play render, so no
     * new builder is allocated per frame.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private TrickPlayHelper trickPlayHelper;
    private ImageButton trickPlayTriggerRewind;
    private ImageButton trickPlayTriggerFastForward;
    /**
     * Created on the thread that builds the activity, the main thread, so the runnable below runs
     * there and may touch views.
     */
    private Handler automaticSeekHandler = new Handler();
    /**
     * Each run moves the selected thumbnail one step in the direction of whichever speed is set,
     * then reposts itself. The delay is 500 ms at speed 1, 250 ms at 2 and 125 ms at 3 or more, so
     * x1 moves two thumbnails a second and x3 eight. It stops at the end it is moving towards.
     */
    private Runnable automaticSeekRunnable = new Runnable() {
        @Override
        public void run() {
            int fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();
            int rewindSpeed = trickPlayHelper.getRewindSpeed();
            long newPosition = trickPlayHelper.getCurrentPosition();

            boolean hasToStop = false;
            // A positive fast-forward speed steps forward; otherwise the step goes back.
            // fastForwardAutomatic and rewindAutomatic set one speed and reset the other through
            // stopAutomaticSeeking before it can run both ways.
            if (fastForwardSpeed > 0) {
                // Fast Forward
                newPosition++;
            } else {
                // Rewind
                newPosition--;
            }

            // Keep the position inside the thumbnail list
            if (newPosition < 0) {
                // A rewind from index 0 gives -1, which is clamped to 0. Because the rewind speed
                // is set, the chain stops instead of reposting at the same index.
                newPosition = 0;
                if (rewindSpeed > 0) {
                    hasToStop = true;
                }
            } else if (newPosition > trickPlayHelper.getThumbs().size() - 1) {
                // With 10 thumbnails the last index is 9. A step forward from 9 gives 10, which is
                // clamped back to 9, and fast forward stops there.
                newPosition = trickPlayHelper.getThumbs().size() - 1;
                if (fastForwardSpeed > 0) {
                    hasToStop = true;
                }
            }

            // Set new position
            trickPlayHelper.setCurrentPosition(newPosition);
            // Redraws the five frames, the time bar and the position text from the new index.
            renderTrickPlay();

            if (hasToStop) {
                // Removes any pending run and zeroes both speeds, so the chain ends here.
                stopAutomaticSeeking();
            } else {
                // This starting value is replaced in every branch below.
                int delay = 250;
                if (fastForwardSpeed > 0) {
                    if (fastForwardSpeed == 1) {
                        delay = 500;
                    } else if (fastForwardSpeed == 2) {
                        delay = 250;
                    } else {
                        delay = 125;
                    }
                } else {
                    if (rewindSpeed == 1) {
                        delay = 500;
                    } else if (rewindSpeed == 2) {
                        delay = 250;
                    } else {
                        delay = 125;
                    }
                }
                // Reposting this same instance keeps one chain. The automatic start methods remove
                // pending callbacks before posting, so presses never stack parallel chains.
                automaticSeekHandler.postDelayed(this, delay);
            }
        }
    };

    /**
     * Binds views and wires the controller, key and click listeners for trick play. It also keeps
     * the screen on and registers the noisy receiver. The player itself is not built here but in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dvr_playback);

        mControllerCoordinator = findViewById(R.id.exo_controller_coordinator);
        mBuffering = findViewById(R.id.buffering);
        mPlayerView = findViewById(R.id.simple_exoplayer_view);
        mPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                // Read by canStartTrickPlay; D-pad starts of trick play are refused while this is
                // true.
                isControllerVisible = (visibility == View.VISIBLE);
            }
        });
        // Routes the on-screen play and pause buttons through play() and pause(), so audio focus
        // is requested or dropped alongside. The default dispatcher then applies the request to
        // the player.
        mPlayerView.setControlDispatcher(new DefaultControlDispatcher() {
            @Override
            public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
                if (playWhenReady) {
                    play();
                } else {
                    pause();
                }
                return super.dispatchSetPlayWhenReady(player, playWhenReady);
            }
        });

        mVideoName = findViewById(R.id.selected_video_name);
        mVideoDescription = findViewById(R.id.selected_video_description);
        mExoDuration = findViewById(R.id.exo_duration);
        mExoDisplayedDuration = findViewById(R.id.exo_displayed_duration);
        mVideoDetails = findViewById(R.id.selected_video_details);
        // The detail views looked up below live in this layout, so the stub must be inflated
        // first; before inflate, those lookups would return null.
        mVideoDetails.setLayoutResource(R.layout.exo_control_dvr_details);
        mVideoDetails.inflate();
        mDvrItemChannel = findViewById(R.id.selected_dvr_item_channel);
        mDvrItemDate = findViewById(R.id.selected_dvr_item_date);
        mDvrItemTimeDuration = findViewById(R.id.selected_dvr_item_time_duration);
        mDvrItemDelimiter1 = findViewById(R.id.selected_dvr_item_delimiter1);
        mDvrItemDelimiter2 = findViewById(R.id.selected_dvr_item_delimiter2);
        mDvrItemProgress = findViewById(R.id.selected_dvr_item_progress);
        mIsCastEnabled = Utils.checkGooglePlayServices(this);
        mMediaRouteButton = findViewById(R.id.media_route_button);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mAudioFocusHelper = new AudioFocusHelper(this, this);
        // First registration; the one in onResume only runs again after onStop has cleared the
        // flag.
        registerAudioNoisyReceiver();

        trickPlayTriggerRewind = findViewById(R.id.exo_trigger_rewind);
        trickPlayTriggerFastForward = findViewById(R.id.exo_trigger_fast_forward);

        // These buttons pass false, so they start trick play even while the controller is visible,
        // unlike the D-pad path in onKeyDown.
        trickPlayTriggerRewind.setOnClickListener(v -> { trickPlayRewind(false); });
        trickPlayTriggerFastForward.setOnClickListener(v -> { trickPlayFastForward(false); } );

        trickPlayProgress = findViewById(R.id.trick_play_progress);
        // Kept out of D-pad focus so focus moves between the thumbnails and the three buttons;
        // touch scrubbing still works.
        trickPlayProgress.setFocusable(false);
        trickPlayProgress.setFocusableInTouchMode(false);
        trickPlayProgress.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                // A touch drag cancels automatic seeking first, so the runnable does not move the
                // selection against the finger.
                if (trickPlayHelper.isAutomatic()) {
                    stopAutomaticSeeking();
                }
            }

            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                // The time bar works in milliseconds, because initTrickPlay gives it the window
                // duration, so the scrub time is mapped to a thumbnail index. A negative index
                // leaves the selection unchanged.
                int newPosition = trickPlayHelper.getThumbPositionForTime(position);
                if (newPosition >= 0) {
                    trickPlayHelper.setCurrentPosition(newPosition);
                    renderTrickPlay();
                }
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                int newPosition = trickPlayHelper.getThumbPositionForTime(position);
                if (newPosition >= 0) {
                    trickPlayHelper.setCurrentPosition(newPosition);
                    renderTrickPlay();
                }
            }
        });
        trickPlayContainer = findViewById(R.id.trick_play_container);
        trickPlayLoading = findViewById(R.id.trick_play_loading);
        trickPlayPlay = findViewById(R.id.trick_play_play);
        trickPlayRewind = findViewById(R.id.trick_play_rewind);
        trickPlayFastForward = findViewById(R.id.trick_play_fast_forward);
        trickPlaySpeed = findViewById(R.id.trick_play_speed);
        trickPlayPosition = findViewById(R.id.trick_play_position);
        // Leaves trick play with playVideo true, so the player seeks to the selected thumbnail's
        // time before resuming.
        trickPlayPlay.setOnClickListener(v -> {
            stopTrickPlay(true);
        });
        trickPlayRewind.setOnClickListener(v -> {
            // Each press raises the rewind speed one step up to x3. A fourth press, or a press
            // while fast-forwarding, stops automatic seeking; fastForwardAutomatic works the same
            // way.
            rewindAutomatic();
        });
        trickPlayFastForward.setOnClickListener(v -> {
            fastForwardAutomatic();
        });
        // Shared by the three buttons. D-pad up moves focus to the centre thumbnail only in
        // advanced mode, where the thumbnails are visible. Every other key returns false so the
        // button's default handling applies.
        View.OnKeyListener trickPlayActionKeyListener = (v, keyCode, event) -> {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if (trickPlayHelper != null && trickPlayHelper.isAdvanced()) {
                                // Focus on trick mode controller
                                trickPlayFrameController3.requestFocus();
                                return true;
                            }
                            break;
                    }
                    break;
            }

            return false;
        };
        trickPlayPlay.setOnKeyListener(trickPlayActionKeyListener);
        trickPlayRewind.setOnKeyListener(trickPlayActionKeyListener);
        trickPlayFastForward.setOnKeyListener(trickPlayActionKeyListener);


        trickPlayFrameController1 = findViewById(R.id.trick_play_controller_1);
        trickPlayFrameController2 = findViewById(R.id.trick_play_controller_2);
        trickPlayFrameController3 = findViewById(R.id.trick_play_controller_3);
        trickPlayFrameController4 = findViewById(R.id.trick_play_controller_4);
        trickPlayFrameController5 = findViewById(R.id.trick_play_controller_5);
        trickPlayFrame1 = findViewById(R.id.trick_play_frame_1);
        trickPlayFrame2 = findViewById(R.id.trick_play_frame_2);
        trickPlayFrame3 = findViewById(R.id.trick_play_frame_3);
        trickPlayFrame4 = findViewById(R.id.trick_play_frame_4);
        trickPlayFrame5 = findViewById(R.id.trick_play_frame_5);
        // The first press on the centre thumbnail only stops automatic seeking. A press while no
        // automatic seek runs leaves trick play and seeks to the selected time.
        trickPlayFrameController3.setOnClickListener(v -> {
            if (trickPlayHelper.isAutomatic()) {
                stopAutomaticSeeking();
            } else {
                stopTrickPlay(true);
            }
        });

        // Only ACTION_DOWN events are consumed; key-ups and unlisted keys return false.
        trickPlayFrameController3.setOnKeyListener((v, keyCode, event) -> {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            // Focus on trick mode controls
                            trickPlayPlay.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            if (trickPlayHelper.isAutomatic()) {
                                stopAutomaticSeeking();
                            } else {
                                stopTrickPlay(true);
                            }
                            return true;
                        // Manual steps stop automatic seeking first, so a pending run cannot move
                        // the selection again right after the user's step.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // Rewind
                            if (trickPlayHelper.isAutomatic()) {
                                stopAutomaticSeeking();
                            }
                            trickPlayHelper.rewind();
                            renderTrickPlay();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Fast Forward
                            if (trickPlayHelper.isAutomatic()) {
                                stopAutomaticSeeking();
                            }
                            trickPlayHelper.fastForward();
                            renderTrickPlay();
                            return true;
                        default:
                            return false;
                    }
                default:
                    return false;
            }
        });

    }

    /**
     * Builds the player and listens for connectivity and cast UI changes while the activity is in
     * front; onPause undoes each of these.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onStop unregistered the noisy receiver, so a return from the background registers it again.
        registerAudioNoisyReceiver();

        // onPause released the previous player, so each resume builds a new one from the intent.
        initialiseVideo();

        // Network change
        mConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new receiver is created for each resume and unregistered in onPause, so there
                // is never more than one.
                if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                    // Got connectivity change, see if we are "online" or "offline"
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        // Current network state: Connected
                        Log.d(TAG, "Got network isConnected()");
                        // The reconnect snackbar appears only after a disconnect was seen. When it
                        // is dismissed, initialiseVideo builds a fresh player, since a player
                        // error during the outage left the old one unplayable.
                        if (mControllerCoordinator != null && mIsNetworkDisconnected) {
                            Snackbar snackbar = Snackbar.make(
                                    mControllerCoordinator,
                                    R.string.network_connected,
                                    Snackbar.LENGTH_SHORT
                            ).addCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                    initialiseVideo();
                                }
                            });
                            snackbar.show();
                        }
                        mIsNetworkDisconnected = false;
                    } else if (networkInfo != null && networkInfo.getState() != NetworkInfo.State.DISCONNECTED) {
                        // Network is neither connected nor disconnected
                        Log.d(TAG, "Ignoring network info state: " + networkInfo.getState().toString());
                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)) {
                        // EXTRA_NO_CONNECTIVITY defaults to true when absent, so a broadcast with
                        // no active network and no extra counts as offline. Suspended or unknown
                        // states were already filtered out by the branch above.
                        Log.d(TAG, "Got network disconnect and there is no other connection available");
                        // The flag limits the indefinite snackbar to one per outage, however many
                        // disconnect broadcasts arrive.
                        if (mControllerCoordinator != null && !mIsNetworkDisconnected) {
                            Snackbar.make(
                                    mControllerCoordinator,
                                    R.string.network_disconnected,
                                    Snackbar.LENGTH_INDEFINITE
                            ).show();
                        }
                        mIsNetworkDisconnected = true;
                    } else {
                        Log.d(TAG, "Got network disconnect, but we still have connectivity");
                    }
                } else {
                    Log.e(TAG, "Unknown intent action: " + intent.getAction());
                }
            }
        };

        // The player is already being built before this registration, so a connectivity change
        // during the build is only seen afterwards.
        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Paired with decrementUiCounter in onPause. An IllegalStateException from the cast
        // library is ignored and only skips the count.
        if (mIsCastEnabled) {
            try {
                VideoCastManager.getInstance().incrementUiCounter();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Releases everything onResume set up; the player and receiver fields are nulled so the next
     * resume can rebuild them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // A recording still on its way would build a player in the background; onResume asks again.
        Api.getInstance(this).cancelAll("Api:getDvr");

        // Releasing here frees the decoder and stream while the activity is not in front; onResume
        // builds a new player.
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }

        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
            // The next resume starts by assuming a connection, so a stale outage from before the
            // pause cannot keep a player error on the spinner.
            mIsNetworkDisconnected = false;
        }

        if (mIsCastEnabled) {
            try {
                VideoCastManager.getInstance().decrementUiCounter();
            } catch (IllegalStateException ignored) {
            }
        }

        // Removes this activity's cast consumer so cast callbacks do not reach it while the player
        // is released and null.
        if (mCastManager != null)
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The noisy receiver was registered in onCreate and onResume on the application context and
        // is dropped here together with audio focus.
        unregisterAudioNoisyReceiver();
        mAudioFocusHelper.abandonAudioFocus();
    }

    /**
     * Back first leaves trick play without seeking, so playback resumes where it paused; only a
     * Back press outside trick play leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (isTrickPlayStarted()) {
            stopTrickPlay(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs only for keys the focused view did not consume. Outside trick play: D-pad left/right
     * start trick play while the controller is hidden, and centre or enter toggles play. The media
     * rewind and fast-forward keys start automatic seeking, play and pause keys go to the
     * PlayerView, and stop pauses at position 0. Unconsumed keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, event.toString());

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // While trick play runs, left and right are left to the focused trick play views
                // and to super.
                if (isTrickPlayStarted()) {
                    // Handle event to trickplay
                } else {
                    // Start trickplay
                    if (startTrickPlay(true)) {
                        // Trickplay started
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isTrickPlayStarted()) {
                    // Handle event to trickplay
                } else {
                    // Start trickplay
                    if (startTrickPlay(true)) {
                        // Trickplay started
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (isTrickPlayStarted()) {
                    // Handle event to trickplay
                } else {
                    // Toggle pause mode
                    if (isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                    mPlayerView.showController();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Returns false while the controller is visible or the player is not ready, and
                // the key then falls through to super.
                if (trickPlayRewind(true)) {
                    // Trickplay started
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (trickPlayFastForward(true)) {
                    // Trickplay started
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // During trick play these keys fall through to super without reaching the player,
                // so the video stays paused until trick play ends.
                if (!isTrickPlayStarted()) {
                    mPlayerView.showController();
                    return mPlayerView.dispatchMediaKeyEvent(event);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Play during trick play exits and seeks to the selected thumbnail; the key then
                // also falls through to super.
                if (isTrickPlayStarted()) {
                    stopTrickPlay(true);
                } else {
                    mPlayerView.showController();
                    return mPlayerView.dispatchMediaKeyEvent(event);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (isTrickPlayStarted()) {
                    stopTrickPlay(false);
                } else {
                    // Stop pauses and rewinds to the start but keeps the activity and player
                    // alive.
                    if (mSimpleExoPlayer != null) {
                        mSimpleExoPlayer.setPlayWhenReady(false);
                        mSimpleExoPlayer.seekTo(0);
                    }
                    mPlayerView.showController();
                    return true;
                }
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The recording comes from the intent. Without a serialized one, it is fetched by id, and the
     * response arrives later through Volley's main-thread listeners. Both paths end in
     * onDvrItemAvailable or a redirect to the library.
     */
    private void initialiseVideo() {
        mSelectedDvrItem = (Dvr) getIntent().getSerializableExtra(ARG_DVR_ITEM);
        if (mSelectedDvrItem == null) {
            // A missing extra yields 0, which fails the check below and redirects.
            int dvrId = getIntent().getIntExtra(ARG_DVR_ITEM_ID, 0);
            if (dvrId > 0) {
                // Get DVR data from backend
                Api.getInstance(this)
                   .getDvr(
                      dvrId,
                      new Response.Listener<JSONObject>() {
                          @Override
                          public void onResponse(JSONObject response) {
                              try {
                                  // The body carries its own status field; only 200 counts as
                                  // success, even when the HTTP call itself succeeded.
                                  if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
                                      mSelectedDvrItem = ApiHelper.getDvrFromJson(response.getJSONObject("dvr"), true);
                                      mDvrProvider.setRequest(mSelectedDvrItem);
                                      onDvrItemAvailable();
                                  } else {
                                      // If title or reason is missing, getString throws a
                                      // JSONException, which the catch below handles with the same
                                      // redirect.
                                      Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                                      redirectDvrLibrary();
                                  }
                              } catch (JSONException e) {
                                  Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                                  redirectDvrLibrary();
                              }
                          }
                      },
                      new Response.ErrorListener() {
                          @Override
                          public void onErrorResponse(VolleyError error) {
                              Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                              redirectDvrLibrary();
                          }
                      }
                   );
            } else {
                redirectDvrLibrary();
            }
        } else {
            onDvrItemAvailable();
        }
    }

    /**
     * Validates the recording, fills the detail views, then builds and prepares a new player, sets
     * up Cast, and finally decides whether to play locally. It is called from initialiseVideo,
     * directly or after the backend response.
     */
    private void onDvrItemAvailable() {
        // A backend response can arrive after the activity began closing; building a player then
        // would only be wasted work.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Without a non-empty video URL there is nothing to play, so the user goes back to the
        // library.
        if (mSelectedDvrItem == null || mSelectedDvrItem.getVideo() == null || mSelectedDvrItem.getVideo().getUrl() == null || mSelectedDvrItem.getVideo().getUrl().isEmpty()) {
            redirectDvrLibrary();
            return;
        }

        // A rebuild after reconnecting reaches here with a live player; it is released first so
        // only one player exists at a time.
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }

        History.getInstance(this).setHistoryDvrLibraryPlayer(mSelectedDvrItem.getEvent().getId());

        mVideoName.setText(mSelectedDvrItem.getEvent().getName());
        String videoDescription = mSelectedDvrItem.getEvent().getDescription();
        if (videoDescription == null || videoDescription.isEmpty())
            videoDescription = getString(R.string.no_dvr_item_description);
        mVideoDescription.setText(videoDescription);
        mDvrItemChannel.setText(mSelectedDvrItem.getChannel().getName());

        // Show date and time
        Date start = new Date(mSelectedDvrItem.getEvent().getStart() * 1000L);
        // Event start and duration are seconds since the epoch, multiplied by 1000 for Date. A
        // start s with duration 3600 ends at s + 3600, one hour later.
        Date end = new Date((mSelectedDvrItem.getEvent().getStart() + mSelectedDvrItem.getEvent().getDuration()) * 1000L);

        // Show Date
        mDvrItemDate.setText(new SimpleDateFormat("E L/d").format(start));
        // The date and first delimiter are shown by default; only the RECORDING case hides them
        // again. The date pattern uses the device's default locale.
        mDvrItemDate.setVisibility(View.VISIBLE);
        mDvrItemDelimiter1.setVisibility(View.VISIBLE);

        // RECORDING shows the time range and a progress bar, PENDING and FAILED show the time
        // range only, and READY shows the video duration. Any other status leaves the time text as
        // it was.
        switch (mSelectedDvrItem.getStatus()) {
            case RECORDING:
                mDvrItemDelimiter1.setVisibility(View.GONE);
                mDvrItemDate.setVisibility(View.GONE);

                // Show Time and Duration
                mDvrItemTimeDuration.setText(new SimpleDateFormat("hh:mm a").format(start) + " - " + new SimpleDateFormat("hh:mm a").format(end));
                mDvrItemDelimiter2.setVisibility(View.VISIBLE);

                // Update progress
                Date now = new Date();
                // Elapsed share of the slot, scaled by 100 before dividing so integer division
                // keeps whole percents. With start 20:00, end 21:00 and now 20:15: 15 min × 100 /
                // 60 min = 25.
                int percentageDone = (int) Math.floor((now.getTime() - start.getTime()) * 100L / (end.getTime() - start.getTime()));
                mDvrItemProgress.setProgress(percentageDone);
                mDvrItemProgress.setVisibility(View.VISIBLE);
                break;
            case PENDING:
                // Show Time and Duration
                mDvrItemTimeDuration.setText(new SimpleDateFormat("hh:mm a").format(start) + " - " + new SimpleDateFormat("hh:mm a").format(end));
                mDvrItemDelimiter2.setVisibility(View.GONE);
                mDvrItemProgress.setVisibility(View.GONE);
                break;
            case FAILED:
                // Show Time and Duration
                mDvrItemTimeDuration.setText(new SimpleDateFormat("hh:mm a").format(start) + " - " + new SimpleDateFormat("hh:mm a").format(end));
                mDvrItemDelimiter2.setVisibility(View.GONE);
                mDvrItemProgress.setVisibility(View.GONE);
                break;
            case READY:
                // Show Duration
                mDvrItemTimeDuration.setText(mSelectedDvrItem.getVideo().getDurationFormatted());
                mDvrItemDelimiter2.setVisibility(View.GONE);
                mDvrItemProgress.setVisibility(View.GONE);
                break;
        }

        // Built after the details and passed later to the cast controller, both when a session
        // connects and when one already exists.
        mMediaInfo = Utils.getDvrItemMediaInfo(mSelectedDvrItem);

        // Bandwidth meter that logs its samples
        Handler eventListenerHandler = new Handler();
        // The handler is created on the main thread and is shared by the bandwidth meter and the
        // media source listener. Their callbacks therefore run there; samples are logged only when
        // DEBUG is loggable for that tag.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this)
                .setEventListener(eventListenerHandler, new BandwidthMeter.EventListener() {
                    @Override
                    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                        if (Log.isLoggable("HLS-Adaptive-Streaming", Log.DEBUG)) {
                            Log.d("HLS-Adaptive-Streaming", "onBandwidthSample: elapsedMs = " + elapsedMs + ", bytes = " + bytes + ", bitrate: " + bitrate);
                        }
                    }
                })
                .build();
        // Video tracks are chosen by the app's own AdaptiveTrackSelection factory, wrapped in the
        // default selector.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();

        // Initialise Player
        mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), trackSelector, loadControl, null, bandwidthMeter);
        // The view is attached before prepare, so the controller and surface follow the new player
        // from its first state.
        mPlayerView.setPlayer(mSimpleExoPlayer);

        mSimpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.i(TAG, "onTimelineChanged");

                // Copies the controller's duration text into the separately shown duration view
                // whenever the timeline or state changes.
                mExoDisplayedDuration.setText(mExoDuration.getText());
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.i(TAG, "onTracksChanged");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.i(TAG, "loading [" + isLoading + "]");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.i(TAG, "state: " + getStateString(playbackState));

                mExoDisplayedDuration.setText(mExoDuration.getText());

                // The spinner shows only while buffering. A player error during an outage turns it
                // on again, so it also covers that case.
                if (playbackState == Player.STATE_BUFFERING) {
                    mBuffering.setVisibility(View.VISIBLE);
                } else {
                    mBuffering.setVisibility(View.GONE);
                }

                if (playbackState == Player.STATE_READY) {
                    mBuffering.setVisibility(View.GONE);

                    // When ready with play requested, audio focus is asked for, and play is turned
                    // off if it is refused. When ready but paused, focus is dropped unless the
                    // helper reports that playback should resume on focus.
                    if (mSimpleExoPlayer != null) {
                        // When ready pause or play depending on audio focus
                        if (mSimpleExoPlayer.getPlayWhenReady()) {
                            if (!mAudioFocusHelper.requestAudioFocus()) {
                                mSimpleExoPlayer.setPlayWhenReady(false);
                            }
                        } else {
                            if (!mAudioFocusHelper.shouldPlayOnAudioFocus()) {
                                mAudioFocusHelper.abandonAudioFocus();
                            }
                        }
                    }
                }

                // At the end the player is paused and rewound to 0, so the next play starts the
                // recording again instead of staying ended.
                if (playbackState == Player.STATE_ENDED) {
                    mSimpleExoPlayer.setPlayWhenReady(false);
                    mSimpleExoPlayer.seekTo(0);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.i(TAG, "onRepeatModeChanged");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Log.i(TAG, "onShuffleModeEnabledChanged");
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Each type is logged with its own exception. The chosen getter matches the type,
                // so it returns the cause for that case.
                switch (error.type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        IOException sourceException = error.getSourceException();
                        Log.e(TAG, "SOURCE ERROR: " + (sourceException.getMessage() != null ? sourceException.getMessage() : sourceException.toString()), sourceException);
                        break;
                    case ExoPlaybackException.TYPE_RENDERER:
                        Exception rendererException = error.getRendererException();
                        Log.e(TAG, "RENDERER ERROR: " + (rendererException.getMessage() != null ? rendererException.getMessage() : rendererException.toString()), rendererException);
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        RuntimeException unexpectedException = error.getUnexpectedException();
                        Log.e(TAG, "UNEXPECTED ERROR: " + (unexpectedException.getMessage() != null ? unexpectedException.getMessage() : unexpectedException.toString()), unexpectedException);
                        break;
                }

                // Offline, the spinner stays and the player is not retried here; the reconnect
                // snackbar's dismissal rebuilds it. Online, the error is final: a toast, then the
                // library.
                if (mIsNetworkDisconnected) {
                    mBuffering.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(DvrPlaybackActivity.this, getString(R.string.video_error_playback_error), Toast.LENGTH_LONG).show();
                    redirectDvrLibrary();
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.i(TAG, "onPositionDiscontinuity: " + reason);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.i(TAG, "onPlaybackParametersChanged");
            }

            @Override
            public void onSeekProcessed() {
                Log.i(TAG, "onSeekProcessed");
            }
        });

        // Prepare the mSimpleExoPlayer with media source
        String userAgent = Util.getUserAgent(DvrPlaybackActivity.this, getString(R.string.app_name));
        // The same bandwidth meter is passed to both factories, so every HLS load feeds the
        // estimate that adaptive track selection reads.
        DataSource.Factory manifestDataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter,
                new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
        // The URL was checked as non-empty above. All callbacks of this listener only log and do
        // not change playback.
        MediaSource mediaSource = new HlsMediaSource.Factory(manifestDataSourceFactory).createMediaSource(Uri.parse(mSelectedDvrItem.getVideo().getUrl()), eventListenerHandler, new MediaSourceEventListener() {
            @Override
            public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onMediaPeriodCreated");
                }
            }

            @Override
            public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onMediaPeriodReleased");
                }
            }

            @Override
            public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    // Media times may be C.TIME_UNSET, for example for playlist loads, so the
                    // interval is logged only when a start time is known.
                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> " + loadEventInfo.dataSpec.uri);
                    } else {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted ==> " + loadEventInfo.dataSpec.uri);
                    }
                }
            }

            @Override
            public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + ": loaded " + android.text.format.Formatter.formatShortFileSize(DvrPlaybackActivity.this, loadEventInfo.bytesLoaded) + " in " + getTimeString(loadEventInfo.loadDurationMs) + " seconds ==> " + loadEventInfo.dataSpec.uri);
                    } else {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted: loaded " + android.text.format.Formatter.formatShortFileSize(DvrPlaybackActivity.this, loadEventInfo.bytesLoaded) + " in " + getTimeString(loadEventInfo.loadDurationMs) + " seconds ==> " + loadEventInfo.dataSpec.uri);
                    }
                }
            }

            @Override
            public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> " + loadEventInfo.dataSpec.uri);
                    } else {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled ==> " + loadEventInfo.dataSpec.uri);
                    }
                }
            }

            @Override
            public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> " + loadEventInfo.dataSpec.uri);
                    } else {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError ==> " + loadEventInfo.dataSpec.uri);
                    }
                }
            }

            @Override
            public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onReadingStarted");
                }
            }

            @Override
            public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onUpstreamDiscarded");
                }
            }

            @Override
            public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onDownstreamFormatChanged");
                }
            }
        });
        // Prepare starts loading. Whether it then plays is decided at the end of this method,
        // after the cast check.
        mSimpleExoPlayer.prepare(mediaSource);

        // Stays true unless a connected cast device already plays this same recording, in which
        // case local playback is not started.
        boolean playVideoLocallyIfNecessary = true;
        // Without Play services, or with an uninitialised cast manager that throws
        // IllegalStateException, cast is skipped and playback stays local.
        if (Utils.checkGooglePlayServices(DvrPlaybackActivity.this)) {
            try {
                mCastManager = VideoCastManager.getInstance();
            } catch (IllegalStateException e) {
                mCastManager = null;
            }
        } else {
            mCastManager = null;
        }

        // The consumer added by the previous build is removed before the new one is added, so each
        // build leaves exactly one of this activity's consumers registered.
        if (mCastManager != null) {
            mCastManager.addMediaRouterButton(mMediaRouteButton);
            // A rebuild within the same resume replaces the consumer that the last one added.
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);

            // Handles cast session events for this activity: connecting hands playback to the cast
            // controller, and a failed media load drops the session.
            mVideoCastConsumer = new VideoCastConsumerImpl() {
                @Override
                public void onCastAvailabilityChanged(boolean castPresent) {
                    Log.i(TAG, "onCastAvailabilityChanged => " + castPresent);
                    mMediaRouteButton.setVisibility(castPresent ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                    Log.i(TAG, "onApplicationConnected: " + sessionId);
                    // Make sure we pause local playback
                    mSimpleExoPlayer.setPlayWhenReady(false);
                    // The local position in milliseconds is cast to int, which holds about 24.8
                    // days, and the remote playback starts from there.
                    mCastManager.startVideoCastControllerActivity(DvrPlaybackActivity.this, mMediaInfo, (int) mSimpleExoPlayer.getCurrentPosition(), true);
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    Toast.makeText(DvrPlaybackActivity.this, getString(R.string.connection_temp_lost), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onConnectivityRecovered() {
                    Toast.makeText(DvrPlaybackActivity.this, getString(R.string.connection_recovered), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMediaLoadResult(int statusCode) {
                    super.onMediaLoadResult(statusCode);
                    // Any status but SUCCESS means the load failed, and the session is dropped.
                    if (statusCode != CastStatusCodes.SUCCESS) {
                        // Any status other than SUCCESS means the remote load failed, so the
                        // session is disconnected.
                        Log.e(TAG, "onMediaLoadResult: " + statusCode);
                        if (mCastManager != null)
                            mCastManager.disconnect();
                    }
                }
            };

            // The route button shows only when a cast route exists and is then kept in step by
            // onCastAvailabilityChanged.
            mCastManager.addVideoCastConsumer(mVideoCastConsumer);

            // Only show the cast route button if we have remote devices available
            mMediaRouteButton.setVisibility(mCastManager.isAnyRouteAvailable() ? View.VISIBLE : View.INVISIBLE);

            // With a session already open, the cast controller opens unless the remote is already
            // playing this recording. That is judged by an exact match of the content id with the
            // local media info.
            if (mCastManager.isConnected()) {
                try {
                    // Each branch that starts the cast controller passes the local position, which
                    // is still at its start right after prepare.
                    if (mCastManager.isRemoteMediaLoaded()) {
                        // Something is already playing, so check what it is
                        MediaInfo remoteMediaInfo = mCastManager.getRemoteMediaInformation();
                        if (remoteMediaInfo == null) {
                            Log.i(TAG, "starting cast - connected, but getRemoteMediaInformation() returned null");
                            mCastManager.startVideoCastControllerActivity(this, mMediaInfo, (int) mSimpleExoPlayer.getCurrentPosition(), true);
                        } else if (remoteMediaInfo.getContentId().compareTo(mMediaInfo.getContentId()) != 0) {
                            // A different content id on the remote is replaced by this recording.
                            Log.i(TAG, "starting cast - connected, but remote media is different than current media");
                            mCastManager.startVideoCastControllerActivity(this, mMediaInfo, (int) mSimpleExoPlayer.getCurrentPosition(), true);
                        } else {
                            // Current media is already loaded on remote player
                            playVideoLocallyIfNecessary = false;
                            Log.i(TAG, "not starting cast - current media is already loaded on the remote player");
                        }
                    } else {
                        // Nothing is currently playing, so load current media and start video cast activity
                        Log.i(TAG, "starting cast - connected, but no remote media is loaded");
                        mCastManager.startVideoCastControllerActivity(this, mMediaInfo, (int) mSimpleExoPlayer.getCurrentPosition(), true);
                    }
                } catch (TransientNetworkDisconnectionException e) {
                    // After either exception the flag is still true, so playback falls back to
                    // local.
                    Log.e(TAG, "TransientNetworkDisconnectionException thrown when trying to get remote media information", e);
                } catch (NoConnectionException e) {
                    Log.e(TAG, "NoConnectionException thrown when trying to get remote media information", e);
                }
            }
        }

        // Local playback starts by setting playWhenReady directly; focus is then requested when
        // the player reports STATE_READY.
        if (playVideoLocallyIfNecessary) {
            // Make sure we begin playing
            mSimpleExoPlayer.setPlayWhenReady(true);
        }
    }

    private void redirectDvrLibrary() {
        Intent intent = new Intent(DvrPlaybackActivity.this, DvrLibraryActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, this one included,
        // and starts the library as the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Formats milliseconds for the load logs, returning "?" for C.TIME_UNSET. For example,
     * 3,723,456 ms gives hours 1, then minutes 2 from 123,456, then seconds 3 and millis 456, so
     * "01:02:03.456". 83,456 ms has no hours and gives "01:23.456".
     */
    private static String getTimeString(long timeMs) {
        if (timeMs == C.TIME_UNSET) {
            return "?";
        }
        long hours = TimeUnit.MILLISECONDS.toHours(timeMs);
        long remaining = timeMs - TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
        remaining -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(remaining);
        long millis = remaining - TimeUnit.SECONDS.toMillis(seconds);
        // Hours appear only when non-zero, so short spans print as minutes, seconds and
        // milliseconds.
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
        }
        return String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, millis);
    }

    /**
     * Maps a player state constant to a label for logging; unknown values give "UNKNOWN".
     */
    private String getStateString(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_READY:
                return "READY";
            case Player.STATE_ENDED:
                return "ENDED";
            case Player.STATE_IDLE:
                return "IDLE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Registers on the application context; the flag makes repeated calls harmless.
     */
    private void registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            getApplicationContext().registerReceiver(mAudioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            getApplicationContext().unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    /**
     * Reports the requested play state, so it is also true while buffering with play requested,
     * and false with no player.
     */
    @Override
    public boolean isPlaying() {
        return (mSimpleExoPlayer != null && mSimpleExoPlayer.getPlayWhenReady());
    }

    /**
     * Starts playback only if audio focus is granted; a refusal leaves the player as it was.
     */
    @Override
    public void play() {
        if (mSimpleExoPlayer != null) {
            if (mAudioFocusHelper.requestAudioFocus()) {
                mSimpleExoPlayer.setPlayWhenReady(true);
            }
        }
    }

    @Override
    public void pause() {
        // Focus is kept when the helper reports that playback should resume on focus, so a pause
        // caused by focus loss can be undone when focus comes back.
        if (!mAudioFocusHelper.shouldPlayOnAudioFocus()) {
            mAudioFocusHelper.abandonAudioFocus();
        }

        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Unlike pause, this always drops audio focus, then pauses and rewinds to the start.
     */
    @Override
    public void stop() {
        mAudioFocusHelper.abandonAudioFocus();
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.seekTo(0);
        }
    }

    /**
     * Applies the volume to the player; it is ignored when no player exists.
     */
    @Override
    public void setVolume(float volume) {
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setVolume(volume);
        }
    }

    /**
     * Steps the fast-forward speed up on each call: 0 to 1, 1 to 2, 2 to 3. A call at 3, or while
     * rewinding, stops automatic seeking instead. So three presses give x3 and a fourth stops.
     * Each start removes the pending run before posting, so the new speed applies at once.
     */
    private void fastForwardAutomatic() {
        if (trickPlayHelper == null || !trickPlayHelper.isInitialised() || mSimpleExoPlayer == null) {
            // Player is not setup yet
            return;
        }

        boolean hasToStop = false;
        int rewindSpeed = trickPlayHelper.getRewindSpeed();
        // Pressing fast forward while rewinding cancels both directions rather than switching
        // directly.
        if (rewindSpeed > 0) {
            hasToStop = true;
        } else {
            int fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();
            if (fastForwardSpeed <= 0) {
                trickPlayHelper.setFastForwardSpeed(1);
                trickPlaySpeed.setText("x1");
            } else if (fastForwardSpeed == 1) {
                trickPlayHelper.setFastForwardSpeed(2);
                trickPlaySpeed.setText("x2");
            } else if (fastForwardSpeed == 2) {
                trickPlayHelper.setFastForwardSpeed(3);
                trickPlaySpeed.setText("x3");
            } else {
                hasToStop = true;
            }
        }

        if (!hasToStop) {
            trickPlaySpeed.setVisibility(View.VISIBLE);
            automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
            automaticSeekHandler.post(automaticSeekRunnable);
        } else {
            stopAutomaticSeeking();
        }
    }

    /**
     * Mirrors fastForwardAutomatic for rewind: speed 0 to 1 to 2 to 3, then stop. Pressing it
     * while fast-forwarding stops instead of switching.
     */
    private void rewindAutomatic() {
        if (trickPlayHelper == null || !trickPlayHelper.isInitialised() || mSimpleExoPlayer == null) {
            // Player is not setup yet
            return;
        }

        boolean hasToStop = false;
        int fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();
        if (fastForwardSpeed > 0) {
            hasToStop = true;
        } else {
            int rewindSpeed = trickPlayHelper.getRewindSpeed();
            if (rewindSpeed <= 0) {
                trickPlayHelper.setRewindSpeed(1);
                trickPlaySpeed.setText("x1");
            } else if (rewindSpeed == 1) {
                trickPlayHelper.setRewindSpeed(2);
                trickPlaySpeed.setText("x2");
            } else if (rewindSpeed == 2) {
                trickPlayHelper.setRewindSpeed(3);
                trickPlaySpeed.setText("x3");
            } else {
                hasToStop = true;
            }
        }

        if (!hasToStop) {
            trickPlaySpeed.setVisibility(View.VISIBLE);
            automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
            automaticSeekHandler.post(automaticSeekRunnable);
        } else {
            stopAutomaticSeeking();
        }
    }

    /**
     * Cancels the pending run and resets both speeds; the thumbnail selection stays where it is.
     */
    private void stopAutomaticSeeking() {
        automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
        // Without a helper there are no speeds to reset and the speed label was never shown.
        if (trickPlayHelper != null) {
            trickPlayHelper.setFastForwardSpeed(0);
            trickPlayHelper.setRewindSpeed(0);
            trickPlaySpeed.setVisibility(View.GONE);
        }
    }

    public boolean isTrickPlayStarted() {
        return (trickPlayHelper != null && trickPlayHelper.isStarted());
    }

    /**
     * Leaves trick play and hides its container. Only when playVideo is true and the helper is
     * initialised does the player seek to the selected thumbnail's time; playback then resumes
     * either way.
     */
    public void stopTrickPlay(boolean playVideo) {
        if (trickPlayHelper == null || !trickPlayHelper.isStarted()) {
            // Not started
            return;
        }

        // Automatic seeking is stopped before the helper so no pending run renders into the hidden
        // container.
        stopAutomaticSeeking();

        // The helper is kept, so a later initTrickPlay only restarts it.
        trickPlayHelper.stop();
        trickPlayContainer.setVisibility(View.GONE);
        // This undoes the setControllerAutoShow(false) from starting trick play.
        mPlayerView.setControllerAutoShow(true);
        mPlayerView.showController();

        if (mSimpleExoPlayer != null) {
            // Update timeline position if trickPlayHelper is initialised
            if (playVideo && trickPlayHelper.isInitialised()) {
                // getSeekingPosition is the time of the selected thumbnail, the same value the
                // time bar and position text show.
                mSimpleExoPlayer.seekTo(trickPlayHelper.getSeekingPosition());
            }
            // Playback resumes by setting playWhenReady directly; the STATE_READY handling then
            // requests audio focus.
            mSimpleExoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Shows "selected time / duration" while trick play runs with an initialised helper and a
     * player; in any other case the text is hidden.
     */
    private void updateTrickPlayTimeline() {
        if (mSimpleExoPlayer == null) {
            trickPlayPosition.setVisibility(View.GONE);
            return;
        }

        if (trickPlayHelper == null || !trickPlayHelper.isInitialised() || !trickPlayHelper.isStarted()) {
            trickPlayPosition.setVisibility(View.GONE);
            return;
        }

        trickPlayPosition.setVisibility(View.VISIBLE);
        // Both times go through the shared builder and formatter, so this must run on the main
        // thread like the other renders.
        trickPlayPosition.setText(getString(
                R.string.trick_play_vod_position,
                Util.getStringForTime(formatBuilder, formatter, trickPlayHelper.getSeekingPosition()),
                Util.getStringForTime(formatBuilder, formatter, mSimpleExoPlayer.getDuration())
        ));
    }

    /**
     * Draws five frames centred on the selected index, at index − 2 through index + 2; slots
     * outside the list get the transparent image. With index 0 of 10, frames 1 and 2 are empty and
     * frames 3 to 5 show thumbnails 0 to 2.
     */
    private void renderTrickPlay() {
        if (trickPlayHelper == null || !trickPlayHelper.isStarted()) {
            // Must not continue
            return;
        }

        long currentPosition = trickPlayHelper.getCurrentPosition();
        long thumbCount = trickPlayHelper.getThumbs().size();
        // The seek time comes from the helper, not from the player, which stays paused while trick
        // play runs.
        long newTime = trickPlayHelper.getSeekingPosition();

        // Update position
        updateTrickPlayTimeline();

        // Update progress bar
        trickPlayProgress.setPosition(newTime);

        // The index is a long, so each bound is checked before the int cast and get.
        long p1 = currentPosition - 2;
        if (p1 >= 0 && p1 < thumbCount) {
            TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int)p1);
            trickPlayFrame1.setImageBitmap(thumb.getImage());
        } else {
            trickPlayFrame1.setImageDrawable(transparentImage);
        }

        long p2 = currentPosition - 1;
        if (p2 >= 0 && p2 < thumbCount) {
            TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int)p2);
            trickPlayFrame2.setImageBitmap(thumb.getImage());
        } else {
            trickPlayFrame2.setImageDrawable(transparentImage);
        }

        long p3 = currentPosition;
        if (p3 >= 0 && p3 < thumbCount) {
            TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int)p3);
            trickPlayFrame3.setImageBitmap(thumb.getImage());
        } else {
            trickPlayFrame3.setImageDrawable(transparentImage);
        }

        long p4 = currentPosition + 1;
        if (p4 >= 0 && p4 < thumbCount) {
            TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int)p4);
            trickPlayFrame4.setImageBitmap(thumb.getImage());
        } else {
            trickPlayFrame4.setImageDrawable(transparentImage);
        }

        long p5 = currentPosition + 2;
        if (p5 >= 0 && p5 < thumbCount) {
            TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int)p5);
            trickPlayFrame5.setImageBitmap(thumb.getImage());
        } else {
            trickPlayFrame5.setImageDrawable(transparentImage);
        }
    }

    /**
     * Shows the trick play container with a loading spinner and the rewind and fast-forward
     * buttons hidden. It pauses the video and sets the time bar to the window duration, then makes
     * the helper ready. The first call creates the helper, which calls back when ready; later
     * calls restart it and run the ready step right away.
     */
    private void initTrickPlay(TrickPlayHelper.Callback callback) {
        if (mSimpleExoPlayer == null) {
            // No stream started
            return;
        }

        // Frames stay hidden until the helper reports its mode, since they are shown only in
        // advanced mode.
        trickPlayToggleFrames(View.GONE);
        trickPlayContainer.setVisibility(View.VISIBLE);
        trickPlayPlay.requestFocus();
        trickPlayRewind.setVisibility(View.GONE);
        trickPlayFastForward.setVisibility(View.GONE);
        trickPlayPosition.setText("");

        mSimpleExoPlayer.setPlayWhenReady(false);     // Trick Play pauses the video while seeking

        // The current window gives the duration for the time bar. The helper also gets the
        // window's offset into its first period, to line thumbnail times up with player positions.
        Timeline.Window window = new Timeline.Window();
        mSimpleExoPlayer.getCurrentTimeline().getWindow(mSimpleExoPlayer.getCurrentWindowIndex(), window);

        // A new helper is created only once per activity, so later starts reuse this first URL.
        String thumbsUrl = this.mSelectedDvrItem.getVideo().getTrickPlayUrl();

        trickPlayLoading.setVisibility(View.VISIBLE);
        trickPlayProgress.setDuration(window.getDurationMs());
        trickPlayProgress.setPosition(0);

        // A helper made here keeps the window offset and duration of this first start.
        if (trickPlayHelper == null) {
            // Downloader not created yet, create it and start it
            trickPlayHelper = new TrickPlayHelper(
                    this,
                    thumbsUrl,
                    window.getPositionInFirstPeriodMs(),
                    window.getDurationMs(),
                    (helper) -> { DvrPlaybackActivity.this.onTrickPlayReady(helper, callback); }
            );
        } else {
            // Downloader already exists, only start it
            trickPlayHelper.start();
            // The existing helper is treated as ready at once, so the callback runs before this
            // method returns.
            onTrickPlayReady(trickPlayHelper, callback);
        }
    }

    /**
     * Frames are shown only in advanced mode. The selected thumbnail is synced to the current
     * playback position. A negative index, meaning no thumbnail matches that time or onPause
     * released the player while they loaded, leaves the current selection as is. The caller's callback runs last, after rendering.
     */
    private void onTrickPlayReady(TrickPlayHelper helper, TrickPlayHelper.Callback callback) {
        // Loading ends: the spinner hides, frames show in advanced mode only, and the speed
        // buttons appear.
        trickPlayLoading.setVisibility(View.GONE);
        trickPlayToggleFrames(helper.isAdvanced() ? View.VISIBLE : View.GONE);
        trickPlayRewind.setVisibility(View.VISIBLE);
        trickPlayFastForward.setVisibility(View.VISIBLE);

        // With the player released meanwhile, the index is -1 and the selection stays as it was.
        int position = mSimpleExoPlayer == null ? -1 : helper.getThumbPositionForTime(mSimpleExoPlayer.getCurrentPosition());
        if (position >= 0) {
            helper.setCurrentPosition(position);
            renderTrickPlay();
        }
        callback.onReady(helper);
    }

    /**
     * Shows or hides the five thumbnail containers together; their images are set separately in
     * renderTrickPlay.
     */
    private void trickPlayToggleFrames(int visibility) {
        trickPlayFrameController1.setVisibility(visibility);
        trickPlayFrameController2.setVisibility(visibility);
        trickPlayFrameController3.setVisibility(visibility);
        trickPlayFrameController4.setVisibility(visibility);
        trickPlayFrameController5.setVisibility(visibility);
    }

    /**
     * With the visibility check, a shown controller blocks the start. In all cases the player must
     * exist and be in STATE_READY, so trick play never starts while buffering or idle.
     */
    private boolean canStartTrickPlay(boolean needsVisibilityCheck) {
        if (needsVisibilityCheck) {
            if (isControllerVisible) {
                return false;
            }
        }

        return mSimpleExoPlayer != null && mSimpleExoPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Starts trick play without automatic seeking. Focus goes to the centre thumbnail in advanced
     * mode, or to the play button otherwise. Returns whether it started.
     */
    public boolean startTrickPlay(boolean needsVisibilityCheck) {
        if (canStartTrickPlay(needsVisibilityCheck)) {
            mPlayerView.hideController();
            // Auto-show is turned off so the pause from initTrickPlay does not pop the controller
            // over trick play; stopTrickPlay turns it back on.
            mPlayerView.setControllerAutoShow(false);
            initTrickPlay((helper) -> {
                if (helper.isAdvanced()) {
                    // Advanced mode
                    trickPlayFrameController3.requestFocus();
                } else {
                    // Simple mode
                    trickPlayPlay.requestFocus();
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Starts trick play, then begins rewinding at x1 once the helper is ready, with focus on the
     * rewind button so further presses raise the speed.
     */
    public boolean trickPlayRewind(boolean needsVisibilityCheck) {
        if (canStartTrickPlay(needsVisibilityCheck)) {
            mPlayerView.hideController();
            mPlayerView.setControllerAutoShow(false);
            initTrickPlay((helper) -> {
                rewindAutomatic();
                trickPlayRewind.requestFocus();
            });
            return true;
        }

        return false;
    }

    /**
     * Starts trick play, then begins fast-forwarding at x1 once the helper is ready, with focus on
     * the fast-forward button so further presses raise the speed.
     */
    public boolean trickPlayFastForward(boolean needsVisibilityCheck) {
        if (canStartTrickPlay(needsVisibilityCheck)) {
            mPlayerView.hideController();
            mPlayerView.setControllerAutoShow(false);
            initTrickPlay((helper) -> {
                fastForwardAutomatic();
                trickPlayFastForward.requestFocus();
            });
            return true;
        }

        return false;
    }
}
