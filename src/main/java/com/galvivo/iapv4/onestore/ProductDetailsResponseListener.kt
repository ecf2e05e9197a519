/*
 * Turns the OneStore product-details callback into the result of a suspended coroutine. The
 * waiting continuation is resumed with whatever product list arrives. On failure, the helper's
 * error handling runs first.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsListener
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// ProductDetails 응답 (OneStore)
internal class ProductDetailsResponseListener(
    private val helper: OneStoreHelper,
    private val cont: CancellableContinuation<List<ProductDetail>?>
) : ProductDetailsListener {
    override fun onProductDetailsResponse(iapResult: IapResult, products: List<ProductDetail>?) {
        LoggerImpl.d("[HiveIAP] OneStoreHelper queryProductDetailsAsync Result: ${iapResult.responseCode} (${iapResult.message})")
        if (iapResult.isFailure) {
            helper.handleErrorCode(helper.activity, iapResult)
            // Failure still resumes, with a possibly null list, so the caller is not left
            // suspended. The isActive check skips a continuation that is already cancelled or
            // completed.
            if (cont.isActive) cont.resume(products)
        } else {
            if (cont.isActive) cont.resume(products)
        }
    }
}
