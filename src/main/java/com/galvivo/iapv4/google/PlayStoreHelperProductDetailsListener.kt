/*
 * Turns the billing library's product-details callback into a result for a suspended coroutine. On
 * OK the continuation resumes with the product list; on any other response code it resumes with
 * null, so the caller cannot tell which error occurred.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.galvivo.analytics.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** 상품 정보 요청 */
internal class PlayStoreHelperProductDetailsListener(private val cont: CancellableContinuation<List<ProductDetails>?>): ProductDetailsResponseListener {
    override fun onProductDetailsResponse(billingResult: BillingResult, productDetails: List<ProductDetails>) {
        LoggerImpl.d("[HiveIAP] PlayStoreHelper queryProductDetailsAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Checking isActive avoids resuming a continuation that was already cancelled or
            // resumed.
            if (cont.isActive) cont.resume(productDetails)
        }
        else {
            if (cont.isActive) cont.resume(null)
        }
    }
}
