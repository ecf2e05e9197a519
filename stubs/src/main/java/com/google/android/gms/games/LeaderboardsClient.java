// Stand-in for Google Play Games: com.google.android.gms.games.LeaderboardsClient (see Games).
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) { this.account = account; }

    public void submitScore(String leaderboardId, long score) { submitScoreImmediate(leaderboardId, score); }
    /**
     * Only checks the account; submits nothing.
     */
    public Task<Void> submitScoreImmediate(String leaderboardId, long score) { return Games.forAccount(account, null); }
    public Task<Intent> getAllLeaderboardsIntent() { return Games.forAccount(account, Games.screen("SHOW_LEADERBOARDS")); }
}
