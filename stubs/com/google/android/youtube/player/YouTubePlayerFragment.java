// Stand-in for the YouTube player: a fragment with an empty frame and a player that
// renders nothing but keeps its position (moving with SystemClock while playing) and play state.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private Player player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored and initializing always succeeds with wasRestored false; a
        // player survives a second initialize unless released.
        if (player == null || player.released) player = new Player();
        final YouTubePlayer.Provider provider = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(provider, player, false);
            }
        });
    }

    private static class Player implements YouTubePlayer {
        private PlaybackEventListener listener;
        private String video_id;
        private boolean playing = false, released = false;
        private int position_ms = 0;
        private long playing_since;

        @Override
        public void setShowFullscreenButton(boolean show) {}

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            if (playing && listener != null) listener.onStopped();
            video_id = videoId;
            position_ms = 0;
            playing = false;
            play();
        }

        @Override
        public void play() {
            // A released player quietly ignores play here, where the real player throws
            // IllegalStateException once released.
            if (playing || video_id == null || released) return;
            playing = true;
            playing_since = SystemClock.elapsedRealtime();
            if (listener != null) listener.onPlaying();
        }

        @Override
        public void pause() {
            if (!playing) return;
            position_ms = getCurrentTimeMillis();
            playing = false;
            if (listener != null) listener.onPaused();
        }

        @Override
        public void seekToMillis(int millis) {
            position_ms = millis;
            playing_since = SystemClock.elapsedRealtime();
            if (listener != null) listener.onSeekTo(millis);
        }

        @Override
        public int getCurrentTimeMillis() {
            return playing ? position_ms + (int) (SystemClock.elapsedRealtime() - playing_since) : position_ms;
        }

        @Override
        public void release() {
            position_ms = getCurrentTimeMillis();
            playing = false;
            released = true;
            listener = null;
        }
    }
}
