// Stand-in for com.google.android.youtube.player.YouTubePlayer (YouTube Android Player API): the
// player interface and its listeners; YouTubePlayerView holds the implementation.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void setOnFullscreenListener(OnFullscreenListener listener);
    void setFullscreen(boolean fullscreen);
    void setPlaybackEventListener(PlaybackEventListener listener);
    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
    void setPlayerStyle(PlayerStyle style);
    void addFullscreenControlFlag(int flag);
    void loadVideo(String videoId);
    void play();
    void release();

    /**
     * The real PlayerStyle also has DEFAULT and CHROMELESS.
     */
    enum PlayerStyle { MINIMAL }

    enum ErrorReason { NOT_PLAYABLE }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    interface PlaybackEventListener {
        void onPlaying();
        void onPaused();
        void onStopped();
        void onBuffering(boolean isBuffering);
        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();
        void onLoaded(String videoId);
        void onAdStarted();
        void onVideoStarted();
        void onVideoEnded();
        void onError(ErrorReason reason);
    }
}
