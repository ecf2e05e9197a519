// Stand-in for the Samsung In-App Purchase SDK (not served here): an item the user owns, read from its JSON (keys
// itemId, purchaseId, type).
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends PurchaseVo {
    public OwnedProductVo(String jsonString) { super(jsonString); }

    public String getType() {
        try {
            return new org.json.JSONObject(getJsonString()).optString("type");
        } catch (org.json.JSONException e) {
            return "";
        }
    }
}
