/*
 * Plays one YouTube video in one of two modes. With no connected Cast session it uses a
 * full-screen landscape local player. With a connected session it shows portrait remote controls
 * that send play, pause, stop, seek and rewind commands through ChromecastManager. onCreate reads
 * the video id, icon and title, chooses a mode and starts a once-per-second ticker. The listener
 * registered in onResume switches modes as sessions start or end and syncs the seekbar, time
 * labels and play/pause buttons from cast status; onPause removes it. The seekbar's progress, in
 * seconds, is the shared position handed between local and cast playback.
 */
package com.evdaria.chromecastapps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.lang.ref.WeakReference;

public class FullScreenPlayerActionBarActivity extends AppCompatActivity  implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener {

    private String yt_id, post_icon_url, post_title;
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    /**
     * Progress is the playback position in seconds and max is the duration; both modes read and
     * write it.
     */
    private SeekBar mSeekBar;
    private YouTubePlayerFragment player_fragment;
    private LinearLayout controls;
    private YouTubePlayer youtube_player;
    private ActionBar actionBar;
    /**
     * Decides whether the local player resumes playing when it is shown again; cast content
     * callbacks set it.
     */
    private boolean is_playing = true;
    private Handler seekbar_handler;
    private Runnable seekbar_handler_task;
    private MediaRouteButton mMediaRouteButton;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // A recoverable error shows a dialog whose result comes back through onActivityResult with
        // RECOVERY_DIALOG_REQUEST; any other error only shows a toast.
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            String error = String.format("Player Error: %s", result.toString());
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so the retry runs whatever the dialog's outcome.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(getString(R.string.youtube_player_api_key), this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones onCreate reads, so a recreated activity shows the same video.
        outState.putString("yt_id", yt_id);
        outState.putString("post_icon_url", post_icon_url);
        outState.putString("post_title", post_title);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.full_screen_yt_player);

        actionBar = getSupportActionBar();
        // 0xaa000000 is black with alpha 0xaa, giving a translucent bar over the video.
        actionBar.setBackgroundDrawable(new ColorDrawable(0xaa000000));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        View v = getLayoutInflater().inflate(R.layout.full_screen_yt_actionbar, null);
        actionBar.setCustomView(v);
        TextView mPlayerAppTitle = findViewById(R.id.player_app_title);
        mPlayerAppTitle.setTypeface(ResourcesCompat.getFont(this, R.font.family_bold));

        mMediaRouteButton = findViewById(R.id.media_route_button);

        // Set up the media route button only when Chromecast is available
        if (ChromecastManager.chromecast_available) {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mMediaRouteButton);
        }

        // Without a saved state, take the data from the intent extras
        if (savedInstanceState == null) {
            savedInstanceState = this.getIntent().getExtras();
        }

        // Missing keys yield null strings, which flow on to Glide, the title view and the cast
        // commands.
        yt_id = savedInstanceState.getString("yt_id");
        post_icon_url = savedInstanceState.getString("post_icon_url");
        post_title = savedInstanceState.getString("post_title");

        ((UILApplication) getApplication()).userAction("play_movie", post_title);

        ImageView iv = findViewById(R.id.post_icon);
        Glide.with(this)
                .load(post_icon_url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(iv);
        ((TextView) findViewById(R.id.video_title)).setText(post_title);

        findViewById(R.id.close_player).setOnClickListener(this);

        findViewById(R.id.player_play).setOnClickListener(this);
        findViewById(R.id.player_pause).setOnClickListener(this);
        findViewById(R.id.player_stop).setOnClickListener(this);
        findViewById(R.id.back_30s).setOnClickListener(this);

        mSeekBar = findViewById(R.id.play_seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);

        controls = findViewById(R.id.controls);

        ChromecastManager mChromecastManager = ChromecastManager.getInstance();
        // A connected cast takes the cast path. Any other status, or no Chromecast, plays the
        // video locally.
        if (ChromecastManager.chromecast_available && mChromecastManager.getConnectionStatus() == ChromecastManager.CAST_CONNECTED)
        {
            // A cast from position 0 starts only when the receiver is not already playing this id,
            // so reopening the player for the video being cast keeps its position;
            // updatePlayingBar(0, 0) resets the seekbar and hides the time labels.
            if ((mChromecastManager.getCurrentYoutubeId() == null) || (!mChromecastManager.getCurrentYoutubeId().equals(yt_id)))
            {
                updatePlayingBar(0, 0);
                ChromecastManager.sendCastPlay(yt_id, 0);
            }

            showCastMode(true);
        }
        else
        {
            startLocalPlayerFragmentAndHideCastMode();
        }

        // The ticker runs in both modes, but it only advances while the pause button is visible.
        startSeekbarUpdateHandler();
    }


    private void startLocalPlayerFragmentAndHideCastMode()
    {
        // Skips the switch only when the screen is already in local mode (controls gone and
        // landscape), so a repeated session-ended callback does not redo the setup.
        if (controls.getVisibility() != View.GONE || getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            WeakReference<FullScreenPlayerActionBarActivity> activityRef = new WeakReference<>(FullScreenPlayerActionBarActivity.this);
            // When the system bars reappear (visibility 0, SYSTEM_UI_FLAG_VISIBLE), the local
            // player pauses; onPlaying hides the navigation bar, so this pauses on the user's
            // first touch.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    FullScreenPlayerActionBarActivity activity = activityRef.get();
                    if (activity == null) return;

                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && activity.youtube_player != null)
                        activity.youtube_player.pause(); //handle the pause if it makes sense.
                }
            });

            controls.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ((ImageView) findViewById(R.id.close_player)).setImageResource(R.drawable.ic_arrow_back_white_24dp);

            // On first use the fragment is found and initialized, and onInitializationSuccess
            // loads the video later. Afterwards the player resumes at the seekbar's position:
            // progress 95 seeks to 95000 ms, and play follows only if is_playing.
            if (player_fragment == null) {
                player_fragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.player_fragment);
                player_fragment.initialize(getString(R.string.youtube_player_api_key), this);
            } else if (youtube_player != null) {
                player_fragment.getView().setVisibility(View.VISIBLE);
                youtube_player.seekToMillis(mSeekBar.getProgress() * 1000);
                if (is_playing)
                    youtube_player.play();
            }
        }
    }


    private void pauseLocalPlayerFragmentAndShowCastMode(boolean showCastMode)
    {
        ((ImageView) findViewById(R.id.close_player)).setImageResource(R.drawable.ic_expand_more_white_24dp);
        if (player_fragment != null && youtube_player != null) {
            youtube_player.pause();
            // Local mode never sets the max, so it is raised to hold the position, or setProgress
            // would clamp it and casting would start earlier.
            mSeekBar.setMax(Math.max(mSeekBar.getMax(), youtube_player.getCurrentTimeMillis()/1000));
            // getCurrentTimeMillis()/1000 truncates, so 125400 ms becomes 125 s; a total of 0
            // hides the time labels.
            updatePlayingBar(youtube_player.getCurrentTimeMillis()/1000, 0);
        }

        if (showCastMode) {
            ChromecastManager.getInstance();
            // Cast playback resumes from the second just taken from the local player.
            ChromecastManager.sendCastPlay(yt_id, mSeekBar.getProgress());
        }

        showCastMode(showCastMode);
    }


    /**
     * Sets the portrait control layout: clears full screen, requests portrait, hides the local
     * player's view if it exists and shows the cast controls.
     */
    private void showCastMode(boolean isCasting)
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (player_fragment != null) {
            player_fragment.getView().setVisibility(View.GONE);
        }
        controls.setVisibility(View.VISIBLE);
    }


    private void updatePlayingBar(int time_played, int total_time)
    {
        // For example, 70 played of 300 gives 230 remaining; with a total of 0 the labels are
        // hidden, because the remaining time would be negative.
        final int time_remaining = total_time - time_played;

        TextView time_played_view = findViewById(R.id.time_played);
        TextView time_remaining_view = findViewById(R.id.time_remaining);

        if (total_time > 0) {
            time_played_view.setVisibility(View.VISIBLE);
            time_remaining_view.setVisibility(View.VISIBLE);
        }
        else
        {
            time_played_view.setVisibility(View.INVISIBLE);
            time_remaining_view.setVisibility(View.INVISIBLE);
        }
        time_played_view.setText(UILApplication.getTimeFromSeconds(time_played));
        time_remaining_view.setText(UILApplication.getTimeFromSeconds(time_remaining));


        // setProgress clamps to the current max, so callers raise the max first when the position
        // may exceed it.
        mSeekBar.setProgress(time_played);
        mSeekBar.refreshDrawableState();
    }


    private void startSeekbarUpdateHandler()
    {
        // The runnable holds only a weak reference, so the queued task does not keep a finished
        // activity alive.
        WeakReference<FullScreenPlayerActionBarActivity> activityRef = new WeakReference<>(FullScreenPlayerActionBarActivity.this);

        seekbar_handler = new Handler();
        seekbar_handler_task = new Runnable() {
            @Override
            public void run() {
                FullScreenPlayerActionBarActivity activity = activityRef.get();
                if (activity == null) return;

                // A visible pause button means cast content is playing (onContentPlaying sets it),
                // so the bar moves one second per tick between status updates, for example 41 of
                // 300 becomes 42.
                if (activity.findViewById(R.id.player_pause).getVisibility() == View.VISIBLE)
                    activity.updatePlayingBar(activity.mSeekBar.getProgress() + 1, activity.mSeekBar.getMax());

                // Reschedules itself every 1000 ms until onDestroy removes the callback.
                activity.seekbar_handler.postDelayed(this, 1000);
            }
        };
        // The first tick runs right away instead of after one second.
        seekbar_handler_task.run();
    }


    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

        youtube_player = player;

        youtube_player.setShowFullscreenButton(false);
        youtube_player.setPlaybackEventListener(this);
        /* Start buffering **/
        youtube_player.loadVideo(yt_id);
    }


    @Override
    public void onResume() {
        super.onResume();

        WeakReference<FullScreenPlayerActionBarActivity> activityRef = new WeakReference<>(FullScreenPlayerActionBarActivity.this);
        // A new listener is built on each resume and replaces the previous one in
        // ChromecastManager.
        ChromecastManagerListener listener = new ChromecastManagerListener() {
            @Override
            public void onSessionStarted() {
                super.onSessionStarted();

                FullScreenPlayerActionBarActivity activity = activityRef.get();
                if (activity == null) return;

                // A new session pauses local playback and casts from the current seekbar second.
                activity.pauseLocalPlayerFragmentAndShowCastMode(true);
            }

            @Override
            public void onSessionEnded() {
                super.onSessionEnded();

                FullScreenPlayerActionBarActivity activity = activityRef.get();
                if (activity == null) return;

                activity.startLocalPlayerFragmentAndHideCastMode();
            }

            @Override
            public void onContentPlaying(int currentTime, int duration) {
                super.onContentPlaying(currentTime, duration);

                FullScreenPlayerActionBarActivity activity = activityRef.get();
                if (activity == null) return;

                // The max is set before updatePlayingBar so the position is not clamped to an
                // older, smaller duration.
                activity.mSeekBar.setMax(duration);
                activity.updatePlayingBar(currentTime, duration);
                activity.findViewById(R.id.player_play).setVisibility(View.GONE);
                activity.findViewById(R.id.player_pause).setVisibility(View.VISIBLE);

                activity.is_playing = true;
            }

            @Override
            public void onContentPaused(int position, int duration) {
                super.onContentPaused(position, duration);

                FullScreenPlayerActionBarActivity activity = activityRef.get();
                if (activity == null) return;

                activity.mSeekBar.setMax(duration);
                activity.updatePlayingBar(position, duration);
                activity.findViewById(R.id.player_play).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.player_pause).setVisibility(View.GONE);

                activity.is_playing = false;
            }

            @Override
            public void onContentEnded() {
                super.onContentEnded();

                FullScreenPlayerActionBarActivity activity = activityRef.get();
                if (activity == null) return;

                // Ended content resets the position to 0 and hides the time labels.
                activity.updatePlayingBar(0, 0);
                activity.findViewById(R.id.player_play).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.player_pause).setVisibility(View.GONE);

                activity.is_playing = false;
            }
        };
        ChromecastManager.getInstance().setListener(listener);
    }


    @Override
    public void onPause() {
        // Removing the listener before the activity pauses stops cast callbacks from changing
        // views while it is not in front.
        ChromecastManager.removeListener();
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releasing the player frees the YouTube player's resources; the fragment stays attached
        // until the activity goes away.
        if (youtube_player != null)
        {
            youtube_player.release();
            youtube_player = null;
        }
        actionBar.setCustomView(null);
        actionBar = null;
        // Without this the ticker would keep posting itself every second after the activity is
        // destroyed.
        seekbar_handler.removeCallbacks(seekbar_handler_task);
        seekbar_handler_task = null;
        seekbar_handler = null;
    }


    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.player_fragment);
    }

    @Override
    public void onBuffering(boolean isBuffering) {}

    @Override
    public void onPaused() {
        // The playback callbacks can arrive after onDestroy has set actionBar to null, so each one
        // checks it first.
        if (actionBar == null) return;

        actionBar.show();
    }

    @Override
    public void onPlaying() {
        if (actionBar == null) return;

        actionBar.hide();
        // Hiding the navigation bar triggers the visibility listener later, when the user brings
        // the bars back, which pauses playback and then shows the action bar through onPaused.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    @Override
    public void onStopped() {
        if (actionBar == null) return;

        actionBar.show();
    }

    @Override
    public void onSeekTo(int i) {}


    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.player_play:
                // Play always sends a cast command from the seekbar's current second, even in
                // local mode.
                ChromecastManager.sendCastPlay(yt_id, mSeekBar.getProgress());
                break;

            case R.id.player_pause:
                ChromecastManager.sendCastPause();
                break;

            case R.id.player_stop:
                ChromecastManager.sendCastStop();
                break;

            case R.id.back_30s:
                ChromecastManager.sendCastBack(30);
                break;

            case R.id.close_player:

                // The activity finishes first; any exception from overriding the transition is
                // ignored so closing still goes ahead.
                finish();
                try {
                    ((Activity) v.getContext()).overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                }
                catch (Exception e)
                {
                }
        }

    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the labels here; updatePlayingBar's own setProgress passes
        // fromUser false, so it does not loop back.
        if (fromUser)
            updatePlayingBar(progress, seekBar.getMax());
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}



    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ChromecastManager.getInstance();
        // The seek is sent once, when the finger lifts, not on every drag step.
        ChromecastManager.sendCastSeek(seekBar.getProgress());
    }
}
