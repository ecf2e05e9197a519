// Stand-in for the web YouTube player's YouTubePlayerListener (android-youtube-player, renamed).
// No nullability annotations: Kotlin implementations use both nullable and non-null parameter types.
package com.prilerex.androidyoutubeplayer.player.listeners;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;

/**
 * The real listener also reports duration, quality and rate changes.
 */
public interface YouTubePlayerListener {
    void onReady(YouTubePlayer youTubePlayer);
    void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state);
    void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error);
    void onVideoId(YouTubePlayer youTubePlayer, String videoId);
    void onCurrentSecond(YouTubePlayer youTubePlayer, Float second);
    void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction);
}
