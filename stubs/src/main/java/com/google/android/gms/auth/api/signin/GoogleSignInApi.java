// Stand-in for Google Sign-In: com.google.android.gms.auth.api.signin.GoogleSignInApi (Auth.GoogleSignInApi, older form).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return GoogleSignIn.signInIntent(client.getApiOptions(Auth.GOOGLE_SIGN_IN_API));
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // Ignores data; the real API reads its result there.
        GoogleSignInAccount account = GoogleSignIn.chooseAccount();
        return new GoogleSignInResult(account, account != null ? new Status(CommonStatusCodes.SUCCESS) : GoogleSignIn.cancelled());
    }

    public Status signOut(GoogleApiClient client) {
        GoogleSignIn.signedIn = null;
        return new Status(CommonStatusCodes.SUCCESS);
    }
}
