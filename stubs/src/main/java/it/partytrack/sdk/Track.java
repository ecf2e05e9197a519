// Stand-in for the PartyTrack SDK entry point (it.partytrack.sdk.Track): no network; what the real SDK
// would send is recorded in memory, and logged in debug mode.
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Track {
    private static final List<String> sent = new ArrayList<>();
    private static boolean debug;
    private static boolean adOptimize = true;
    private static boolean started;

    private Track() {}

    /** Test hook: what would have been sent, oldest first. */
    public static synchronized List<String> sent() { return Collections.unmodifiableList(new ArrayList<>(sent)); }

    static synchronized void record(String what) {
        if (!started) { Log.e("PartyTrack", "not started, dropped: " + what); return; }
        if (debug) Log.d("PartyTrack", what);
        sent.add(what);
    }

    public static synchronized void setDebugMode(boolean debugMode) { debug = debugMode; }

    public static synchronized void disableAdvertisementOptimize() { adOptimize = false; }

    public static synchronized void start(Context context, int appId, String appKey) {
        if (appId <= 0 || appKey == null || appKey.isEmpty()) throw new IllegalArgumentException("PartyTrack app id/key");
        started = true;
        record("start " + appId + (adOptimize ? "" : " no-ad-optimize"));
    }

    public static void event(String eventName) { record("event " + eventName); }

    public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
        record("payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " x" + itemNum);
    }
}
