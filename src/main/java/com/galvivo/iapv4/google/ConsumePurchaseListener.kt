/*
 * Bridges the Play Billing consume callback back into a suspended coroutine. It resumes with the
 * billing result paired with the purchase given at construction, and it does this whatever the
 * response code.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConsumePurchaseListener(
    private val cont: CancellableContinuation<Pair<BillingResult, Purchase>>,
    private val purchase: Purchase,
) : ConsumeResponseListener {
    /**
     * The purchaseToken the library passes back is not used; the stored purchase is returned in
     * its place.
     */
    override fun onConsumeResponse(
        billingResult: BillingResult,
        purchaseToken: String,
    ) {
        LoggerImpl.i(
            "[HiveIAP] PlayStoreHelper awaitConsumePurchase Result: ${billingResult.responseCode} (${billingResult.debugMessage})",
        )
        // The resume is skipped if the waiting coroutine is no longer active.
        if (cont.isActive) {
            cont.resume(billingResult to purchase)
        }
    }
}
