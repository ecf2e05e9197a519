/*
 * Tracks the purchase client's connection for the helper and reports the outcome through a Boolean
 * continuation. On a successful setup it marks the helper connected and stores the store code
 * before resuming with true. On a failed setup or a later disconnect it marks the helper
 * disconnected, ends and drops the client, and resumes with false.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlin.coroutines.resume

class StartConnectionListener internal constructor(
    private val helper: OneStoreHelper,
    private val cont: CancellableContinuation<Boolean>
) : PurchaseClientStateListener {
    override fun onSetupFinished(iapResult: IapResult) {
        LoggerImpl.d("[HiveIAP] OneStoreHelper setup Result: ${iapResult.responseCode} (${iapResult.message})")
        // The work runs in a new coroutine on helper.defaultDispatcher, so awaitGetStoreInfo is
        // called inside a coroutine rather than directly in the SDK callback.
        CoroutineScope(helper.defaultDispatcher).launch {
            if (iapResult.isSuccess) {
                helper.isConnected = true

                // Once connected, fetch the store code before reporting success
                val storeCode = helper.awaitGetStoreInfo()
                LoggerImpl.e("[HiveIAP] OneStoreHelper storeCode $storeCode")
                helper.storeCode = storeCode
                if (cont.isActive) {
                    cont.resume(true)
                }
            } else {
                LoggerImpl.e("[HiveIAP] OneStoreHelper connecting failed")
                helper.isConnected = false

                helper.handleErrorCode(helper.activity, iapResult)
                helper.purchaseClient?.endConnection()
                helper.purchaseClient = null

                if (cont.isActive) {
                    cont.resume(false)
                }
            }
        }
    }

    override fun onServiceDisconnected() {
        LoggerImpl.w("[HiveIAP] OneStoreHelper onServiceDisconnected")
        helper.isConnected = false

        helper.purchaseClient?.endConnection()
        helper.purchaseClient = null

        // onServiceDisconnected can arrive after setup has already resumed the continuation;
        // isActive keeps it from resuming twice.
        if (cont.isActive) {
            cont.resume(false)
        }
    }

}
