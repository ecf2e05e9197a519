// Stand-in for Google Play Games: com.google.android.gms.games.GamesClient (see Games).
package com.google.android.gms.games;

import android.view.View;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class GamesClient {
    private final GoogleSignInAccount account;

    GamesClient(GoogleSignInAccount account) { this.account = account; }

    /**
     * The view is ignored.
     */
    public Task<Void> setViewForPopups(View view) { return Games.forAccount(account, null); }
}
