// Stand-in for Google Play services ads identifier: com.google.android.gms.ads.identifier.AdvertisingIdClient.
// One random advertising id per process; ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    /** A blocking call: refused on the main thread. */
    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        return new Info(ID, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) { this.id = id; this.limitAdTracking = limitAdTracking; }

        public String getId() { return id; }
        public boolean isLimitAdTrackingEnabled() { return limitAdTracking; }
    }
}
