// Stand-in for the AppsFlyer SDK entry point (com.appsflyer.AppsFlyerLib): no network; what the real SDK
// would send is recorded in memory, tagged with the customer user id.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<String> sent = new ArrayList<>();
    private String devKey;
    private String customerUserId;

    public static AppsFlyerLib getInstance() { return INSTANCE; }

    public String getSdkVersion() { return "6-standin"; }

    /** Test hook: what would have been sent, oldest first. */
    public synchronized List<String> sent() { return Collections.unmodifiableList(new ArrayList<>(sent)); }

    private void record(String what) {
        if (devKey == null) { Log.e("AppsFlyer", "AppsFlyer not initialized, dropped: " + what); return; }
        sent.add(customerUserId == null ? what : what + " cuid=" + customerUserId);
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        // The listener is never called here; the SDK reports conversion data to it.
        if (key != null && !key.isEmpty()) devKey = key;
        return this;
    }

    public synchronized void start(Context context) { record("session " + devKey); }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (eventName != null && !eventName.isEmpty()) record("event " + eventName + (eventValues == null || eventValues.isEmpty() ? "" : " " + new TreeMap<>(eventValues)));
    }

    public synchronized void setCustomerUserId(String id) { customerUserId = id; }
}
