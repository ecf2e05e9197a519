// Stand-in for Google Play Games: com.google.android.gms.games.GamesActivityResultCodes.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    private GamesActivityResultCodes() {}

    /** A Games screen closed because the player signed out there. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
