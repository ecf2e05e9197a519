/*
 * Wraps a gaa IAP PurchaseClient so callers can use suspend functions and plain callbacks instead
 * of the SDK's listener callbacks. One client is built lazily and kept in purchaseClient. Each
 * query or purchase first reconnects when isConnected is false, then calls the SDK on the main
 * dispatcher. Purchase results come back through the client's single global listener, which hands
 * them to whichever callback is parked in purchaseListener. onResume and onPause decide whether a
 * parked callback that never got an answer is failed with a timeout.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * activity is used only to build the PurchaseClient. purchaseFlow and the error-handling flows
 * each take their own activity argument.
 */
class OneStoreHelper(val activity: Activity, private val licenseKey: String) {
    internal val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default

    internal val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * The JvmName rename keeps this property's generated getter from clashing on the JVM with the
     * getPurchaseClient() function, which has the same name and signature.
     */
    @get:JvmName("currentPurchaseClient")
    internal var purchaseClient: PurchaseClient? = null
    /**
     * Set from the setup result and cleared on service disconnect or on an exception during
     * connection. Queries and purchases check it to decide whether to reconnect first.
     */
    internal var isConnected = false // purchaseClient 서비스 바인딩 여부 초기값 false

    /**
     * One pending purchase callback at a time. Every path that delivers a result reads it and then
     * nulls it, so a later path finds null and skips delivery.
     */
    internal var purchaseListener: ((IapResult, PurchaseData?) -> Unit)? = null
    internal var storeCode: String? = null

    private var isPause: Boolean = false

    /**
     * If a purchase callback is still pending when the activity comes back, this waits 5000 ms
     * before acting. For example, if the purchase screen returns and the SDK never answers, the
     * caller gets response code 1009 five seconds later.
     */
    fun onResume() {
        isPause = false

        if (purchaseListener != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                // A pause during the delay suppresses the timeout, which leaves the callback
                // pending for the next onResume.
                if (isPause) {
                    // Pause 중이므로 purchaseListener로 iapResult 전달하지 않음.
                    return@postDelayed
                }
                // The callback is re-read after the delay, so a result that arrived meanwhile and
                // cleared the slot prevents a second, timed-out delivery.
                purchaseListener?.let { listener ->
                    val timeoutResult = IapResult.newBuilder().setResponseCode(1009)
                        .setMessage("OneStoreHelper onResume purchase failed, timeout").build()
                    LoggerImpl.w("[HiveIAP] OneStoreHelper onResume purchase failed, timeout")

                    listener.invoke(timeoutResult, null)
                    purchaseListener = null
                }
            }, 5000)
        }
    }

    fun onPause() {
        isPause = true
    }

    /**
     * Ends the connection on the main dispatcher and drops the client, so the next
     * getPurchaseClient call builds a new one.
     */
    fun onDestroy() {
        CoroutineScope(mainDispatcher).launch {
            purchaseClient?.endConnection()
            purchaseClient = null
        }
    }

    /**
     * Builds the client on first use, with the license key and one purchase listener that stays
     * for the client's lifetime. That listener forwards only the first PurchaseData of the list,
     * or null when the list is null or empty.
     */
    internal fun getPurchaseClient(): PurchaseClient {
        if (purchaseClient == null) {
            purchaseClient = PurchaseClient.newBuilder(activity)
                .setBase64PublicKey(licenseKey)
                .setListener { result, purchases ->
                    // 등록된 purchaseListener로 결제 결과 전달
                    CoroutineScope(defaultDispatcher).launch {
                        // The slot is copied and cleared before invoking. If the callback starts
                        // another purchase and parks a new listener, that new listener is not
                        // wiped afterwards.
                        val listener = purchaseListener ?: return@launch
                        purchaseListener = null
                        listener.invoke(result, purchases?.firstOrNull())
                    }
                }.build()
        }

        return purchaseClient!!
    }

    /**
     * Suspends until onSetupFinished reports and returns its success flag. The isActive checks
     * stop a second resume, because resuming a continuation twice throws.
     */
    suspend fun awaitStartConnection(): Boolean = suspendCancellableCoroutine { continuation ->
        LoggerImpl.i("[HiveIAP] OneStoreHelper awaitStartConnection")

        val error = runCatching {
            CoroutineScope(mainDispatcher).launch {
                getPurchaseClient().startConnection(object : PurchaseClientStateListener {
                    override fun onSetupFinished(iapResult: IapResult) {
                        isConnected = iapResult.isSuccess
                        if (continuation.isActive) continuation.resume(iapResult.isSuccess)
                    }

                    // Only the flag is cleared here and the continuation is not resumed, so the
                    // next call that sees isConnected false reconnects.
                    override fun onServiceDisconnected() {
                        isConnected = false
                    }
                })
            }
        }.exceptionOrNull()
        // On an exception the client is ended and discarded, so the next call starts from a
        // freshly built client. The caller then gets false.
        error?.let {
            LoggerImpl.e("[HiveIAP] OneStoreHelper connecting exception : $it")
            isConnected = false
            purchaseClient?.endConnection()
            purchaseClient = null

            if (continuation.isActive) continuation.resume(false)
        }
    }

    /**
     * Passes the product type string "inapp" to the shared query.
     */
    suspend fun awaitQueryConsumableProductDetails(productList: ArrayList<String>): List<ProductDetail>? {
        return queryProductDetails(productList, "inapp")
    }

    /**
     * Passes the product type string "auto" to the shared query.
     */
    suspend fun awaitQuerySubsProductDetails(productList: ArrayList<String>): List<ProductDetail>? {
        return queryProductDetails(productList, "auto")
    }

    /**
     * Returns null when reconnecting fails, when the SDK result is not a success, or when the call
     * throws. Otherwise it returns the SDK's detail list.
     */
    private suspend fun queryProductDetails(productList: ArrayList<String>, productType: String): List<ProductDetail>? {
        LoggerImpl.i("[HiveIAP] OneStoreHelper queryProductDetails ProductType: ($productType)")

        if (!isConnected) {
            val result = awaitStartConnection()
            if (result == false) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetails reconnect failed")
                return null
            }
        }

        val params = ProductDetailsParams.newBuilder()
            .setProductIdList(productList)
            .setProductType(productType)
            .build()

        return suspendCancellableCoroutine { continuation ->
            val error = runCatching {
                getPurchaseClient().queryProductDetailsAsync(params) { iapResult, productDetails ->
                    if (continuation.isActive) continuation.resume(if (iapResult.isSuccess) productDetails else null)
                }
            }.exceptionOrNull()

            error?.let {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetailsAsync exception: $it")
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }

    /**
     * Runs on a new default-dispatcher coroutine and returns right away. The outcome reaches
     * listener exactly through one of three routes: a reconnect failure with code 2, a failed
     * launch, or the client's purchase listener.
     */
    fun purchaseFlow(
        activity: Activity,
        productDetail: ProductDetail,
        oldProductId: String?,
        payload: String?,
        gameUserId: String?,
        listener: ((IapResult, PurchaseData?) -> Unit)
    ) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper purchaseFlow: $productDetail\n    oldProductId: $oldProductId")

        // 리스너 등록, 구매 호출
        CoroutineScope(defaultDispatcher).launch {
            if (!isConnected) {
                val result = awaitStartConnection()
                if (result == false) {
                    LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow reconnect failed")
                    val clientErrorResult = IapResult.newBuilder().setResponseCode(2)
                        .setMessage("OneStoreHelper purchaseFlow reconnect failed").build()

                    // Here listener is called directly, and purchaseListener is left untouched.
                    listener.invoke(clientErrorResult, null)
                    return@launch
                }
            }

            val purchaseFlowParamsBuilder = PurchaseFlowParams.newBuilder()
                .apply {
                    setProductId(productDetail.productId)
                    setProductType(productDetail.type)
                    setProductName(productDetail.title)
                    payload?.let { setDeveloperPayload(it) }
                    gameUserId?.let { setGameUserId(it) }
                    // A null or blank old product id, such as "" or "  ", leaves setOldProductId
                    // uncalled.
                    oldProductId?.let {
                        if(it.isNotBlank()) {
                            setOldProductId(it)
                        }
                    }
                }
            val purchaseFlowParams = purchaseFlowParamsBuilder.build()

            withContext(mainDispatcher) {
                // The callback must be parked before launchPurchaseFlow, so the client listener
                // finds it when the result arrives.
                purchaseListener = listener
                val launchResult = getPurchaseClient().launchPurchaseFlow(activity, purchaseFlowParams)
                if (!launchResult.isSuccess) {
                    // When the launch itself fails, no purchase result will follow. The slot is
                    // cleared and the launch result goes to the caller instead.
                    purchaseListener = null
                    listener.invoke(launchResult, null)
                }
            }
        }
    }

    /**
     * Returns the SDK result with its purchase list. If reconnecting fails, it returns code 2 with
     * a null list instead.
     */
    suspend fun awaitQueryPurchases(productType: String): Pair<IapResult, List<PurchaseData>?> = suspendCancellableCoroutine { continuation ->
        LoggerImpl.i("[HiveIAP] OneStoreHelper queryPurchases")

        CoroutineScope(defaultDispatcher).launch {
            if (!isConnected) {
                val result = awaitStartConnection()
                if (result == false) {
                    LoggerImpl.e("[HiveIAP] OneStoreHelper queryPurchases reconnect failed")
                    val failResult = IapResult.newBuilder().setResponseCode(2)
                        .setMessage("OneStoreHelper queryPurchases reconnect failed").build()

                    if (continuation.isActive) continuation.resume(Pair(failResult, null))
                    return@launch
                }
            }

            withContext(mainDispatcher) {
                getPurchaseClient().queryPurchasesAsync(productType) { iapResult, purchaseDataList ->
                    if (continuation.isActive) continuation.resume(Pair(iapResult, purchaseDataList))
                }
            }
        }
    }

    /**
     * Looks up owned "inapp" purchases and consumes the first one whose productId matches. The
     * query's IapResult is dropped, so a failed query and a missing item both end as code 8 with
     * null data.
     */
    suspend fun awaitConsumePurchase(productId: String): Pair<IapResult, PurchaseData?> = suspendCancellableCoroutine { continuation ->
        LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase: $productId")

        CoroutineScope(defaultDispatcher).launch {
            val (_, queryInappPurchaseList) = awaitQueryPurchases("inapp")

            queryInappPurchaseList?.find { it.productId == productId }?.let { purchaseData ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper find PurchaseData inapp type: (${purchaseData.productId})\n    ${purchaseData.originalJson}")

                withContext(mainDispatcher) {
                    val consumeParams = ConsumeParams.newBuilder().setPurchaseData(purchaseData).build()
                    getPurchaseClient().consumeAsync(consumeParams) { iapResult, consumedData ->
                        if (continuation.isActive) continuation.resume(Pair(iapResult, consumedData))
                    }
                }
            } ?: run {
                val failResult = IapResult.newBuilder().setResponseCode(8)
                    .setMessage("OneStoreHelper awaitConsumePurchase item not owned: $productId").build()

                if (continuation.isActive) continuation.resume(Pair(failResult, null))
            }
        }
    }

    /**
     * Same lookup over "auto" purchases, but acknowledges the match instead of consuming it. No
     * match, or a null list, yields code 8.
     */
    suspend fun awaitAcknowledgePurchase(productId: String): Pair<IapResult, PurchaseData?> = suspendCancellableCoroutine { continuation ->
        LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase: $productId")

        CoroutineScope(defaultDispatcher).launch {
            val (_, querySubsPurchaseList) = awaitQueryPurchases("auto")

            querySubsPurchaseList?.find { it.productId == productId }?.let { purchaseData ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper find PurchaseData auto type: (${purchaseData.productId})\n    ${purchaseData.originalJson}")

                withContext(mainDispatcher) {
                    val acknowledgeParams = AcknowledgeParams.newBuilder().setPurchaseData(purchaseData).build()
                    getPurchaseClient().acknowledgeAsync(acknowledgeParams) { iapResult, acknowledgedData ->
                        if (continuation.isActive) continuation.resume(Pair(iapResult, acknowledgedData))
                    }
                }
            } ?: run {
                val failResult = IapResult.newBuilder().setResponseCode(8)
                    .setMessage("OneStoreHelper awaitConsumePurchase item not owned: $productId").build()

                if (continuation.isActive) continuation.resume(Pair(failResult, null))
            }
        }
    }

    /**
     * Only response codes 11 and 10 start a flow, and every other code is ignored. The flows'
     * results are only logged and are not returned to the caller.
     */
    fun handleErrorCode(activity: Activity, iapResult: IapResult) {
        when (iapResult.responseCode) {
            11 -> { // 원스토어 업데이트가 필요한 경우
                launchUpdateOrInstallFlow(activity)
            }
            10 -> { // 원스토어 로그인이 필요한 경우
                launchLoginFlowAsync(activity)
            }
        }
    }

    /**
     * Runs on the main dispatcher and uses the existing client, which it builds if needed.
     */
    private fun launchUpdateOrInstallFlow(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_UPDATE, launchUpdateOrInstallFlow")
        CoroutineScope(mainDispatcher).launch {
            getPurchaseClient().launchUpdateOrInstallFlow(activity) { result ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper launchUpdateOrInstallFlow Result: ${result.responseCode} (${result.message})")
            }
        }
    }

    private fun launchLoginFlowAsync(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_LOGIN, launchLoginFlowAsync")
        CoroutineScope(mainDispatcher).launch {
            getPurchaseClient().launchLoginFlowAsync(activity) { result ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper launchLoginFlowAsync Result: ${result.responseCode} (${result.message})")
            }
        }
    }

    /**
     * Resumes with the code string passed to getStoreInfoAsync's callback and ignores the
     * accompanying result. Unlike the other calls, it does not check isConnected first.
     */
    suspend fun awaitGetStoreInfo(): String? = suspendCancellableCoroutine { continuation ->
        CoroutineScope(mainDispatcher).launch {
            getPurchaseClient().getStoreInfoAsync { _, code ->
                if (continuation.isActive) continuation.resume(code)
            }
        }
    }
}
