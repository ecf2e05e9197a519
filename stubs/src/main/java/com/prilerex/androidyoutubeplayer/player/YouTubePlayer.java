// Stand-in for the web YouTube player's YouTubePlayer (android-youtube-player, renamed); views.YouTubePlayerView
// holds the implementation.
package com.prilerex.androidyoutubeplayer.player;

/**
 * The real interface also has play, pause and seekTo.
 */
public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);
    void cueVideo(String videoId, float startSeconds);
}
