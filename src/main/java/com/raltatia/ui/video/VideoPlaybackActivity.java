/*
 * Plays one video in an activity. The video comes either from the launching intent or from the
 * server by id, and each one gets a new ExoPlayer with an HLS source, adaptive track selection and
 * audio-focus handling. onCreate binds views and listeners once. onResume builds the player
 * through initialiseVideo and registers a connectivity receiver; onPause releases the player,
 * receivers, cast consumer and any pending retry. Player errors are retried twice with the same
 * source, then by reloading the details from the server after a growing delay, with a report sent
 * to the server. A trick-play mode pauses playback and shows five thumbnails around a current
 * index, moved by keys, scrubbing or a self-reposting runnable, and seeks to the chosen time when
 * it ends.
 */
package com.raltatia.ui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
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
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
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
import com.raltatia.ui.backend.Ads;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.channel.AdaptiveTrackSelection;
import com.raltatia.ui.helper.AudioFocusHelper;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.TextTracksHelper;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.layout.AspectFrameLayout;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.seeking.TimestampedThumb;
import com.raltatia.ui.seeking.TrickPlayHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its isPlaying, play, pause, stop and setVolume overrides implement
 * AudioFocusHelper.AudioFocusAwarePlayer. The activity passes itself to the helper as both context
 * and player.
 */
public class VideoPlaybackActivity extends BaseActivity implements AudioFocusHelper.AudioFocusAwarePlayer {

    /**
     * Intent extra key for a serialised Video. initialiseVideo checks it first, and when it is
     * present no server request is made.
     */
    public static final String ARG_VIDEO = "video";
    /**
     * Intent extra key for an int video id, read only when no Video extra is present. An id of 0
     * or less, including a missing extra (default 0), sends the user to the category screen.
     */
    public static final String ARG_VIDEO_ID = "video_id";

    private static final String TAG = VideoPlaybackActivity.class.getName();

    /**
     * Counts player errors since the last STATE_READY or STATE_ENDED. Counts 1 and 2 re-prepare
     * the same source, and 3 and up reload the details from the server. While it is above 0,
     * prepare keeps the player state, and a restored network connection calls initialiseVideo
     * again.
     */
    private int mVideoPlaybackErrorCounter = 0;
    /**
     * Delay in ms before a server reload. It stays 0 until the third error, then becomes 10000 and
     * grows by 1.5 each time: 15000, 22500, 33750. It goes back to 0 only on STATE_READY or
     * STATE_ENDED.
     */
    private int mVideoPlaybackErrorDelay = 0;
    /**
     * The single pending retry. Each new schedule removes the previous one first, and onPause and
     * onVideoAvailable cancel it and set it to null.
     */
    private Runnable mVideoPlaybackErrorRunnable;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper.
     */
    private Handler mVideoPlaybackErrorHandler = new Handler();

    private Api mApi;
    private Video mSelectedVideo;
    private MediaInfo mMediaInfo;
    private CoordinatorLayout mControllerCoordinator;
    private PlayerView mPlayerView;
    private SimpleExoPlayer mSimpleExoPlayer;
    private BroadcastReceiver mConnectivityChangeReceiver;

    private TextView mExoDuration;
    private TextView mExoDisplayedDuration;
    private TextView mVideoName;
    private TextView mVideoDescription;
    private TextView mVideoDuration;
    private ViewStub mVideoDetails;
    private RatingBar mVideoRating;
    private ProgressBar mBuffering;

    private LinearLayout mInfoModeConfirm;
    private Button mInfoModeDismiss;

    /**
     * Flipped by toggleInfoMode. Turning it off also shows a toast.
     */
    private boolean mInfoModeActive = false;
    private LinearLayout mAnnotationSong;
    private LinearLayout mAnnotationInfo;
    private TextView mAnnotationSongTitle;
    private TextView mAnnotationInfoTitle;
    /**
     * Both annotation timers are only cancelled and cleared in onPause, which also hides their
     * views.
     */
    private Timer mAnnotationSongTimer;
    private Timer mAnnotationInfoTimer;
    /**
     * Set by the connectivity receiver when no network is left, and cleared on reconnect or in
     * onPause. While it is true, onPlayerError schedules no retry. Snackbars appear only when this
     * flag changes.
     */
    private boolean mIsNetworkDisconnected = false;
    /**
     * Guards the paired register and unregister calls. onCreate and onResume both register, and
     * onStop unregisters.
     */
    private boolean mAudioNoisyReceiverRegistered = false;
    private AudioFocusHelper mAudioFocusHelper;

    // Remote video casting
    private boolean mIsCastEnabled;
    /**
     * Replaced for each new video in onVideoAvailable and removed in onPause.
     */
    private VideoCastConsumerImpl mVideoCastConsumer;
    private VideoCastManager mCastManager;
    private MediaRouteButton mMediaRouteButton;

    /**
     * Audio becoming noisy receiver (headphones un-plugged).
     */
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        // Pauses only when playWhenReady is set, so a paused or released player is left alone.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (VideoPlaybackActivity.this.isPlaying()) {
                    VideoPlaybackActivity.this.pause();
                }
            }
        }
    };

    /**
     * Shared by every registration of the noisy receiver.
     */
    private static final IntentFilter AUDIO_NOISY_INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);


    /**
     * Subtitles
     */
    private ImageButton pickSubtitlesButton;
    /**
     * Panel holding the subtitle list. Its visibility is what isPickSubtitlesOpen reports.
     */
    private LinearLayout pickSubtitles;
    /**
     * Holds the rows built each time the subtitle button is clicked: one "disabled" row, then one
     * row per text track.
     */
    private LinearLayout pickSubtitlesContainer;
    private Button pickSubtitlesCloseButton;

    /**
     * Created at the end of onVideoAvailable from the new player and track selector, so each video
     * gets its own.
     */
    private TextTracksHelper textTracksHelper;

    /**
     * Trick play
     */
    private static final String TAG_ADAPTIVE_MEDIA_SOURCE = "AdaptiveMediaSource";
    /**
     * Trick-play time bar. Its duration and position are in ms, and scrubbing converts a time to a
     * thumbnail index.
     */
    private DefaultTimeBar trickPlayProgress;
    private ImageButton trickPlayTriggerRewind;
    private ImageButton trickPlayTriggerFastForward;
    private TextView trickPlaySpeed;
    private TextView trickPlayPosition;
    /**
     * Frames 1 to 5 show the thumbnails at the current index minus 2 through plus 2. Frame 3 is
     * the current one.
     */
    private ImageView trickPlayFrame1;
    private ImageView trickPlayFrame2;
    private ImageView trickPlayFrame3;
    private ImageView trickPlayFrame4;
    private ImageView trickPlayFrame5;
    /**
     * Focusable wrappers around the frames. Controller 3 takes the click and D-pad keys, and all
     * five are hidden together unless the helper is in advanced mode.
     */
    private AspectFrameLayout trickPlayFrameController1;
    private AspectFrameLayout trickPlayFrameController2;
    private AspectFrameLayout trickPlayFrameController3;
    private AspectFrameLayout trickPlayFrameController4;
    private AspectFrameLayout trickPlayFrameController5;
    private ConstraintLayout trickPlayContainer;
    private ProgressBar trickPlayLoading;
    private ImageButton trickPlayPlay;
    private ImageButton trickPlayRewind;
    private ImageButton trickPlayFastForward;

    /**
     * Created on the first initTrickPlay and then reused through start(). It holds the thumbnail
     * list, the current index, the seek time and both speeds.
     */
    private TrickPlayHelper trickPlayHelper;
    /**
     * The controller timeout saved when the subtitle picker opens, and put back when it closes.
     * Before any save it is 5000.
     */
    private int controllerShowTimeoutMs = 5000;
    /**
     * Kept current by the controller visibility listener. canStartTrickPlay reads it so keys start
     * trick play only while the controller is hidden.
     */
    private boolean isControllerVisible = false;

    /**
     * A fully transparent colour fills frame slots that have no thumbnail.
     */
    private ColorDrawable transparentImage = new ColorDrawable(Color.TRANSPARENT);
    /**
     * Reused by Util.getStringForTime, which writes the formatted time into this builder.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    private Handler automaticSeekHandler = new Handler();
    /**
     * Each run moves the current thumbnail one step, redraws, and reposts itself until an end is
     * reached or stopAutomaticSeeking removes it. For example, with fast-forward speed 2 and 100
     * thumbnails at index 97, it moves to 98 and 99 at 250 ms steps. The next step would be 100,
     * which is clamped to 99 and stops the loop.
     */
    private Runnable automaticSeekRunnable = new Runnable() {
        @Override
        public void run() {
            int fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();
            int rewindSpeed = trickPlayHelper.getRewindSpeed();

            long currentPosition = trickPlayHelper.getCurrentPosition();
            // The direction follows the fast-forward speed alone. Any other case steps backwards.
            long nextPosition = fastForwardSpeed > 0 ? currentPosition + 1L : currentPosition - 1L;

            boolean stop = false;

            // Going below 0 clamps to 0. The loop stops only when a rewind speed is set; otherwise
            // it keeps reposting.
            if(nextPosition < 0L) {
                if (rewindSpeed > 0) {
                    nextPosition = 0L;
                    stop = true;
                } else {
                    nextPosition = 0L;
                }
            } else if (nextPosition > trickPlayHelper.getThumbs().size() - 1) {
                nextPosition = trickPlayHelper.getThumbs().size() - 1;
                if (fastForwardSpeed > 0) {
                    stop = true;
                }
            }

            trickPlayHelper.setCurrentPosition(nextPosition);
            renderTrickPlay();

            if (stop) {
                stopAutomaticSeeking();
            } else {
                // Every branch below overwrites this. Speed 1 waits 500 ms, speed 2 waits 250 ms,
                // and any other value waits 125 ms.
                int delay = 250;

                if (fastForwardSpeed > 0) {
                    switch (fastForwardSpeed) {
                        case 1:
                            delay = 500;
                            break;
                        case 2:
                            delay = 250;
                            break;
                        default:
                            delay = 125;
                            break;
                    }
                } else {
                    switch (rewindSpeed) {
                        case 1:
                            delay = 500;
                            break;
                        case 2:
                            delay = 250;
                            break;
                        default:
                            delay = 125;
                            break;
                    }
                }

                // Reposting this same instance is what lets removeCallbacks(automaticSeekRunnable)
                // stop the chain.
                automaticSeekHandler.postDelayed(this, delay);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);

        mControllerCoordinator = findViewById(R.id.exo_controller_coordinator);

        mPlayerView = findViewById(R.id.simple_exoplayer_view);

        // This callback is the only writer of isControllerVisible.
        mPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                isControllerVisible = visibility == View.VISIBLE;
            }
        });

        // Routes on-screen play and pause through play() and pause(), so audio focus is requested
        // or given up. The super call then applies the requested flag to the player itself and
        // returns its result.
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

        mBuffering = findViewById(R.id.buffering);

        mVideoName = findViewById(R.id.selected_video_name);
        mVideoDescription = findViewById(R.id.selected_video_description);

        mExoDuration = findViewById(R.id.exo_duration);
        mExoDisplayedDuration = findViewById(R.id.exo_displayed_duration);

        mVideoDetails = findViewById(R.id.selected_video_details);
        // The stub is inflated right away. The rating and duration views found next live in
        // exo_control_video_details, so this must happen before those findViewById calls.
        mVideoDetails.setLayoutResource(R.layout.exo_control_video_details);
        mVideoDetails.inflate();

        mVideoRating = findViewById(R.id.selected_video_rating);
        mVideoDuration = findViewById(R.id.selected_video_duration);

        mInfoModeConfirm = findViewById(R.id.info_mode_confirm);
        mInfoModeDismiss = findViewById(R.id.info_mode_dismiss);

        mAnnotationSong = findViewById(R.id.annotation_song);
        mAnnotationSongTitle = findViewById(R.id.annotation_song_title);
        mAnnotationInfo = findViewById(R.id.annotation_info);
        mAnnotationInfoTitle = findViewById(R.id.annotation_info_title);

        // Checked once here. onVideoAvailable checks Play services again when it looks up the cast
        // manager.
        mIsCastEnabled = Utils.checkGooglePlayServices(this);

        mMediaRouteButton = findViewById(R.id.media_route_button);

        // Keeps the screen on for as long as this window is shown, paused or playing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mAudioFocusHelper = new AudioFocusHelper(this, this);

        // Registered here and again in onResume. The registration flag makes the second call do
        // nothing until onStop unregisters.
        registerAudioNoisyReceiver();

        mApi = Api.getInstance(this);

        // Subtitles
        pickSubtitlesButton = findViewById(R.id.exo_subtitles_button);
        pickSubtitles = findViewById(R.id.exo_pick_subtitles);
        pickSubtitlesContainer = findViewById(R.id.exo_pick_subtitles_list);
        pickSubtitlesCloseButton = findViewById(R.id.exo_pick_subtitles_close);

        // Opens the subtitle picker. When text tracks exist, the list is rebuilt from scratch, so
        // rows always match the current tracks and their checked state. Without tracks the panel
        // still opens with whatever rows it had.
        pickSubtitlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (textTracksHelper.hasTextTracks()) {
                    LayoutInflater inflater = LayoutInflater.from(VideoPlaybackActivity.this);
                    // Resolves the theme's selectableItemBackground attribute to a resource id,
                    // for row highlighting. The TypedArray is recycled as the API requires.
                    TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
                    int selectableItemBackgroundResourceId = a.getResourceId(0, 0);
                    a.recycle();

                    pickSubtitlesContainer.removeAllViews();

                    // Inflating with the container as parent but without attaching gives the row
                    // the container's layout params. It is then added explicitly.
                    final CheckedTextView disableView = (CheckedTextView) inflater.inflate(android.R.layout
                                    .simple_list_item_single_choice,
                            pickSubtitlesContainer, false);
                    disableView.setBackgroundResource(selectableItemBackgroundResourceId);
                    disableView.setText(R.string.subtitles_disabled);
                    disableView.setFocusable(true);
                    disableView.setChecked(!textTracksHelper.textTracksEnabled());
                    // Single choice is kept by hand: uncheck every row, switch subtitles off in
                    // the helper, then check this row.
                    disableView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uncheckAllSubtitles();
                            textTracksHelper.disableTextTracks();
                            disableView.setChecked(true);
                            updateSubtitleButton();
                        }
                    });

                    pickSubtitlesContainer.addView(disableView);

                    // The loop variable is final so each row's listener keeps its own track pair.
                    for (final Pair<TrackGroup, Integer> track : textTracksHelper.getPairTrackList()) {
                        final CheckedTextView selectTrackView = (CheckedTextView) inflater.inflate(android.R.layout
                                        .simple_list_item_single_choice,
                                pickSubtitlesContainer, false);
                        selectTrackView.setBackgroundResource(selectableItemBackgroundResourceId);
                        selectTrackView.setText(textTracksHelper.getTrackName(track));
                        selectTrackView.setFocusable(true);
                        selectTrackView.setChecked(textTracksHelper.isTextTrackEnabled(track));

                        // Same single-choice pattern: clear all rows, enable this track, check
                        // this row.
                        selectTrackView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                uncheckAllSubtitles();
                                textTracksHelper.enableTextTrack(track);
                                selectTrackView.setChecked(true);
                                updateSubtitleButton();
                            }
                        });

                        pickSubtitlesContainer.addView(selectTrackView);
                    }
                }

                pickSubtitles.setVisibility(View.VISIBLE);

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // Below 540 dp of screen height the description is hidden to make room for the
                // picker. closePickSubtitles() shows it again.
                if (metrics.heightPixels / metrics.density < 540) {
                    mVideoDescription.setVisibility(View.GONE);
                }

                // Saves the current timeout and sets it to 0. PlayerView then keeps the controller
                // up until it is hidden, so it stays visible while the picker is open.
                controllerShowTimeoutMs = mPlayerView.getControllerShowTimeoutMs();
                mPlayerView.setControllerShowTimeoutMs(0);
                // Puts D-pad focus on the close button so the picker can be dismissed by remote.
                pickSubtitlesCloseButton.requestFocus();
            }
        });

        // Closing restores the description and the controller timeout saved when the picker
        // opened.
        pickSubtitlesCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePickSubtitles();
            }
        });

        /*
         * Trick play
         */
        trickPlayTriggerRewind = findViewById(R.id.exo_trigger_rewind);
        trickPlayTriggerFastForward = findViewById(R.id.exo_trigger_fast_forward);

        // On-screen triggers pass false, so they skip the controller-visibility condition. They
        // are clickable only while the controller shows.
        trickPlayTriggerRewind.setOnClickListener(v -> trickPlayRewind(false));
        trickPlayTriggerFastForward.setOnClickListener(v -> trickPlayFastForward(false));

        trickPlayProgress = findViewById(R.id.trick_play_progress);
        // The time bar takes no focus, so D-pad input reaches the frames and buttons, and
        // scrubbing works by touch only.
        trickPlayProgress.setFocusable(false);
        trickPlayProgress.setFocusableInTouchMode(false);

        // Scrubbing first ends any automatic seeking. Moving or releasing converts the time in ms
        // to a thumbnail index and redraws; a negative index (no match) is ignored.
        trickPlayProgress.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                if (trickPlayHelper.isAutomatic()) {
                    stopAutomaticSeeking();
                }
            }

            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                int seekingPosition = trickPlayHelper.getThumbPositionForTime(position);

                if (seekingPosition >= 0) {
                    trickPlayHelper.setCurrentPosition(seekingPosition);
                    renderTrickPlay();
                }
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                int seekingPosition = trickPlayHelper.getThumbPositionForTime(position);

                if (seekingPosition >= 0) {
                    trickPlayHelper.setCurrentPosition(seekingPosition);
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

        trickPlayPlay.setOnClickListener(v -> stopTrickPlay(true));
        trickPlayRewind.setOnClickListener(v -> rewindAutomatic());
        trickPlayFastForward.setOnClickListener(v -> fastForwardAutomatic());

        // Shared by the play, rewind and fast-forward buttons. DPAD_UP moves focus to the centre
        // frame only in advanced mode; otherwise the key is left to normal focus handling.
        View.OnKeyListener trickPlayActionKeyListener = (v, keyCode, event) ->
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (trickPlayHelper != null && trickPlayHelper.isAdvanced()) {
                            trickPlayFrameController3.requestFocus();
                            return true;
                        }
                        break;

                    default:
                        break;
                }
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

        // A click on the centre frame ends automatic seeking if it is running. Otherwise it ends
        // trick play and seeks to the shown position.
        trickPlayFrameController3.setOnClickListener(v -> {
            if (trickPlayHelper.isAutomatic()) {
                stopAutomaticSeeking();
            } else {
                stopTrickPlay(true);
            }
        });

        // Only ACTION_DOWN is handled, so key-up events return false. Left and right first stop
        // automatic seeking, then take one manual step through the helper.
        trickPlayFrameController3.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (trickPlayHelper.isAutomatic()) {
                            stopAutomaticSeeking();
                        } else {
                            stopTrickPlay(true);
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (trickPlayHelper.isAutomatic()) {
                            stopAutomaticSeeking();
                        }
                        trickPlayHelper.fastForward();
                        renderTrickPlay();
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (trickPlayHelper.isAutomatic()) {
                            stopAutomaticSeeking();
                        }
                        trickPlayHelper.rewind();
                        renderTrickPlay();
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // DPAD_DOWN returns focus from the frames to the play button.
                        trickPlayPlay.requestFocus();
                        return true;

                    default:
                        return false;
                }
            }

            return false;
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop unregistered the noisy receiver, so a return from the background registers it again.
        registerAudioNoisyReceiver();
        // Reads the intent again, so a video given only by id is fetched from the server on every
        // resume.
        initialiseVideo();

        mConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // compareTo returning 0 means the action equals CONNECTIVITY_ACTION.
                if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                    ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context
                            .CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = conn.getActiveNetworkInfo();

                    // On connect, the snackbar is shown only if a disconnect was recorded. When it
                    // is dismissed and errors are pending, the video is reinitialised, because
                    // onPlayerError schedules no retry while offline.
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        Log.d(TAG, "Got network isConnected()");
                        if (mControllerCoordinator != null && mIsNetworkDisconnected) {
                            Snackbar snackbar = Snackbar.make(mControllerCoordinator, R.string.network_connected, Snackbar.LENGTH_SHORT);

                            snackbar.addCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);

                                    if(mVideoPlaybackErrorCounter > 0) {
                                        // force retry to reload the video in case playback was suspended by an error
                                        initialiseVideo();
                                    }
                                }
                            });

                            snackbar.show();
                        }
                        mIsNetworkDisconnected = false;
                    } else if (networkInfo != null && networkInfo.getState() != NetworkInfo.State.DISCONNECTED) {
                        Log.d(TAG, "Ignoring network info state: " + networkInfo.getState().toString());
                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)) {
                        Log.d(TAG, "Got network disconnect and there is no other connection available");
                        if (mControllerCoordinator != null && !mIsNetworkDisconnected) {
                            Snackbar.make(mControllerCoordinator, R.string.network_disconnected,
                                    Snackbar.LENGTH_INDEFINITE)
                                    .show();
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

        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (mIsCastEnabled) {
            // An IllegalStateException while getting the cast manager is swallowed, so the
            // activity runs without the UI counter change. onPause makes the matching decrement
            // under the same guard.
            try {
                VideoCastManager.getInstance().incrementUiCounter();
            } catch (IllegalStateException e) {
                // ignore
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels requests tagged "Api:getVideo", the same tag loadVideoDetailsFromServer cancels
        // before each fetch.
        mApi.cancelAll("Api:getVideo");

        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.release();
            // Set to null so later callbacks, such as onTrickPlayReady and play/pause, see that no
            // player exists.
            mSimpleExoPlayer = null;
        }

        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
            // Cleared with the receiver so the next resume starts with no disconnect recorded.
            mIsNetworkDisconnected = false;
        }

        if (mIsCastEnabled) {
            try {
                VideoCastManager.getInstance().decrementUiCounter();
            } catch (IllegalStateException e) {
                // ignore
            }
        }

        if (mAnnotationInfoTimer != null) {
            mAnnotationInfoTimer.cancel();
            mAnnotationInfoTimer = null;
        }

        mAnnotationInfo.setVisibility(View.GONE);

        if (mAnnotationSongTimer != null) {
            mAnnotationSongTimer.cancel();
            mAnnotationSongTimer = null;
        }

        mAnnotationSong.setVisibility(View.GONE);

        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        }

        if (mVideoPlaybackErrorRunnable != null) {
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
            mVideoPlaybackErrorRunnable = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterAudioNoisyReceiver();
        mAudioFocusHelper.abandonAudioFocus();
    }

    @Override
    public void onBackPressed() {
        if (isTrickPlayStarted()) {
            stopTrickPlay(false);
        } else if (isPickSubtitlesOpen()) {
            closePickSubtitles();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, event.toString());

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left and right start trick play only outside it, with the controller hidden and
                // the player READY. Otherwise the keys move through the controller.
                if (!isTrickPlayStarted() && startTrickPlay(true)) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Outside trick play, STOP pauses, rewinds to 0 and shows the controller.
                if (!isTrickPlayStarted()) {
                    if (mSimpleExoPlayer != null) {
                        mSimpleExoPlayer.setPlayWhenReady(false);
                        mSimpleExoPlayer.seekTo(0);
                    }
                    mPlayerView.showController();
                    return true;
                }
                // Inside trick play, STOP leaves without seeking, which sets playWhenReady. The
                // fall-through then finds trick play ended and isPlaying true, so it pauses. The
                // net result is a paused player at the current position with the controller shown.
                stopTrickPlay(false);
                // falls through

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Toggles playback only outside trick play. Inside it the key goes to super, and
                // the focused view handles it.
                if (!isTrickPlayStarted()) {
                    if (isPlaying()) {
                        pause();
                    } else {
                        play();
                    }

                    mPlayerView.showController();

                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MENU:
            // Consumed so these keys do nothing here.
            case KeyEvent.KEYCODE_NOTIFICATION:
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Outside trick play the player view handles the key and goes through the control
                // dispatcher set in onCreate, so audio focus is kept in step.
                if (!isTrickPlayStarted()) {
                    mPlayerView.showController();
                    return mPlayerView.dispatchMediaKeyEvent(event);
                }
                break;

            // Media rewind/fast-forward, like left/right, start trick play only while the
            // controller is hidden.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (trickPlayRewind(true)) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (trickPlayFastForward(true)) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // In trick play, PLAY seeks to the chosen thumbnail time and resumes. Outside it,
                // the key goes to the player view like PLAY_PAUSE.
                if (isTrickPlayStarted()) {
                    stopTrickPlay(true);
                } else {
                    mPlayerView.showController();
                    return mPlayerView.dispatchMediaKeyEvent(event);
                }
                break;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Flips info mode. Only turning it off gives feedback, as a toast.
     */
    public void toggleInfoMode() {
        if (mInfoModeActive) {
            turnOffInfoMode();
        } else {
            turnOnInfoMode();
        }
    }

    /**
     * The Video extra takes priority. Otherwise a positive id is fetched from the server, and
     * anything else sends the user to the category screen. It runs on every resume, and after a
     * reconnect when errors are pending.
     */
    private void initialiseVideo() {
        mSelectedVideo = (Video) getIntent().getSerializableExtra(ARG_VIDEO);

        if (mSelectedVideo == null) {
            int videoId = getIntent().getIntExtra(ARG_VIDEO_ID, 0);

            if (videoId > 0) {
                loadVideoDetailsFromServer(videoId);
            } else {
                redirectVideoLibrary();
            }
        } else {
            onVideoAvailable();
        }
    }

    private void loadVideoDetailsFromServer(int videoId) {
        // Cancels any earlier request under the same tag first, so only the latest response
        // updates mSelectedVideo.
        mApi.cancelAll("Api:getVideo");
        mApi.getVideo(videoId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Success is read from the "status" field in the response body and compared
                    // with HTTP 200, not from the transport status.
                    if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
                        JSONObject jsonVideo = response.getJSONObject("video");

                        mSelectedVideo = ApiHelper.getVideoFromJson(jsonVideo);
                        mSelectedVideo.setPpv(jsonVideo.getBoolean("ppv"));

                        boolean continuePlayback = true;

                        // For a video where isPpv() is true, has_ticket and price are read, and
                        // purchase_url only when there is no ticket. Without a ticket the URL from
                        // sources.hls is not stored.
                        if(mSelectedVideo.isPpv()) {
                            mSelectedVideo.setTicket(jsonVideo.getBoolean("has_ticket"));

                            if(!mSelectedVideo.hasTicket()) {
                                mSelectedVideo.setPurchaseUrl(jsonVideo.getString("purchase_url"));
                            }

                            mSelectedVideo.setPrice(jsonVideo.getString("price"));
                            continuePlayback = mSelectedVideo.hasTicket();
                        }

                        if(continuePlayback) {
                            String hlsUrl = jsonVideo.getJSONObject("sources").getString("hls");

                            // An empty HLS URL is turned into a JSONException. It ends in the same
                            // log-and-redirect path as a missing JSON key.
                            if (hlsUrl != null && !hlsUrl.isEmpty()) {
                                mSelectedVideo.setUrl(hlsUrl);
                            } else {
                                throw new JSONException(getString(R.string.no_video_source));
                            }
                        }

                        mSelectedVideo.setRating((float) jsonVideo.getDouble("rating"));
                        mSelectedVideo.setDuration(jsonVideo.getLong("duration"));
                        mSelectedVideo.setExternalUrl(jsonVideo.getString("url"));

                        onVideoAvailable();
                    } else {
                        // Logs status, title and reason. If title or reason is missing, the
                        // JSONException is caught below and the user is redirected anyway.
                        Log.e(TAG, response.getString("status") + ". " +
                                response.getString("title") + " => " + response.getString("reason"));
                        redirectVideoLibrary();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    redirectVideoLibrary();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure (network, timeout or HTTP error) is logged and sends the user
                // to the category screen.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                redirectVideoLibrary();
            }
        });
    }

    /**
     * Builds a new player for mSelectedVideo and starts it locally, or hands it to a connected
     * cast device. It is called straight from initialiseVideo, or later from a server response,
     * after which the activity may already be closing.
     */
    private void onVideoAvailable() {
        // A late server response may arrive after the activity has begun finishing. Returning here
        // avoids building a player for it.
        if (isFinishing() || isDestroyed())
            return;

        // Releases any earlier player first. The error retry and a server reload both lead here
        // with one still present.
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }

        // A queued retry would act on the old player's source or trigger another reload, so it is
        // dropped before the new player exists.
        if (mVideoPlaybackErrorRunnable != null) {
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
            mVideoPlaybackErrorRunnable = null;
        }

        // Records the video id with the History helper before the view fields are filled.
        History.getInstance(this).setHistoryVideoLibraryPlayer(mSelectedVideo.getId());

        mVideoName.setText(mSelectedVideo.getName());
        String videoDescription = mSelectedVideo.getDescription();

        // A null or empty description is replaced with the no_video_description string.
        if (videoDescription == null || videoDescription.isEmpty()) {
            videoDescription = getString(R.string.no_video_description);
        }

        mVideoDescription.setText(videoDescription);
        mVideoRating.setRating(mSelectedVideo.getRating());
        mVideoDuration.setText(mSelectedVideo.getDurationFormatted());

        /*
         * Video Casts support
         */
        mMediaInfo = Utils.getVideoMediaInfo(mSelectedVideo);

        // Measures bandwidth during playback.
        Handler mainHandler = new Handler();
        // The same meter goes to the player and to both data source factories, so measured
        // transfers feed adaptive selection. Its listener only logs samples.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this)
                .setEventListener(mainHandler,
                        new BandwidthMeter.EventListener() {
                            @Override
                            public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                                if (Log.isLoggable("HLS-Adaptive-Streaming", Log.DEBUG)) {
                                    Log.d("HLS-Adaptive-Streaming", "onBandwidthSample: elapsedMs = " + elapsedMs +
                                            ", bytes = " + bytes + ", bitrate: " + bitrate);
                                }
                            }
                        })
                .build();

        // Adaptive track selection
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        // Track selector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // Load control (buffering)
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // Render factory (codecs)
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

        // Create the player
        mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, loadControl, null, bandwidthMeter);

        mPlayerView.setPlayer(mSimpleExoPlayer);

        // Produces DataSource instances through which media data is loaded
        String userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        // DefaultDataSourceFactory falls back to the HTTP factory for network URIs and reports
        // transfers to the meter.
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(VideoPlaybackActivity.this,
                bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));

        // create HLS media source (HTTP live streaming)
        MediaSource mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(Uri.parse(mSelectedVideo.getUrl()),
                        mainHandler,
                        new MediaSourceEventListener() {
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
                            public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
                                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> " + loadEventInfo.dataSpec.uri);
                                    } else {
                                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted ==> " + loadEventInfo.dataSpec.uri);
                                    }
                                }
                            }

                            @Override
                            public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
                                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + ": loaded " + android.text.format.Formatter.formatShortFileSize(VideoPlaybackActivity.this, loadEventInfo.bytesLoaded) + " in " + getTimeString(loadEventInfo.loadDurationMs) + " seconds ==> " + loadEventInfo.dataSpec.uri);
                                    } else {
                                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted: loaded " + android.text.format.Formatter.formatShortFileSize(VideoPlaybackActivity.this, loadEventInfo.bytesLoaded) + " in " + getTimeString(loadEventInfo.loadDurationMs) + " seconds ==> " + loadEventInfo.dataSpec.uri);
                                    }
                                }
                            }

                            @Override
                            public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
                                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> " + loadEventInfo.dataSpec.uri);
                                    } else {
                                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled ==> " + loadEventInfo.dataSpec.uri);
                                    }
                                }
                            }

                            @Override
                            public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCancelled) {
                                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source " + "onLoadError for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> " + loadEventInfo.dataSpec.uri);
                                    } else {
                                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source " + "onLoadError ==> " + loadEventInfo.dataSpec.uri);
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
                            public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.MediaLoadData mediaLoadData) {
                                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onUpstreamDiscarded");
                                }
                            }

                            @Override
                            public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.MediaLoadData mediaLoadData) {
                                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onDownstreamFormatChanged");
                                }
                            }
                        });

        // Listen for the events produced during playback
        mSimpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.i(TAG, "onTimelineChanged");
                // Copies whatever text exo_duration shows at that moment into
                // exo_displayed_duration, on timeline changes and on every state change.
                mExoDisplayedDuration.setText(mExoDuration.getText());
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.i(TAG, "onTracksChanged");
                // Track changes may add or remove text tracks, so the subtitle button's visibility
                // is recomputed.
                updateSubtitleButton();
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.i(TAG, "loading [" + isLoading + "]");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.i(TAG, "state: " + getStateString(playbackState));

                mExoDisplayedDuration.setText(mExoDuration.getText());

                // The spinner follows BUFFERING here. onPlayerError also turns it on, and it stays
                // until the next state change.
                if (playbackState == Player.STATE_BUFFERING)
                    mBuffering.setVisibility(View.VISIBLE);
                else
                    mBuffering.setVisibility(View.GONE);

                if (playbackState == Player.STATE_READY) {
                    // Reaching READY ends an error streak. The next error starts again at retry 1,
                    // and the reload delay restarts at 10 s.
                    mVideoPlaybackErrorCounter = 0;
                    mVideoPlaybackErrorDelay = 0;

                    mBuffering.setVisibility(View.GONE);

                    if (mSimpleExoPlayer != null) {
                        if (mSimpleExoPlayer.getPlayWhenReady()) {
                            if (!mAudioFocusHelper.requestAudioFocus()) {
                                // if we could not get audio focus, pause playback
                                mSimpleExoPlayer.setPlayWhenReady(false);
                            }
                        } else if (!mAudioFocusHelper.shouldPlayOnAudioFocus()) {
                            // we don't want to be playing at the moment, and our focus state isn't
                            // good enough to become "loud" either, so we give up our audio focus
                            // completely
                            mAudioFocusHelper.abandonAudioFocus();
                        }
                    }
                }

                if (playbackState == Player.STATE_ENDED) {
                    mVideoPlaybackErrorCounter = 0;
                    mVideoPlaybackErrorDelay = 0;

                    // Ending rewinds to the start, paused, so the video can be replayed without
                    // re-preparing.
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
                String errorCode = "";
                String errorMessage;

                switch (error.type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        IOException sourceException = error.getSourceException();
                        errorMessage = "SOURCE ERROR: " + (sourceException.getMessage() != null ? sourceException.getMessage() : sourceException.toString());
                        errorCode = sourceException.toString();
                        Log.e(TAG, errorMessage, sourceException);
                        break;

                    case ExoPlaybackException.TYPE_RENDERER:
                        Exception rendererException = error.getRendererException();
                        errorMessage = "RENDERER ERROR: " + (rendererException.getMessage() != null ? rendererException.getMessage() : rendererException.toString());
                        errorCode = rendererException.toString();
                        Log.e(TAG, errorMessage, rendererException);
                        break;

                    case ExoPlaybackException.TYPE_UNEXPECTED:
                    default:
                        RuntimeException unexpectedException = error.getUnexpectedException();
                        errorMessage = "UNEXPECTED ERROR: " + (unexpectedException.getMessage() != null ? unexpectedException.getMessage() : unexpectedException.toString());
                        errorCode = unexpectedException.toString();
                        Log.e(TAG, errorMessage, unexpectedException);
                        break;
                }

                // Counts this error before choosing the retry kind. The counter only returns to 0
                // on READY or ENDED.
                mVideoPlaybackErrorCounter += 1;
                mBuffering.setVisibility(View.VISIBLE);

                // No retry is scheduled while offline. The reconnect snackbar's dismissal calls
                // initialiseVideo instead.
                if (!mIsNetworkDisconnected) {
                    // Errors 1 and 2 re-prepare the same mediaSource after 5 s, with resetPosition
                    // true and resetState false.
                    if (mVideoPlaybackErrorCounter <= 2) {
                        Log.w(TAG, "playback error counter is " + mVideoPlaybackErrorCounter + ", retrying after 5 seconds with the same URL ...");

                        // Removing the previous runnable first keeps at most one retry queued.
                        if (mVideoPlaybackErrorRunnable != null) {
                            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                        }

                        // The runnable captures this call's mediaSource but reads mSimpleExoPlayer
                        // when it runs, after onPause or onVideoAvailable have had the chance to
                        // cancel it.
                        mVideoPlaybackErrorRunnable = new Runnable() {
                            public void run() {
                                VideoPlaybackActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Retry with the same video URL
                                        mSimpleExoPlayer.prepare(mediaSource, true, false);
                                    }
                                });
                            }
                        };
                        mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, 5000);
                    } else {
                        // The message comes from the "video_playback_error" key in
                        // DictionaryPreferences. The string resource is the fallback, and the
                        // toast appears on every error from the third on.
                        SharedPreferences prefs = getSharedPreferences("DictionaryPreferences", Context.MODE_PRIVATE);
                        String message = prefs.getString("video_playback_error", getString(R.string.video_playback_error));

                        Toast.makeText(VideoPlaybackActivity.this, message, Toast.LENGTH_LONG).show();

                        // For example, errors 3, 4 and 5 wait 10000, 15000 and 22500 ms. The int
                        // cast drops fractions, so 33750 then becomes 50625.
                        if (mVideoPlaybackErrorDelay == 0) {
                            mVideoPlaybackErrorDelay = 10000;
                        } else {
                            mVideoPlaybackErrorDelay = (int) (mVideoPlaybackErrorDelay * 1.5);
                        }

                        Log.w(TAG, "playback error counter is " + mVideoPlaybackErrorCounter + ", retrying after " + (mVideoPlaybackErrorDelay / 1000) + " seconds, reloading video details from server ...");

                        if (mVideoPlaybackErrorRunnable != null) {
                            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                        }

                        // The reload fetches the details again by id. A success leads back to
                        // onVideoAvailable and a new player, and a failure sends the user to the
                        // category screen.
                        mVideoPlaybackErrorRunnable = new Runnable() {
                            public void run() {
                                VideoPlaybackActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reload the video details from server
                                        loadVideoDetailsFromServer(mSelectedVideo.getId());
                                    }
                                });
                            }
                        };

                        mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, mVideoPlaybackErrorDelay);

                        // Reports the failure with the username from ApiPreferences ("<guest>" if
                        // absent), the device id and name from PlaybackTimer, the URL, the type
                        // "video", the id, the error count, message and code. The reply is
                        // ignored, and only a failed send is logged.
                        prefs = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);

                        mApi.reportPlaybackError(prefs.getString("username", "<guest>"), PlaybackTimer.getInstance(VideoPlaybackActivity.this).getDeviceNotifier().getDeviceId(), PlaybackTimer.getInstance(VideoPlaybackActivity.this).getDeviceNotifier().getDeviceName(), mSelectedVideo.getUrl(), "video", mSelectedVideo.getId(), mVideoPlaybackErrorCounter, errorMessage, errorCode, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.e(TAG, "Could not sent playback error report: " + error.toString());
                                    }
                                });

                    }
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

        // Prepare the player with the media source, resetting its state unless retrying after an error
        mSimpleExoPlayer.prepare(mediaSource, true, mVideoPlaybackErrorCounter <= 0);

        /*
         * Cast manager
         */
        if (Utils.checkGooglePlayServices(this)) {
            try {
                mCastManager = VideoCastManager.getInstance();
            } catch (IllegalStateException e) {
                mCastManager = null;
            }
        } else {
            mCastManager = null;
        }

        // The cast consumer is added here for each new video, in place of the one an earlier video
        // of the same resume added, and removed in onPause(). The route button is only visible
        // while a route is available.
        if (mCastManager != null) {
            mCastManager.addMediaRouterButton(mMediaRouteButton);
            // The previous consumer, or null on the first video, is removed before its replacement
            // is added, so no more than one consumer from this activity stays registered.
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);

            mVideoCastConsumer = new VideoCastConsumerImpl() {
                @Override
                public void onCastAvailabilityChanged(boolean castPresent) {
                    Log.i(TAG, "onCastAvailabilityChanged => " + castPresent);

                    mMediaRouteButton.setVisibility(castPresent ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                    Log.i(TAG, "onApplicationConnected: " + sessionId);

                    mSimpleExoPlayer.setPlayWhenReady(false);
                    mCastManager.startVideoCastControllerActivity(VideoPlaybackActivity.this, mMediaInfo,
                            (int) mSimpleExoPlayer.getCurrentPosition(), true);
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    // handle connection suspension
                    Toast.makeText(VideoPlaybackActivity.this, getString(R.string.connection_temp_lost), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onConnectivityRecovered() {
                    // handle connectivity recovery
                    Toast.makeText(VideoPlaybackActivity.this, getString(R.string.connection_recovered), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMediaLoadResult(int statusCode) {
                    super.onMediaLoadResult(statusCode);
                    // Any status other than SUCCESS disconnects from the cast device.
                    if (statusCode != CastStatusCodes.SUCCESS) {
                        // handle load failure
                        Log.e(TAG, "onMediaLoadResult: " + statusCode);

                        if (mCastManager != null) {
                            mCastManager.disconnect();
                        }
                    }
                }
            };

            mCastManager.addVideoCastConsumer(mVideoCastConsumer);

            // Sets the initial visibility. After that, onCastAvailabilityChanged keeps the button
            // in step.
            mMediaRouteButton.setVisibility(mCastManager.isAnyRouteAvailable() ? View.VISIBLE : View.INVISIBLE);
        }

        // Cleared only when playback is handed to a connected cast device. Otherwise the local
        // player starts below.
        boolean playNow = true;

        /*
         * Check the currently connected device if it has loaded this or another video.
         */
        if (mCastManager != null && mCastManager.isConnected()) {
            try {
                if (mCastManager.isRemoteMediaLoaded()) {
                    // remote media is loaded ...

                    MediaInfo remoteMediaInfo = mCastManager.getRemoteMediaInformation();

                    if (remoteMediaInfo == null) {
                        // we are connected, but no information about we are playing at the moment
                        // => start current media and the cast player, then stop local playback
                        Log.i(TAG, "starting cast - connected, but getRemoteMediaInformation() returned null");
                        mCastManager.startVideoCastControllerActivity(this, mMediaInfo,
                                (int) mSimpleExoPlayer.getCurrentPosition(), true);
                        playNow = false;
                    } else if (remoteMediaInfo.getContentId().compareTo(mMediaInfo.getContentId()) != 0) {
                        // we are connected and remote device has another content loaded then the local player
                        // => start current media and the cast player, then stop local playback
                        Log.i(TAG, "starting cast - connected, but remote media is different than current media");
                        mCastManager.startVideoCastControllerActivity(this, mMediaInfo,
                                (int) mSimpleExoPlayer.getCurrentPosition(), true);
                        playNow = false;
                    } else {
                        // we are connected and the remote device has the very same video loaded
                        // => keep playing locally
                        Log.i(TAG, "not starting cast - current media is already loaded on the remote player");
                    }
                } else {
                    // we are connected and the remote device is idle (no media loaded)
                    // => start current media and the cast player, then stop local playback
                    Log.i(TAG, "starting cast - connected, but no remote media is loaded");
                    mCastManager.startVideoCastControllerActivity(this, mMediaInfo,
                            (int) mSimpleExoPlayer.getCurrentPosition(), true);
                    playNow = false;
                }
            } catch (TransientNetworkDisconnectionException e) {
                Log.e(TAG, "TransientNetworkDisconnectionException thrown when trying to get" +
                        " remote media information", e);
            } catch (NoConnectionException e) {
                Log.e(TAG, "NoConnectionException thrown when trying to get remote" +
                        " media information", e);
            }
        }

        if (playNow) {
            // With ads, playback waits for the Ads settings callback, whose settings are not used
            // here. Without ads it starts at once.
            if (mSelectedVideo.hasAds()) {
                Ads.getInstance(getApplicationContext()).getSettings(new Ads.OnAdsSettingsAvailable() {
                    @Override
                    public void onAdsSettingsAvailable(Ads settings) {
                        mSimpleExoPlayer.setPlayWhenReady(true);
                    }
                });
            } else {
                mSimpleExoPlayer.setPlayWhenReady(true);
            }
        }

        // Created last, against this video's player and track selector, and used by the subtitle
        // picker and updateSubtitleButton.
        textTracksHelper = new TextTracksHelper(mSimpleExoPlayer, trackSelector);
    }

    private void turnOffInfoMode() {
        mInfoModeActive = false;
        Toast.makeText(this, "Info mode turned off", Toast.LENGTH_SHORT).show();
    }

    public void turnOnInfoMode() {
        mInfoModeActive = true;
    }

    /**
     * Clearing the task finishes this activity. The category screen becomes the new task root, so
     * Back does not return here.
     */
    private void redirectVideoLibrary() {
        Intent intent = new Intent(this, TopLevelCategoriesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Log label for a Player state constant. Unknown values give "UNKNOWN".
     */
    private String getStateString(int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_READY:
                return "READY";
            case Player.STATE_ENDED:
                return "ENDED";
        }
        return "UNKNOWN";
    }

    /**
     * Splits ms into hours, minutes, seconds and ms, taking each part off in turn. 3723456 gives
     * "01:02:03.456", while 65000 has no hours and gives "01:05.000". C.TIME_UNSET gives "?".
     */
    private static String getTimeString(long ms) {
        if (ms == C.TIME_UNSET) {
            return "?";
        }
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        ms -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
        ms -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms);
        ms -= TimeUnit.SECONDS.toMillis(seconds);
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, ms);
        } else {
            return String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, ms);
        }
    }

    /**
     * Registered on the application context, and unregistered on the same context below, because
     * the receiver must be removed from the context it was registered with.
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

    /*
     * Audio focus
     */
    @Override
    public boolean isPlaying() {
        return mSimpleExoPlayer != null && mSimpleExoPlayer.getPlayWhenReady();
    }

    @Override
    public void play() {
        if (mSimpleExoPlayer != null && mAudioFocusHelper.requestAudioFocus()) {
            mSimpleExoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        if (!mAudioFocusHelper.shouldPlayOnAudioFocus()) {
            mAudioFocusHelper.abandonAudioFocus();
        }
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void stop() {
        mAudioFocusHelper.abandonAudioFocus();
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.seekTo(0);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setVolume(volume);
        }
    }

    /**
     * Casts every child. The click handler fills the container only with CheckedTextView rows.
     */
    private void uncheckAllSubtitles() {
        int children = pickSubtitlesContainer.getChildCount();

        for (int i = 0; i < children; ++i) {
            CheckedTextView checkedTextView = (CheckedTextView) pickSubtitlesContainer.getChildAt(i);
            checkedTextView.setChecked(false);
        }
    }

    /**
     * Hides the subtitle button when the current tracks have no text track. It is called on track
     * changes and after each subtitle choice.
     */
    private void updateSubtitleButton() {
        pickSubtitlesButton.setVisibility(textTracksHelper.hasTextTracks() ? View.VISIBLE : View.GONE);
    }

    /**
     * Anything other than GONE, including INVISIBLE, counts as open.
     */
    public boolean isPickSubtitlesOpen() {
        return pickSubtitles.getVisibility() != View.GONE;
    }

    /**
     * Shows the description even if it was never hidden, and restores the timeout saved when the
     * picker opened, or 5000 if none was saved.
     */
    public void closePickSubtitles() {
        pickSubtitles.setVisibility(View.GONE);
        mVideoDescription.setVisibility(View.VISIBLE);
        mPlayerView.setControllerShowTimeoutMs(controllerShowTimeoutMs);
    }

    /*
     * Trickplay
     */
    private void fastForwardAutomatic() {
        if (trickPlayHelper != null && trickPlayHelper.isInitialised() && mSimpleExoPlayer != null) {
            int rewindSpeed = trickPlayHelper.getRewindSpeed();
            boolean stop = false;

            if (rewindSpeed <= 0) {
                int fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();

                if(fastForwardSpeed <= 0) {
                    trickPlayHelper.setFastForwardSpeed(1);
                    trickPlaySpeed.setText("x1");
                } else if (fastForwardSpeed == 1) {
                    trickPlayHelper.setFastForwardSpeed(2);
                    trickPlaySpeed.setText("x2");
                } else if (fastForwardSpeed == 2) {
                    trickPlayHelper.setFastForwardSpeed(3);
                    trickPlaySpeed.setText("x3");
                } else {
                    stop = true;
                }
            } else {
                stop = true;
            }

            if (!stop) {
                trickPlaySpeed.setVisibility(View.VISIBLE);
                // Removing before posting restarts the loop at once with the new speed, rather
                // than running two chains.
                automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
                automaticSeekHandler.post(automaticSeekRunnable);
            } else {
                stopAutomaticSeeking();
            }
        }
    }

    /**
     * Mirror of fastForwardAutomatic: the rewind speed steps 1, 2, 3. A fourth press, or a press
     * while fast-forwarding, stops instead.
     */
    private void rewindAutomatic() {
        if (trickPlayHelper != null && trickPlayHelper.isInitialised() && mSimpleExoPlayer != null) {
            int fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();
            boolean stop = false;

            if (fastForwardSpeed <= 0) {
                int rewindSpeed = trickPlayHelper.getRewindSpeed();

                if(rewindSpeed <= 0) {
                    trickPlayHelper.setRewindSpeed(1);
                    trickPlaySpeed.setText("x1");
                } else if (rewindSpeed == 1) {
                    trickPlayHelper.setRewindSpeed(2);
                    trickPlaySpeed.setText("x2");
                } else if (rewindSpeed == 2) {
                    trickPlayHelper.setRewindSpeed(3);
                    trickPlaySpeed.setText("x3");
                } else {
                    stop = true;
                }
            } else {
                stop = true;
            }

            if (!stop) {
                trickPlaySpeed.setVisibility(View.VISIBLE);
                automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
                automaticSeekHandler.post(automaticSeekRunnable);
            } else {
                stopAutomaticSeeking();
            }
        }
    }

    /**
     * Removes the seek runnable and sets both speeds to 0. The runnable reads those speeds, so it
     * would otherwise keep its last direction.
     */
    private void stopAutomaticSeeking() {
        automaticSeekHandler.removeCallbacks(automaticSeekRunnable);

        if (trickPlayHelper != null) {
            trickPlayHelper.setFastForwardSpeed(0);
            trickPlayHelper.setRewindSpeed(0);
            trickPlaySpeed.setVisibility(View.GONE);
        }
    }

    public boolean isTrickPlayStarted() {
        return trickPlayHelper != null && trickPlayHelper.isStarted();
    }

    /**
     * Only acts while trick play is started. With play true and thumbnails loaded, it seeks to the
     * chosen time. In every case it then sets playWhenReady directly rather than through play(),
     * and restores controller auto-show.
     */
    public void stopTrickPlay(boolean play) {
        if (trickPlayHelper != null && trickPlayHelper.isStarted()) {
            stopAutomaticSeeking();
            trickPlayHelper.stop();
            trickPlayContainer.setVisibility(View.GONE);
            mPlayerView.setControllerAutoShow(true);
            mPlayerView.showController();

            if (mSimpleExoPlayer != null) {
                if (play && trickPlayHelper.isInitialised()) {
                    mSimpleExoPlayer.seekTo(trickPlayHelper.getSeekingPosition());
                }

                mSimpleExoPlayer.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Shows "chosen position / duration" while trick play is started and its thumbnails are
     * loaded. Otherwise, and when there is no player, the label is hidden.
     */
    private void updateTrickPlayTimeline() {
        if (mSimpleExoPlayer == null) {
            trickPlayPosition.setVisibility(View.GONE);
        } else  if (trickPlayHelper != null && trickPlayHelper.isInitialised() && trickPlayHelper.isStarted()) {
            trickPlayPosition.setVisibility(View.VISIBLE);
            trickPlayPosition.setText(getString(R.string.trick_play_vod_position, Util.getStringForTime(formatBuilder, formatter, trickPlayHelper.getSeekingPosition()), Util.getStringForTime(formatBuilder, formatter, mSimpleExoPlayer.getDuration())));
        } else {
            trickPlayPosition.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the five frames with thumbnails current-2 through current+2, and out-of-range slots
     * with the transparent drawable. For example, with 10 thumbnails and current index 1, frame 1
     * (index -1) is blank and frames 2 to 5 show 0 to 3. At index 9, frames 4 and 5 are blank.
     */
    private void renderTrickPlay() {
        if (trickPlayHelper != null && trickPlayHelper.isStarted()) {
            long currentPosition = trickPlayHelper.getCurrentPosition();
            long thumbCount = trickPlayHelper.getThumbs().size();

            long seekingPosition = trickPlayHelper.getSeekingPosition();

            updateTrickPlayTimeline();

            // The time bar follows the helper's seek time in ms, not the thumbnail index.
            trickPlayProgress.setPosition(seekingPosition);

            if (currentPosition - 2L >= 0L && currentPosition - 2L < thumbCount) {
                TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int) (currentPosition - 2));
                trickPlayFrame1.setImageBitmap(thumb.getImage());

            } else {
                trickPlayFrame1.setImageDrawable(transparentImage);
            }

            if (currentPosition - 1L >= 0L && currentPosition - 1L < thumbCount) {
                TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int) (currentPosition - 1));
                trickPlayFrame2.setImageBitmap(thumb.getImage());
            } else {
                trickPlayFrame2.setImageDrawable(transparentImage);
            }

            if (currentPosition >= 0L && currentPosition < thumbCount) {
                TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int) (currentPosition));
                trickPlayFrame3.setImageBitmap(thumb.getImage());
            } else {
                trickPlayFrame3.setImageDrawable(transparentImage);
            }

            if (currentPosition + 1L >= 0L && currentPosition + 1L < thumbCount) {
                TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int) (currentPosition + 1));
                trickPlayFrame4.setImageBitmap(thumb.getImage());
            } else {
                trickPlayFrame4.setImageDrawable(transparentImage);
            }

            if (currentPosition + 2L >= 0L && currentPosition + 2L < thumbCount) {
                TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int) (currentPosition + 2));
                trickPlayFrame5.setImageBitmap(thumb.getImage());
            } else {
                trickPlayFrame5.setImageDrawable(transparentImage);
            }
        }
    }

    /**
     * Pauses the player and shows the overlay with a loading spinner, frames hidden and only the
     * play button. The helper is created on first use and reports readiness through its callback.
     * Later calls restart it and call onTrickPlayReady at once.
     */
    private void initTrickPlay(TrickPlayHelper.Callback initCallback) {
        if (mSimpleExoPlayer == null) {
            return;
        }

        trickPlayToggleFrames(View.GONE);
        trickPlayContainer.setVisibility(View.VISIBLE);

        trickPlayPlay.requestFocus();
        trickPlayRewind.setVisibility(View.GONE);
        trickPlayFastForward.setVisibility(View.GONE);

        trickPlayPosition.setText("");

        mSimpleExoPlayer.setPlayWhenReady(false);

        // The duration and the window's offset in its first period come from the player's current
        // timeline window.
        Timeline.Window window = new Timeline.Window();
        Timeline timeline = mSimpleExoPlayer.getCurrentTimeline();

        timeline.getWindow(mSimpleExoPlayer.getCurrentWindowIndex(), window);

        String trickPlayUrl = mSelectedVideo.getTrickPlayUrl();
        long duration = window.getDurationMs();

        trickPlayLoading.setVisibility(View.VISIBLE);

        trickPlayProgress.setDuration(duration);
        trickPlayProgress.setPosition(0L);

        if (trickPlayHelper == null) {
            // The thumbnail URL, offset and duration are taken from the video playing when trick
            // play is first used. Later calls reuse the same helper.
            trickPlayHelper = new TrickPlayHelper(this, trickPlayUrl, window.getPositionInFirstPeriodMs(),
                    duration, trickPlayHelper -> onTrickPlayReady(trickPlayHelper, initCallback)
            );
        } else {
            trickPlayHelper.start();
            onTrickPlayReady(trickPlayHelper, initCallback);
        }
    }

    /**
     * Hides the spinner and shows the five frames only in advanced mode, plus the rewind and
     * fast-forward buttons. It then points the current index at the player's position and calls
     * initCallback last, so any focus request happens after the views are visible.
     */
    private void onTrickPlayReady(TrickPlayHelper trickPlayHelper, TrickPlayHelper.Callback initCallback) {
        trickPlayLoading.setVisibility(View.GONE);
        trickPlayToggleFrames(trickPlayHelper.isAdvanced() ? View.VISIBLE : View.GONE);

        trickPlayRewind.setVisibility(View.VISIBLE);
        trickPlayFastForward.setVisibility(View.VISIBLE);

        // A negative index means no thumbnail matches the playing position, or onPause released
        // the player while the thumbnails loaded; the previous current position is then kept.
        int seekingPosition = mSimpleExoPlayer == null ? -1 : trickPlayHelper.getThumbPositionForTime(mSimpleExoPlayer.getCurrentPosition());

        if (seekingPosition >= 0) {
            trickPlayHelper.setCurrentPosition(seekingPosition);
            renderTrickPlay();
        }

        initCallback.onReady(trickPlayHelper);
    }

    /**
     * All five frame wrappers always get the same visibility.
     */
    private void trickPlayToggleFrames(int visibility) {
        trickPlayFrameController1.setVisibility(visibility);
        trickPlayFrameController2.setVisibility(visibility);
        trickPlayFrameController3.setVisibility(visibility);
        trickPlayFrameController4.setVisibility(visibility);
        trickPlayFrameController5.setVisibility(visibility);
    }

    /**
     * Shared by startTrickPlay, trickPlayRewind and trickPlayFastForward.
     */
    private boolean canStartTrickPlay(boolean needsVisibilityCheck) {
        // Equivalent to (!needsVisibilityCheck || !isControllerVisible). Keys pass true and wait
        // until the controller is hidden, so D-pad keys still work the controller while it shows;
        // the on-screen triggers, clickable only while it shows, pass false. Both need STATE_READY.
        return ((needsVisibilityCheck && !isControllerVisible) || !needsVisibilityCheck) && mSimpleExoPlayer != null && mSimpleExoPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Hides the controller and turns off auto-show so player events cannot bring it back over the
     * overlay. It returns true once trick play starts, even while thumbnails are still loading.
     * Focus then goes to the centre frame in advanced mode, or else to the play button.
     */
    public boolean startTrickPlay(boolean needsVisibilityCheck) {
        if (canStartTrickPlay(needsVisibilityCheck)) {
            mPlayerView.hideController();
            mPlayerView.setControllerAutoShow(false);
            initTrickPlay((trickPlayHelper) -> {
                if (trickPlayHelper.isAdvanced()) {
                    trickPlayFrameController3.requestFocus();
                } else {
                    trickPlayPlay.requestFocus();
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Starts trick play, and once it is ready starts automatic rewind at x1. Rewind gets focus, so
     * further presses raise the speed.
     */
    public boolean trickPlayRewind(boolean needsVisibilityCheck) {
        if (canStartTrickPlay(needsVisibilityCheck)) {
            mPlayerView.hideController();
            mPlayerView.setControllerAutoShow(false);
            initTrickPlay((trickPlayHelper) -> {
                rewindAutomatic();
                trickPlayRewind.requestFocus();
            });

            return true;
        }

        return false;
    }

    /**
     * Starts trick play, and once it is ready starts automatic fast-forward at x1. Fast-forward
     * gets focus, so further presses raise the speed.
     */
    public boolean trickPlayFastForward(boolean needsVisibilityCheck) {
        if (canStartTrickPlay(needsVisibilityCheck)) {
            mPlayerView.hideController();
            mPlayerView.setControllerAutoShow(false);
            initTrickPlay((trickPlayHelper) -> {
                fastForwardAutomatic();
                trickPlayFastForward.requestFocus();
            });

            return true;
        }

        return false;
    }
}
