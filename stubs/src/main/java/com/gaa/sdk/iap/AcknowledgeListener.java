// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): answer to acknowledgeAsync.
package com.gaa.sdk.iap;

public interface AcknowledgeListener {
    void onAcknowledgeResponse(IapResult iapResult, PurchaseData purchaseData);
}
