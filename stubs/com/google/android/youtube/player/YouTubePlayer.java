// Stand-in for the YouTube player: the player, its provider and its listeners.
package com.google.android.youtube.player;

/**
 * Declares only part of the YouTube Android Player API's YouTubePlayer, which also has cueVideo,
 * setFullscreen and more.
 */
public interface YouTubePlayer {
    void setShowFullscreenButton(boolean show);
    void setPlaybackEventListener(PlaybackEventListener listener);
    void loadVideo(String videoId);
    void play();
    void pause();
    void seekToMillis(int millis);
    int getCurrentTimeMillis();
    void release();

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();
        void onPaused();
        void onStopped();
        void onBuffering(boolean isBuffering);
        void onSeekTo(int newPositionMillis);
    }
}
