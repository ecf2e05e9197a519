// Stand-in for Google Play Billing Library 5.x (not served here): a purchase, read from its JSON. The stand-in
// has no signing key, so purchases it makes carry an empty signature (a server check of it fails, as it should).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        private PurchaseState() {}

        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    public String getOrderId() { return json.optString("orderId"); }

    public String getPackageName() { return json.optString("packageName"); }

    public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }

    public long getPurchaseTime() { return json.optLong("purchaseTime"); }

    /**
     * Gives the raw JSON value, 0 if absent; the library maps raw 4 to PENDING and all else to
     * PURCHASED.
     */
    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE); }

    public String getDeveloperPayload() { return json.optString("developerPayload"); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged"); }

    public AccountIdentifiers getAccountIdentifiers() {
        String id = json.optString("obfuscatedAccountId", null);
        return id == null ? null : new AccountIdentifiers(id);
    }

    @Override
    public String toString() { return "Purchase. Json: " + originalJson; }
}
