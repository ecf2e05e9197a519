// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): answer to queryPurchasesAsync.
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
}
