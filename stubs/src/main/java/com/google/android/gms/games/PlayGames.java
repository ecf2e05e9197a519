// Stand-in for Google Play Games v2: com.google.android.gms.games.PlayGames, the entry class whose
// presence tells the SDK that the v2 Games library is in the app (ConfigurationImpl.canAccessGoogleGamesV2).
package com.google.android.gms.games;

public final class PlayGames {
    private PlayGames() {}
}
