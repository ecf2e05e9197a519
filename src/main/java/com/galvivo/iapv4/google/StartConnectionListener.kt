/*
 * Completes a suspended billing-connection attempt. On an OK setup it marks the helper connected
 * and resumes with true. On any other code it ends and clears the helper's billing client and
 * resumes with false. A later service disconnect runs the same teardown and marks the helper
 * disconnected.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class StartConnectionListener(
    private val helper: PlayStoreHelper,
    private val cont: CancellableContinuation<Boolean>,
) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        LoggerImpl.d(
            "[HiveIAP] PlayStoreHelper setup Result: ${billingResult.responseCode} (${billingResult.debugMessage})",
        )
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready; log which features it supports.

            val PRODUCT_DETAILS =
                helper.getBillingClient().isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).responseCode == BillingClient.BillingResponseCode.OK

            val SUBSCRIPTIONS =
                helper.getBillingClient().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingClient.BillingResponseCode.OK

            val SUBSCRIPTIONS_UPDATE =
                helper.getBillingClient().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).responseCode == BillingClient.BillingResponseCode.OK

            val PRICE_CHANGE_CONFIRMATION =
                helper.getBillingClient().isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION).responseCode == BillingClient.BillingResponseCode.OK

            val IN_APP_MESSAGING =
                helper.getBillingClient().isFeatureSupported(BillingClient.FeatureType.IN_APP_MESSAGING).responseCode == BillingClient.BillingResponseCode.OK

            // Each flag above is true only when isFeatureSupported reports OK for that feature
            // type. The flags feed only this debug log and do not change the result.
            LoggerImpl.d(
                "[HiveIAP] PlayStoreHelper isSupported?\n" +
                    "    PRODUCT_DETAILS : $PRODUCT_DETAILS\n" +
                    "    SUBSCRIPTIONS : $SUBSCRIPTIONS\n" +
                    "    SUBSCRIPTIONS_UPDATE : $SUBSCRIPTIONS_UPDATE\n" +
                    "    PRICE_CHANGE_CONFIRMATION : $PRICE_CHANGE_CONFIRMATION\n" +
                    "    IN_APP_MESSAGING : $IN_APP_MESSAGING\n",
            )

            // The connected state is set before resuming, so the awaiting coroutine sees it as
            // soon as it continues.
            helper.isConnected = true
            if (cont.isActive) {
                cont.resume(true)
            }
        } else {
            LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting failed")
            helper.isConnected = false
            // Failure leaves the helper with no client. The null-safe call covers the case where
            // the client was already cleared.
            helper.billingClient?.endConnection()
            helper.billingClient = null
            if (cont.isActive) {
                cont.resume(false)
            }
        }
    }

    /**
     * This callback can arrive long after setup, when the continuation has already been resumed.
     * The isActive check then skips the resume, but the helper is still reset to disconnected with
     * no client.
     */
    override fun onBillingServiceDisconnected() {
        LoggerImpl.w("[HiveIAP] PlayStoreHelper onBillingServiceDisconnected")
        helper.isConnected = false
        helper.billingClient?.endConnection()
        helper.billingClient = null
        if (cont.isActive) {
            cont.resume(false)
        }
    }
}
