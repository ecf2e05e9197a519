// Stand-in for com.google.android.youtube.player.YouTubeInitializationResult (YouTube Android Player API).
package com.google.android.youtube.player;

/**
 * The real enum also has SUCCESS, SERVICE_MISSING, NETWORK_ERROR and more.
 */
public enum YouTubeInitializationResult {
    DEVELOPER_KEY_INVALID
}
