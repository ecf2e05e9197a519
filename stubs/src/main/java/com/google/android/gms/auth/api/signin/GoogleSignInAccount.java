// Stand-in for Google Sign-In: com.google.android.gms.auth.api.signin.GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import com.google.android.gms.common.api.Scope;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String id, email, displayName, idToken, serverAuthCode;
    private final Uri photoUrl;
    private final Set<Scope> grantedScopes;

    /** For tests (see GoogleSignIn.setTestAccount); the account has granted no scopes yet. */
    public GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl, String idToken, String serverAuthCode) {
        this(id, email, displayName, photoUrl, idToken, serverAuthCode, Collections.<Scope>emptySet());
    }

    private GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl, String idToken, String serverAuthCode, Set<Scope> scopes) {
        this.id = id; this.email = email; this.displayName = displayName; this.photoUrl = photoUrl;
        this.idToken = idToken; this.serverAuthCode = serverAuthCode; this.grantedScopes = scopes;
    }

    /** The account after the user signed in with these options: their scopes granted, tokens only if asked for. */
    GoogleSignInAccount grant(GoogleSignInOptions o) {
        if (o == null) return this;
        Set<Scope> scopes = new LinkedHashSet<>(grantedScopes);
        scopes.addAll(o.getScopes());
        return new GoogleSignInAccount(id, email, displayName, photoUrl,
                o.idTokenClientId != null ? idToken : null, o.serverClientId != null ? serverAuthCode : null,
                Collections.unmodifiableSet(scopes));
    }

    public String getId() { return id; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public Uri getPhotoUrl() { return photoUrl; }
    public String getIdToken() { return idToken; }
    public String getServerAuthCode() { return serverAuthCode; }
    public Set<Scope> getGrantedScopes() { return grantedScopes; }
}
