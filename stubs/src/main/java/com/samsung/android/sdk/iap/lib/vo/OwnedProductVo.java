// Stand-in for the Samsung In-App Purchase SDK (not served here): an item the user owns, read from its JSON (keys
// itemId, purchaseId, type).
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends PurchaseVo {
    public OwnedProductVo(String jsonString) { super(jsonString); }

    public String getType() { return json.optString("type"); }
}
