// Stand-in for Google Play Games: com.google.android.gms.games.AchievementsClient (see Games).
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) { this.account = account; }

    public void reveal(String id) { revealImmediate(id); }
    /**
     * Only checks the account; the real call records it.
     */
    public Task<Void> revealImmediate(String id) { return Games.forAccount(account, null); }
    public void unlock(String id) { unlockImmediate(id); }
    public Task<Void> unlockImmediate(String id) { return Games.forAccount(account, null); }
    public void increment(String id, int numSteps) { incrementImmediate(id, numSteps); }
    public Task<Void> incrementImmediate(String id, int numSteps) { return Games.forAccount(account, null); }
    public Task<Intent> getAchievementsIntent() { return Games.forAccount(account, Games.screen("SHOW_ACHIEVEMENTS")); }
}
