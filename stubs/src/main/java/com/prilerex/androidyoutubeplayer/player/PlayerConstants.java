// Stand-in for the web YouTube player's PlayerConstants (open-source android-youtube-player, renamed
// into this namespace).
package com.prilerex.androidyoutubeplayer.player;

public final class PlayerConstants {
    private PlayerConstants() {}

    /**
     * The real enum also has UNKNOWN and UNSTARTED.
     */
    public enum PlayerState { ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED }

    public enum PlayerError { INVALID_PARAMETER_IN_REQUEST }
}
