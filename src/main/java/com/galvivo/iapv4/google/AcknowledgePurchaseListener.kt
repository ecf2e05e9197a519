/*
 * Bridges the Play Billing acknowledge callback back into a suspended coroutine. It resumes with
 * the billing result paired with the purchase given at construction, so the awaiting caller knows
 * which purchase the result belongs to.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AcknowledgePurchaseListener(
    private val cont: CancellableContinuation<Pair<BillingResult, Purchase>>,
    private val purchase: Purchase,
) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        LoggerImpl.i(
            "[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase Result: ${billingResult.responseCode} (${billingResult.debugMessage})",
        )
        // The resume is skipped when the waiting coroutine has been cancelled or already resumed,
        // so a late callback changes nothing.
        if (cont.isActive) {
            cont.resume(billingResult to purchase)
        }
    }
}
