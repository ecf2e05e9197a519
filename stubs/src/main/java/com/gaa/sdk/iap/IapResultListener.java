// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): answer to the login and update flows.
package com.gaa.sdk.iap;

public interface IapResultListener {
    void onResponse(IapResult iapResult);
}
