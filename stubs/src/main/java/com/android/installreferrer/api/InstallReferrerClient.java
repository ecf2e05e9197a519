// Stand-in for the Play Install Referrer library: com.android.installreferrer.api.InstallReferrerClient.
// The app counts as installed from the store with no campaign, so the referrer is the organic one.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {
    public static final class InstallReferrerResponse {
        private InstallReferrerResponse() {}
        public static final int OK = 0;
    }

    private volatile boolean connected;

    private InstallReferrerClient() {}

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = true;
        // Answers OK at once, on this thread; the library answers asynchronously.
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
    }

    public void endConnection() { connected = false; }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        return new ReferrerDetails("utm_source=google-play&utm_medium=organic");
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) { this.context = context; }

        public InstallReferrerClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            return new InstallReferrerClient();
        }
    }
}
