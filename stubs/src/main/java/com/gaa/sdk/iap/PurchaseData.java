// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): a purchase, read from its JSON. The stand-in has no signing
// key, so purchases it makes carry an empty signature (a check of it fails, as it should).
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseData {
    private final String originalJson;
    private final String signature;
    final JSONObject json;

    public PurchaseData(String jsonPurchaseData, String signature) throws JSONException {
        this.originalJson = jsonPurchaseData;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseData);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    public String getOrderId() { return json.optString("orderId"); }

    public String getPackageName() { return json.optString("packageName"); }

    public String getProductId() { return json.optString("productId"); }

    public long getPurchaseTime() { return json.optLong("purchaseTime"); }

    public boolean isAcknowledged() { return json.optInt("acknowledgeState") == 1; }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public String getBillingKey() { return json.optString("billingKey"); }

    public int getPurchaseState() { return json.optInt("purchaseState"); }

    public int getRecurringState() { return json.optInt("recurringState"); }

    public String getDeveloperPayload() { return json.optString("developerPayload"); }

    @Override
    public String toString() { return "PurchaseData: " + originalJson; }
}
