// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): a product of the store, read from its JSON
// (keys productId, type, title, price, priceCurrencyCode, priceAmountMicros).
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetail {
    private final String originalJson;
    private final JSONObject json;

    public ProductDetail(String jsonProductDetail) throws JSONException {
        originalJson = jsonProductDetail;
        json = new JSONObject(jsonProductDetail);
    }

    public String getOriginalJson() { return originalJson; }

    public String getProductId() { return json.optString("productId"); }

    public String getType() { return json.optString("type"); }

    public String getTitle() { return json.optString("title"); }

    public String getPrice() { return json.optString("price"); }

    public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }

    public String getPriceAmountMicros() { return json.optString("priceAmountMicros"); }

    @Override
    public String toString() { return "ProductDetail: " + originalJson; }
}
