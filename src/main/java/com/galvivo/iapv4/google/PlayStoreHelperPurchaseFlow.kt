/*
 * Starts the Play billing purchase screen and sends the outcome to the caller's callback. On OK
 * the callback is not called here; it is only stored in the helper's purchaseListener field. On
 * any other response code, or on a thrown exception, it is called at once with a null Purchase.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.analytics.logger.LoggerImpl

// 구매 처리
internal fun PlayStoreHelper.launchPurchaseFlow(activity: Activity, flowParams: BillingFlowParams, listener: (BillingResult, Purchase?) -> Unit) {
    try {
        this.getBillingClient().apply {
            val billingResult = this.launchBillingFlow(activity, flowParams)
            LoggerImpl.d("HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow Result: ${billingResult.responseCode} (${billingResult.debugMessage})")

            // 정상 처리
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Storing the callback replaces any earlier one, and the return skips the
                // immediate failure call below.
                this@launchPurchaseFlow.purchaseListener = listener
                return
            }
            listener(billingResult, null)
        }
    } catch (e: Throwable) {
        LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow exception: $e")

        // A thrown exception, such as one from getBillingClient or launchBillingFlow, is reported
        // as BILLING_UNAVAILABLE. Failures therefore reach the caller through the same callback
        // shape as a non-OK result.
        listener(
            BillingResult
                .newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                .setDebugMessage("PlayStoreHelper purchaseFlow launchBillingFlow exception")
                .build(),
            null
        )
    }
}
