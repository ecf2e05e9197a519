// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): answer to consumeAsync.
package com.gaa.sdk.iap;

public interface ConsumeListener {
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
