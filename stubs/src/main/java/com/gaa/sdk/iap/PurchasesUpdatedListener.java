// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): the result of a purchase flow.
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases);
}
