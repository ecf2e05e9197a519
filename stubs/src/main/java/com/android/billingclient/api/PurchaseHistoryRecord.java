// Stand-in for Google Play Billing Library 5.x (not served here): a past purchase, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    /**
     * Only productId is read; the library also reads a productIds array.
     */
    public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }

    @Override
    public String toString() { return "PurchaseHistoryRecord. Json: " + originalJson; }
}
