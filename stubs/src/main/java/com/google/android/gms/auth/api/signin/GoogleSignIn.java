// Stand-in for Google Sign-In: com.google.android.gms.auth.api.signin.GoogleSignIn.
// The device starts with no Google account: silent sign-in fails with SIGN_IN_REQUIRED and the
// sign-in screen comes back cancelled. A test's own setTestAccount(...) puts a signed-in account on
// the device; the sign-in screen then picks that account again after a sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Arrays;

public final class GoogleSignIn {
    /** Action of the sign-in screen intent this stand-in hands out. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static volatile GoogleSignInAccount testAccount;
    static volatile GoogleSignInAccount signedIn;
    static volatile GoogleSignInOptions requested;

    private GoogleSignIn() {}

    /** Test hook: the account the user has on the device (signed in now), or null for none. */
    public static void setTestAccount(GoogleSignInAccount account) { testAccount = account; signedIn = account; }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) { return signedIn; }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = chooseAccount();
        return account != null ? Tasks.forResult(account) : Tasks.forException(new ApiException(cancelled()));
    }

    static Intent signInIntent(GoogleSignInOptions options) {
        requested = options;
        return new Intent(ACTION_SIGN_IN);
    }

    /** What the user does on the sign-in screen: picks the test account, or backs out when there is none. */
    static GoogleSignInAccount chooseAccount() {
        GoogleSignInAccount account = testAccount;
        if (account != null) signedIn = account = account.grant(requested);
        return account;
    }

    static Status cancelled() { return new Status(CommonStatusCodes.CANCELED, "Sign-in cancelled by the user"); }
}
