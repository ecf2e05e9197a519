// Stand-in for the Singular SDK entry point (com.singular.sdk.Singular): no network; what the real SDK
// would send is recorded in memory, tagged with the custom user id.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Singular {
    private static final List<String> sent = new ArrayList<>();
    private static SingularConfig config;
    private static String customUserId;

    private Singular() {}

    /** Test hook: what would have been sent, oldest first. */
    public static synchronized List<String> sent() { return Collections.unmodifiableList(new ArrayList<>(sent)); }

    static synchronized void record(String what) {
        if (config == null) { Log.e("Singular", "Singular not initialized, dropped: " + what); return; }
        sent.add(customUserId == null ? what : what + " cuid=" + customUserId);
    }

    public static synchronized void init(Context context, SingularConfig singularConfig) {
        if (singularConfig == null || !singularConfig.isValid()) { Log.e("Singular", "invalid config"); return; }
        config = singularConfig;
        record("session " + singularConfig.apiKey);
    }

    public static void trackingUnder13() { record("tracking_under_13"); }

    public static void event(String name) {
        if (name != null && !name.isEmpty()) record("event " + name);
    }

    public static void revenue(String currency, double amount, String productSKU, String productName,
                                  String productCategory, int productQuantity, double productPrice) {
        record("revenue " + amount + " " + currency + " sku=" + productSKU + " name=" + productName
                + " category=" + productCategory + " quantity=" + productQuantity + " price=" + productPrice);
    }

    public static synchronized void setCustomUserId(String id) { customUserId = id; }

    public static synchronized void unsetCustomUserId() { customUserId = null; }
}
