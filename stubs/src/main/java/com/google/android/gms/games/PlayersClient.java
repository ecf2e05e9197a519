// Stand-in for Google Play Games: com.google.android.gms.games.PlayersClient (see Games).
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) { this.account = account; }

    /** A Games player id of its own, stable for the account. */
    public Task<String> getCurrentPlayerId() {
        // Made from the account id, not fetched.
        String id = "g" + UUID.nameUUIDFromBytes(("player:" + account.getId()).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return Games.forAccount(account, id);
    }
}
