// Stand-in for the Samsung In-App Purchase SDK (not served here): a Galaxy Store purchase, read from its JSON
// (keys itemId, purchaseId). The code builds it from the JSON of an owned item.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVo {
    private final String jsonString;
    protected final JSONObject json;

    public PurchaseVo(String jsonString) {
        this.jsonString = jsonString;
        JSONObject parsed;
        try {
            parsed = new JSONObject(jsonString);
        } catch (JSONException | NullPointerException e) {
            parsed = new JSONObject();
        }
        this.json = parsed;
    }

    public String getJsonString() { return jsonString; }

    public String getItemId() { return json.optString("itemId"); }

    public String getPurchaseId() { return json.optString("purchaseId"); }

    @Override
    public String toString() { return "PurchaseVo: " + jsonString; }
}
