// Stand-in for the Samsung In-App Purchase SDK (not served here): a product of the Galaxy Store catalogue, read
// from its JSON (keys itemId, itemName, itemDesc, itemPrice, itemPriceString, currencyUnit, type).
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductVo {
    private final String jsonString;
    private final JSONObject json;

    public ProductVo(String jsonString) {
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

    public String getItemName() { return json.optString("itemName"); }

    public String getItemDesc() { return json.optString("itemDesc"); }

    public double getItemPrice() { return json.optDouble("itemPrice", 0); }

    public String getItemPriceString() { return json.optString("itemPriceString"); }

    public String getCurrencyUnit() { return json.optString("currencyUnit"); }

    /** "item" or "subscription". */
    public String getType() { return json.optString("type"); }
}
