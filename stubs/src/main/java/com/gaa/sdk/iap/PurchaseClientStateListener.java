// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): connection callbacks of a PurchaseClient.
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
