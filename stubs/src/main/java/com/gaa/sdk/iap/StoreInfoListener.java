// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): answer to getStoreInfoAsync.
package com.gaa.sdk.iap;

public interface StoreInfoListener {
    void onStoreInfoResponse(IapResult iapResult, String storeCode);
}
