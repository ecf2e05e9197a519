// Stand-in for Google Play Games: com.google.android.gms.games.Games, both the older GoogleApiClient
// API (API, SCOPE_GAMES, signOut, Achievements, Leaderboards, Videos) and the client getters.
// No Games server stands behind it: calls succeed only for the account signed in now, and the
// screens are plain intents for the host to start.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Games {
    private Games() {}

    public static final Api<Void> API = new Api<>("Games.API", true);
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) { return new AchievementsClient(account); }
    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) { return new LeaderboardsClient(account); }
    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) { return new GamesClient(account); }
    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) { return new PlayersClient(account); }

    public static void signOut(GoogleApiClient client) {
        connected(client);
        Auth.GoogleSignInApi.signOut(client);
    }

    public static final class Achievements {
        private Achievements() {}
        /**
         * These only check the connection; nothing is recorded, unlike the real Games calls.
         */
        public static void reveal(GoogleApiClient client, String id) { connected(client); }
        public static void unlock(GoogleApiClient client, String id) { connected(client); }
        public static void increment(GoogleApiClient client, String id, int steps) { connected(client); }
        public static Intent getAchievementsIntent(GoogleApiClient client) { connected(client); return screen("SHOW_ACHIEVEMENTS"); }
    }

    public static final class Leaderboards {
        private Leaderboards() {}
        /**
         * Checks the connection only; the score is not submitted.
         */
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) { connected(client); }
        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) { connected(client); return screen("SHOW_LEADERBOARDS"); }
    }

    public static final class Videos {
        private Videos() {}
        public static Intent getCaptureOverlayIntent(GoogleApiClient client) { connected(client); return screen("SHOW_CAPTURE_OVERLAY"); }
    }

    static Intent screen(String name) { return new Intent("com.google.android.gms.games." + name); }

    private static void connected(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) throw new IllegalStateException("GoogleApiClient is not connected to Games.API");
    }

    /** result when the account is still the signed-in one, else a SIGN_IN_REQUIRED failure. */
    static <T> Task<T> forAccount(GoogleSignInAccount account, T result) {
        GoogleSignInAccount now = GoogleSignIn.getLastSignedInAccount(null);
        if (now == null || account == null || !String.valueOf(now.getId()).equals(account.getId())) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Account is not signed in")));
        }
        return Tasks.forResult(result);
    }
}
