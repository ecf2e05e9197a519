// Stand-in for com.google.android.youtube.player.YouTubePlayerView (YouTube Android Player API): shows
// nothing; its player calls the listeners on the main looper in the order a real load would
// (loading, loaded, video started, playing), and reports NOT_PLAYABLE for an empty video id.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final Handler main = new Handler(Looper.getMainLooper());
    private Player player;

    public YouTubePlayerView(Context context) { super(context); }
    public YouTubePlayerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Any context is accepted here, unlike the real view, which throws IllegalStateException
        // unless its context is a YouTubeBaseActivity.
        if (getContext() instanceof YouTubeBaseActivity) ((YouTubeBaseActivity) getContext()).playerViews.add(this);
        main.post(() -> {
            if (developerKey == null || developerKey.trim().isEmpty()) {
                listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            } else {
                player = new Player();
                listener.onInitializationSuccess(this, player, false);
            }
        });
    }

    /** Test hook: the loaded video plays to its end (video ended, then stopped). */
    public void simulateVideoEnd() { if (player != null) player.end(); }

    void pausePlayer() { if (player != null) player.pause(); }

    private final class Player implements YouTubePlayer {
        OnFullscreenListener fullscreenListener;
        PlaybackEventListener events;
        PlayerStateChangeListener states;
        boolean fullscreen, released, playing;
        String videoId;

        void emit(Runnable step) { main.post(() -> { if (!released) step.run(); }); }

        private void check() { if (released) throw new IllegalStateException("This YouTubePlayer has been released"); }

        @Override public void setOnFullscreenListener(OnFullscreenListener listener) { check(); fullscreenListener = listener; }
        @Override public void setPlaybackEventListener(PlaybackEventListener listener) { check(); events = listener; }
        @Override public void setPlayerStateChangeListener(PlayerStateChangeListener listener) { check(); states = listener; }
        /**
         * Ignored here; the real player changes its controls.
         */
        @Override public void setPlayerStyle(PlayerStyle playerStyle) { check(); }
        /**
         * Ignored here; the real player changes its fullscreen behaviour.
         */
        @Override public void addFullscreenControlFlag(int flag) { check(); }

        @Override public void setFullscreen(boolean on) {
            check();
            if (fullscreen == on) return;
            fullscreen = on;
            emit(() -> { if (fullscreenListener != null) fullscreenListener.onFullscreen(on); });
        }

        @Override public void loadVideo(String id) {
            check();
            playing = false;
            emit(() -> { if (states != null) states.onLoading(); });
            if (id == null || id.isEmpty()) {
                videoId = null;
                emit(() -> { if (states != null) states.onError(ErrorReason.NOT_PLAYABLE); });
                return;
            }
            videoId = id;
            playing = true;
            emit(() -> { if (states != null) states.onLoaded(id); });
            emit(() -> { if (states != null) states.onVideoStarted(); });
            emit(() -> { if (events != null) events.onPlaying(); });
        }

        @Override public void play() {
            check();
            if (videoId == null || playing) return;
            playing = true;
            emit(() -> { if (events != null) events.onPlaying(); });
        }

        void pause() {
            if (!playing) return;
            playing = false;
            emit(() -> { if (events != null) events.onPaused(); });
        }

        void end() {
            if (!playing) return;
            playing = false;
            emit(() -> { if (states != null) states.onVideoEnded(); });
            emit(() -> { if (events != null) events.onStopped(); });
        }

        @Override public void release() {
            released = true;
            playing = false;
            if (getContext() instanceof YouTubeBaseActivity) ((YouTubeBaseActivity) getContext()).playerViews.remove(YouTubePlayerView.this);
        }
    }
}
