// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): answer to queryProductDetailsAsync.
package com.gaa.sdk.iap;

import java.util.List;

public interface ProductDetailsListener {
    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails);
}
