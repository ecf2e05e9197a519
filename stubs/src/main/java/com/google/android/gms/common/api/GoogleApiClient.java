// Stand-in for Google Play services: com.google.android.gms.common.api.GoogleApiClient (the older connection API).
// Connecting succeeds when no added API needs sign-in or a Google account is signed in; otherwise it
// fails with SIGN_IN_REQUIRED, whose resolution is the sign-in screen. Callbacks run at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;

    private GoogleApiClient(Builder b) {
        context = b.context;
        apis = b.apis;
        callbacks = b.callbacks;
        failedListeners = b.failedListeners;
    }

    /** The options given with addApi(api, options), or null. */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) { return (O) apis.get(api); }

    public void connect(int signInMode) {
        if (connected) return;
        boolean needsSignIn = false;
        for (Api<?> api : apis.keySet()) needsSignIn |= api.requiresSignIn();
        if (needsSignIn && GoogleSignIn.getLastSignedInAccount(context) == null) {
            Intent signIn = new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(context.getPackageName());
            ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
            for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) l.onConnectionFailed(result);
            return;
        }
        connected = true;
        for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
    }

    public void disconnect() { connected = false; }
    public boolean isConnected() { return connected; }
    /**
     * Always false; the real client is true while connecting.
     */
    public boolean isConnecting() { return false; }
    public boolean hasConnectedApi(Api<?> api) { return connected && apis.containsKey(api); }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) { this.context = context; }

        public Builder addApi(Api<?> api) { apis.put(api, null); return this; }
        public <O> Builder addApi(Api<O> api, O options) { apis.put(api, options); return this; }
        /**
         * Dropped; the real builder requests this scope at sign-in.
         */
        public Builder addScope(Scope scope) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks c) { callbacks.add(c); return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { failedListeners.add(l); return this; }
        /**
         * Ignored; the real builder places Games pop-ups over this view.
         */
        public Builder setViewForPopups(View view) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }
}
