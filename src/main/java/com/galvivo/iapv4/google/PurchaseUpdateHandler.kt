/*
 * Routes a purchases-updated callback to one of two places. If a one-shot purchase listener is
 * waiting, the update goes to it. Otherwise it goes to the helper's general update listener. Both
 * listener calls run on the helper's main dispatcher.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.withContext

internal suspend fun handlePurchaseUpdate(
    helper: PlayStoreHelper,
    billingResult: BillingResult,
    purchases: MutableList<Purchase>?,
) {
    LoggerImpl.i(
        "[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})",
    )
    // The field is read once, so the null check and the later invoke use the same reference.
    val listener = helper.purchaseListener
    when {
        listener != null -> {
            withContext(helper.mainDispatcher) {
                val finalPurchases =
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            purchases?.forEach {
                                LoggerImpl.dL("[HiveIAP] PlayStoreHelper Billing State Updated $it")
                                LoggerImpl.dR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                            }
                            // Only the first purchase reaches the listener. Any non-OK code passes
                            // null alongside the billing result.
                            purchases?.first()
                        }
                        else -> {
                            null
                        }
                    }

                listener.invoke(billingResult, finalPurchases)
                // Clearing the field after the call makes the listener one-shot, so later updates
                // fall through to purchaseUpdateListener.
                helper.purchaseListener = null
            }
        }
        else -> {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases?.forEach {
                    LoggerImpl.iL(
                        "[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $it",
                    )
                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                }
            }

            // The general listener is notified for every response code; only the logging above
            // depends on OK.
            withContext(helper.mainDispatcher) {
                helper.purchaseUpdateListener.invoke()
            }
        }
    }
}
