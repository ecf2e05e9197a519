// Stand-in for the Adjust Android SDK 4.x entry point (com.adjust.sdk.Adjust): no network; what the
// real SDK would send is recorded in memory, session callback parameters attached to each event.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Adjust {
    private static final List<String> sent = new ArrayList<>();
    private static final Map<String, String> sessionParameters = new TreeMap<>();
    private static AdjustConfig config;
    private static boolean sessionStarted;

    private Adjust() {}

    public static String getSdkVersion() { return "android4-standin"; }

    /** Test hook: what would have been sent, oldest first. */
    public static synchronized List<String> sent() { return Collections.unmodifiableList(new ArrayList<>(sent)); }

    static synchronized void record(String what) {
        if (config == null) { Log.e("Adjust", "Adjust not initialized, dropped: " + what); return; }
        sent.add(sessionParameters.isEmpty() ? what : what + " session=" + sessionParameters);
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (config != null) { Log.w("Adjust", "Adjust already initialized"); return; }
        config = adjustConfig;
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        if (key != null && value != null && !key.isEmpty() && !value.isEmpty()) sessionParameters.put(key, value);
    }

    public static synchronized void removeSessionCallbackParameter(String key) { sessionParameters.remove(key); }

    public static void setPushToken(String token, Context context) {
        if (token != null && !token.isEmpty()) record("push_token " + token);
    }

    public static void trackEvent(AdjustEvent event) {
        if (event == null || !event.isValid()) { Log.e("Adjust", "Invalid event, not tracked"); return; }
        record(event.toString());
    }

    public static synchronized void onResume() {
        if (config != null && !sessionStarted) { sessionStarted = true; record("session " + config); }
    }

    /**
     * This does nothing here, whereas the Adjust SDK uses it to pause session tracking.
     */
    public static void onPause() {}
}
