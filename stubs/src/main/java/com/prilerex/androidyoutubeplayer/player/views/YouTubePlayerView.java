// Stand-in for the web YouTube player's YouTubePlayerView (android-youtube-player, renamed): a
// FrameLayout that shows nothing but its (custom) player UI. Its player calls the listeners on the
// main looper as the IFrame player would: ready after initializePlayer, then video id, buffering and
// playing on loadVideo (video cued on cueVideo), INVALID_PARAMETER_IN_REQUEST for an empty video id.
// As a lifecycle observer it pauses on stop and releases on destroy.
package com.prilerex.androidyoutubeplayer.player.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants.PlayerError;
import com.prilerex.androidyoutubeplayer.player.PlayerConstants.PlayerState;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class YouTubePlayerView extends FrameLayout implements LifecycleEventObserver {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<YouTubePlayerListener> listeners = new LinkedHashSet<>();
    private final Player player = new Player();
    private View defaultUi;
    private final PlayerUiController defaultUiController = new PlayerUiController() {
        @Override public PlayerUiController showUi(boolean show) {
            if (defaultUi != null) defaultUi.setVisibility(show ? VISIBLE : GONE);
            return this;
        }
    };
    private boolean initialized, released, playing;

    public YouTubePlayerView(Context context) { this(context, null); }
    public YouTubePlayerView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        defaultUi = new View(context);
        addView(defaultUi, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * handleNetworkEvents and options are ignored here; the real view watches connectivity and
     * passes the options to the IFrame player.
     */
    public void initializePlayer(YouTubePlayerListener listener, boolean handleNetworkEvents, IFramePlayerOptions options) {
        if (initialized) throw new IllegalStateException("This YouTubePlayerView has already been initialized.");
        initialized = true;
        addYouTubePlayerListener(listener);
        emit(l -> l.onReady(player));
    }

    public YouTubePlayer getYouTubePlayer() { return player; }

    public PlayerUiController getPlayerUiController() { return defaultUiController; }

    /** Replaces the default player UI with the given layout and returns the inflated view. */
    public View inflateCustomPlayerUi(int layoutId) {
        removeView(defaultUi);
        defaultUi = null;
        View ui = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(ui);
        return ui;
    }

    public boolean addYouTubePlayerListener(YouTubePlayerListener listener) {
        return listener != null && listeners.add(listener);
    }

    /**
     * Only resizes the view; the real view also tells its fullscreen listeners.
     */
    public void enterFullScreen() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) return;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(params);
    }

    /** Test hook: the playing video reaches its end (state ENDED). */
    public void simulateVideoEnd() {
        if (!playing) return;
        playing = false;
        emit(l -> l.onStateChange(player, PlayerState.ENDED));
    }

    @Override public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_STOP && playing) {
            playing = false;
            emit(l -> l.onStateChange(player, PlayerState.PAUSED));
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            released = true;
            playing = false;
            listeners.clear();
        }
    }

    private interface Call { void on(YouTubePlayerListener listener); }

    private void emit(Call call) {
        main.post(() -> {
            if (released) return;
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) call.on(l);
        });
    }

    private final class Player implements YouTubePlayer {
        /**
         * startSeconds is ignored; the real player starts at that second.
         */
        @Override public void loadVideo(String videoId, float startSeconds) {
            if (!start(videoId)) return;
            playing = true;
            // onCurrentSecond and onVideoLoadedFraction are never called here, unlike the real
            // player.
            emit(l -> l.onStateChange(player, PlayerState.BUFFERING));
            emit(l -> l.onStateChange(player, PlayerState.PLAYING));
        }

        @Override public void cueVideo(String videoId, float startSeconds) {
            if (start(videoId)) emit(l -> l.onStateChange(player, PlayerState.VIDEO_CUED));
        }

        private boolean start(String videoId) {
            playing = false;
            if (videoId == null || videoId.isEmpty()) {
                emit(l -> l.onError(player, PlayerError.INVALID_PARAMETER_IN_REQUEST));
                return false;
            }
            emit(l -> l.onVideoId(player, videoId));
            return true;
        }
    }
}
