// Stand-in for Google Sign-In: com.google.android.gms.auth.api.signin.GoogleSignInOptions (+ Builder).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new Builder().addScope(new Scope("https://www.googleapis.com/auth/games_lite")).build();

    private final Set<Scope> scopes;
    final String idTokenClientId, serverClientId;

    private GoogleSignInOptions(Builder b) {
        scopes = Collections.unmodifiableSet(new LinkedHashSet<>(b.scopes));
        idTokenClientId = b.idTokenClientId;
        serverClientId = b.serverClientId;
    }

    public Set<Scope> getScopes() { return scopes; }
    public Scope[] getScopeArray() { return scopes.toArray(new Scope[0]); }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();
        private String idTokenClientId, serverClientId;

        /**
         * Private, unlike the real public constructor.
         */
        private Builder() {}

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            idTokenClientId = options.idTokenClientId;
            serverClientId = options.serverClientId;
        }

        public Builder addScope(Scope scope) { scopes.add(scope); return this; }
        public Builder requestId() { return addScope(new Scope("openid")); }
        public Builder requestEmail() { return addScope(new Scope("email")); }
        public Builder requestProfile() { return addScope(new Scope("profile")); }
        /**
         * Unchecked against requestServerAuthCode; the real builder rejects two different server
         * client ids.
         */
        public Builder requestIdToken(String serverClientId) { idTokenClientId = serverClientId; return this; }
        public Builder requestServerAuthCode(String serverClientId) { this.serverClientId = serverClientId; return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(this); }
    }
}
