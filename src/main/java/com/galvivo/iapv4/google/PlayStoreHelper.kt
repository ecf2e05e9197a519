/*
 * Wraps the Play Billing client for one activity: it builds or rebuilds a `BillingClient` on
 * demand, suspends until it connects, and exposes suspend calls to query product details, query
 * owned purchases, and consume or acknowledge a purchase by product id. Every operation first
 * checks that `isReady` and `isConnected` are both true, and reconnects through
 * `awaitStartConnection` if not. A purchase started by `purchaseFlow` parks its callback in
 * `purchaseListener`. The client's update listener hands the next result to that callback once, or
 * calls `purchaseUpdateListener` when no purchase is pending. `onPause`/`onResume` drive a timeout
 * for a pending purchase, and `onDestroy` closes the client.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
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
 * `activity` is the context for building the `BillingClient`. `purchaseUpdateListener` is called
 * on the main thread for purchase updates that arrive while no `purchaseFlow` callback is pending;
 * it receives no data, so callers must query purchases themselves.
 */
class PlayStoreHelper(private val activity: Activity,
                      internal val purchaseUpdateListener: ()->Unit
) {
    /**
     * Holds at most one pending purchase callback. A second `purchaseFlow` before the first
     * finishes overwrites it. It is cleared after the first billing update, after a failed launch,
     * or after the resume timeout, so each callback fires at most once from these paths.
     */
    internal var purchaseListener: ((BillingResult, Purchase?) -> Unit)? = null
    /**
     * Set true only when setup returns OK, and false on setup failure, disconnect or exception. It
     * is checked together with `isReady`, so a stale true on a fresh client still leads to a
     * reconnect.
     */
    internal var isConnected = false
    private var isPause = false
    /**
     * Renames the JVM getter so it does not clash with the `getBillingClient()` function declared
     * below, which has the same JVM signature.
     */
    @get:JvmName("currentBillingClient")
    internal var billingClient: BillingClient? = null
    /**
     * Used for the coroutines that do lookups and logging. Callbacks that touch the billing flow
     * are switched to `mainDispatcher`.
     */
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.IO
    internal val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * If a purchase is still pending when the app returns to the foreground, it is failed after
     * 5000 ms. For example, if the user comes back from the Play sheet and no update arrives
     * within 5 s, the listener gets ERROR with a null purchase. A later real update then goes to
     * `purchaseUpdateListener`, because `purchaseListener` is null by then.
     */
    fun onResume() {
        isPause = false
        if (null != purchaseListener){
            // 回到前台后购买流程仍未返回结果时按超时失败处理
            Handler(Looper.getMainLooper()).postDelayed({
                // Checked when the delayed task runs, not when it is posted. If the app paused
                // again, the task does nothing and the next `onResume` posts a new one.
                if (!isPause) {
                    purchaseListener?.let {
                        val billingResult = BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage("PlayStoreHelper onResume purchase failed, timeout")
                            .build()
                        LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                        it(billingResult, null)
                        purchaseListener = null
                    }
                }
            }, 5000L)
        }
    }

    fun onPause() {
        isPause = true
    }

    /**
     * Runs on the main dispatcher. Dropping the reference makes the next `getBillingClient` build
     * a new client, whose `isReady` is false, so the next operation reconnects.
     */
    fun onDestroy() {
        CoroutineScope(mainDispatcher).launch {
            billingClient?.endConnection()
            billingClient = null
        }
    }

    /**
     * Returns the cached client unless its state is CLOSED or DISCONNECTED, in which case it
     * builds a new one. A returned client is not necessarily connected, so callers pair this with
     * `awaitStartConnection`. A client still in CONNECTING is reused as is.
     */
    internal fun getBillingClient() : BillingClient {
        val connectionState = billingClient?.connectionState
        if (connectionState == BillingClient.ConnectionState.CLOSED ||
            connectionState == BillingClient.ConnectionState.DISCONNECTED
            ){
            billingClient = null
        }
        if (null == billingClient) {
            billingClient =  BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    CoroutineScope(defaultDispatcher).launch {
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")

                        val responseCode = billingResult.responseCode

                        // A pending purchase gets only the first purchase of the update. For
                        // example, an OK update carrying two purchases passes `purchases.first()`;
                        // the second reaches no callback here.
                        purchaseListener?.let {
                            // 购买流程中的结果
                            withContext(mainDispatcher) {
                                // An OK response with a null list falls to the else branch, so the
                                // listener sees OK with a null purchase.
                                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                                    for (purchase in purchases) {
                                        LoggerImpl.dL("[HiveIAP] PlayStoreHelper Billing State Updated $purchase")
                                        LoggerImpl.dR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                                    }
                                    it(billingResult, purchases.first())
                                } else {
                                    it(billingResult, null)
                                }
                                // Cleared after delivery so the same callback is never called
                                // twice and later updates fall through to the `run` branch.
                                purchaseListener = null
                            }
                        } ?: run {
                            // 非购买流程发起的更新(如推广购买)
                            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                                for (purchase in purchases) {
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchase")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                                }
                            }

                            // Called for every response code, not only OK, so the receiver cannot
                            // tell success from failure without querying.
                            withContext(mainDispatcher) {
                                purchaseUpdateListener()
                            }
                        }
                    }
                }.build()
        }

        return billingClient!!
    }

    /**
     * Suspends until setup finishes or the service disconnects, and returns true only for an OK
     * setup. `startConnection` is called from a main-dispatcher coroutine. The `isActive` checks
     * matter because the state listener stays registered: a disconnect after a successful setup
     * calls back again, and without the guard it would resume an already resumed continuation.
     */
    suspend fun awaitStartConnection(): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")
            CoroutineScope(mainDispatcher).launch {
                try {
                    getBillingClient().startConnection(object: BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                LoggerImpl.i("[HiveIAP] awaitStartConnection success")
                                isConnected = true
                                if (cont.isActive) {
                                    cont.resume(true)
                                }
                            } else {
                                LoggerImpl.e("[HiveIAP] awaitStartConnection : $billingResult")
                                isConnected = false
                                // On a failed setup, the client is ended and dropped before
                                // resuming false, so the next call builds a fresh client instead
                                // of retrying the failed one.
                                CoroutineScope(mainDispatcher).launch {
                                    billingClient?.endConnection()
                                    billingClient = null
                                    if (cont.isActive) {
                                        cont.resume(false)
                                    }
                                }
                            }
                        }
                        // Also reached long after a successful setup. The continuation is then
                        // already done, so only `isConnected` changes, which makes the next
                        // operation reconnect.
                        override fun onBillingServiceDisconnected() {
                            LoggerImpl.w("[HiveIAP] awaitStartConnection onBillingServiceDisconnected.")
                            isConnected = false
                            if (cont.isActive) {
                                cont.resume(false)
                            }
                        }
                    })
                }catch (e: Throwable) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $e")
                    isConnected = false
                    billingClient?.endConnection()
                    billingClient = null
                    if (cont.isActive) {
                        cont.resume(false)
                    }
                }
            }
        }
    }

    suspend fun awaitQueryConsumableProductDetails(
        productList: ArrayList<String>
    ): List<ProductDetails>? = queryProductDetailsAsync(productList, BillingClient.ProductType.INAPP)

    suspend fun awaitQuerySubsProductDetails(
        productList: ArrayList<String>
    ): List<ProductDetails>? = queryProductDetailsAsync(productList, BillingClient.ProductType.SUBS)

    /**
     * Returns null on reconnect failure, a non-OK result, a null list, or an exception; otherwise
     * it returns the details list. Every id gets the same `productType`. For example, `["a","b"]`
     * with SUBS builds two products, both typed SUBS, so consumable and subscription ids must be
     * queried in separate calls.
     */
    private suspend fun queryProductDetailsAsync(productList: ArrayList<String>, productType: String): List<ProductDetails>? {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryProductDetailsAsync ProductType: ($productType)")
        if (!(getBillingClient().isReady  && isConnected)) {
            if (!awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync reconnect failed")
                return null
            }
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList( ArrayList<QueryProductDetailsParams.Product>()
                    .apply {
                        productList.forEach{
                            add(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(it)
                                    .setProductType(productType)
                                    .build()
                            )
                        }
                    }
                ).build()

        return suspendCancellableCoroutine { cont ->
            try {
                getBillingClient().queryProductDetailsAsync(
                    queryProductDetailsParams
                ) { billingResult, mutableList ->
                    if (null == mutableList || billingResult.responseCode != BillingClient.BillingResponseCode.OK ) {
                        LoggerImpl.e("[HiveIAP] queryProductDetailsAsync error: $billingResult")
                        if (cont.isActive) {
                            cont.resume(null)
                        }
                    }else{
                        LoggerImpl.i("[HiveIAP] queryProductDetailsAsync success: $mutableList")
                        if (cont.isActive) {
                            cont.resume(mutableList)
                        }
                    }
                }
            }catch (e: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync exception: $e")
                if (cont.isActive) {
                    cont.resume(null)
                }
            }
        }
    }

    /**
     * Builds the flow parameters on the IO dispatcher and launches the sheet on main; the outcome
     * arrives later through the client's update listener. `listener` is called on an IO thread
     * when reconnecting fails, but on the main thread when the launch itself fails.
     */
    fun purchaseFlow(
        activity: Activity,
        productDetails: ProductDetails,
        oldPurchase: Purchase?,
        obfuscatedAccountId: String?,
        listener: (BillingResult, Purchase?) -> Unit
    ) {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper purchaseFlow: $productDetails\n " +
                "   oldPurchase: $oldPurchase")

        CoroutineScope(defaultDispatcher).launch {
            if (!(getBillingClient().isReady && isConnected)) {
                if (!awaitStartConnection()) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")
                    listener(
                        BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                            .setDebugMessage("PlayStoreHelper purchaseFlow reconnect failed").build(), null
                    )
                    return@launch
                }
            }

            val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                    setProductDetails(productDetails)
                    // Only the first subscription offer's token is used. For INAPP products the
                    // offer details are null, so no token is set.
                    val offerToken =
                        productDetails.subscriptionOfferDetails?.get(0)?.offerToken
                    if (productDetails.productType == BillingClient.ProductType.SUBS && offerToken != null) {
                        setOfferToken(offerToken)
                    }
                }.build())
            ).apply {
                // With an old purchase, the flow replaces that subscription using
                // `IMMEDIATE_WITH_TIME_PRORATION`.
                if (null != oldPurchase) {
                    setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(oldPurchase.purchaseToken)
                            .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION).build()
                    )
                }

                if (null != obfuscatedAccountId) {
                    setObfuscatedAccountId(obfuscatedAccountId)
                }
            }.build()

            withContext(mainDispatcher) {
                // 结果由 BillingClient 的 PurchasesUpdatedListener 回调
                purchaseListener = listener
                val launchResult = getBillingClient().launchBillingFlow(activity, billingFlowParams)
                if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper launchBillingFlow failed: $launchResult")
                    purchaseListener = null
                    listener(launchResult, null)
                }
            }
        }
    }

    /**
     * Callers see OK only with a non-empty list. An empty list is turned into ITEM_NOT_OWNED with
     * a null list, and a non-OK result is returned with a null list. For example, a user who owns
     * no INAPP items gets ITEM_NOT_OWNED rather than OK and an empty list.
     */
    suspend fun queryPurchasesAsync(productType: String): Pair<BillingResult, List<Purchase>?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchasesAsync")

        if (!(getBillingClient().isReady && isConnected)) {
            if (!awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryPurchasesAsync reconnect failed")
                return Pair(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                    .setDebugMessage("PlayStoreHelper queryPurchasesAsync reconnect failed").build(), null)
            }
        }

        return suspendCancellableCoroutine { cont ->
            getBillingClient().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build()
            ) { billingResult, list ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    // This branch resumes from a new `Dispatchers.Default` coroutine, while the
                    // other two resume directly inside the billing callback.
                    CoroutineScope(Dispatchers.Default).launch {
                        LoggerImpl.e("[HiveIAP] queryPurchasesAsync in consuming purchase fail. $billingResult")
                        cont.resume(Pair(billingResult, null))
                    }
                } else if (list.isNotEmpty()) {
                    LoggerImpl.i("[HiveIAP] queryPurchasesAsync success.")
                    LoggerImpl.d("[HiveIAP] queryPurchasesAsync purchase list: $list")
                    cont.resume(Pair(billingResult, list))
                } else {
                    LoggerImpl.w("[HiveIAP] queryPurchasesAsync not found on the list.")
                    cont.resume(Pair(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                        .build(), null))
                }
            }
        }
    }

    /**
     * Looks up an INAPP purchase through `awaitFindPurchase` and consumes its token. A purchase
     * that is not found becomes ITEM_NOT_OWNED with a null purchase. On a successful consume, the
     * found purchase is returned alongside the result.
     */
    suspend fun awaitConsumePurchase(productId: String): Pair<BillingResult, Purchase?> = suspendCancellableCoroutine { cont->
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $productId")
        CoroutineScope(defaultDispatcher).launch {
            // 持有时消耗
            val purchase = awaitFindPurchase(productId, BillingClient.ProductType.INAPP)
            purchase?.let {
                getBillingClient().consumeAsync(
                    ConsumeParams.newBuilder()
                        .setPurchaseToken(it.purchaseToken)
                        .build()
                ) { br, _ ->
                    if (br.responseCode == BillingClient.BillingResponseCode.OK) {
                        LoggerImpl.i("[HiveIAP] awaitConsumePurchase success: ${purchase.products}")
                        cont.resume(Pair(br, purchase))
                    } else {
                        LoggerImpl.e("[HiveIAP] awaitConsumePurchase fail: $br")
                        cont.resume(Pair(br, null))
                    }
                }
            } ?: run {
                val bdgFailed = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                    .setDebugMessage("PlayStoreHelper awaitConsumePurchase item not owned: $productId")
                    .build()
                if (cont.isActive) {
                    cont.resume(Pair(bdgFailed, null))
                }
            }
        }
    }

    /**
     * Same pattern as `awaitConsumePurchase`, but it searches SUBS purchases and acknowledges the
     * token instead of consuming it.
     */
    suspend fun awaitAcknowledgePurchase(productId: String): Pair<BillingResult, Purchase?> = suspendCancellableCoroutine { cont->
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $productId")
        CoroutineScope(defaultDispatcher).launch {
            // 持有时确认
            val purchaseSub = awaitFindPurchase(productId, BillingClient.ProductType.SUBS)
            purchaseSub?.let  {
                val params =AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
                getBillingClient().acknowledgePurchase(params){ br ->
                    if (br.responseCode == BillingClient.BillingResponseCode.OK) {
                        LoggerImpl.i("[HiveIAP] awaitAcknowledgePurchase success: ${purchaseSub.products}")
                        cont.resume(Pair(br, purchaseSub))
                    } else {
                        LoggerImpl.e("[HiveIAP] awaitAcknowledgePurchase fail: $br")
                        cont.resume(Pair(br, null))
                    }
                }
            } ?: run {
                val bdgFailed = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                    .setDebugMessage("PlayStoreHelper awaitAcknowledgePurchase item not owned: $productId")
                    .build()
                if (cont.isActive) {
                    cont.resume(Pair(bdgFailed, null))
                }
            }

        }
    }

    /**
     * Searches owned purchases first, then purchase history, matching on each record's first
     * product id. It returns null on reconnect failure, a non-OK or empty history, no match, or a
     * history exception.
     */
    private suspend fun awaitFindPurchase(productId: String, productType: String): Purchase? = suspendCancellableCoroutine { cont->
        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $productId")
        CoroutineScope(defaultDispatcher).launch {

            if (!(getBillingClient().isReady && isConnected)) {
                if (!awaitStartConnection()) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper findPurchase reconnect failed")
                    if (cont.isActive) {
                        cont.resume(null)
                    }
                    return@launch
                }
            }

            try {
                val queryPurchasesResult = queryPurchasesAsync(productType)
                // Only `products[0]` is compared, so a purchase holding several products matches
                // only its first id. A null second element, which `queryPurchasesAsync` gives for
                // errors and empty lists, also leads to the history fallback.
                val purchase = queryPurchasesResult.second?.find {
                    it.products?.get(0) == productId
                }
                if (purchase != null) {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchases: $productId")
                    if (cont.isActive) {
                        cont.resume(purchase)
                    }
                    return@launch
                }
            }catch (e: Throwable){
                // 查询失败时继续在购买历史中查找
            }

            try {
                val params = QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build()
                getBillingClient().queryPurchaseHistoryAsync(params) br@{ billingResult, historyRecordsList ->
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        LoggerImpl.e("[HiveIAP] awaitFindPurchase fail: ($productId) ${billingResult.responseCode} ${billingResult.debugMessage}")
                        cont.resume(null)
                    } else if (historyRecordsList.isNullOrEmpty()) {
                        LoggerImpl.w("[HiveIAP] awaitFindPurchase: empty list")
                        cont.resume(null)
                    }else {
                        // `return@br` leaves the callback after the first match. Without it, the
                        // loop would go on and `cont.resume(null)` below would resume a second
                        // time.
                        historyRecordsList.forEach {
                            LoggerImpl.d("[HiveIAP] awaitFindPurchase: $it")
                            if (it.products[0] == productId){
                                LoggerImpl.d("[HiveIAP] awaitFindPurchase find on purchase history ($productType): $productId")
                                // Builds a `Purchase` from the history record's original JSON and
                                // signature, so the result carries only what that record's JSON
                                // holds.
                                cont.resume(Purchase(it.originalJson, it.signature))
                                return@br
                            } else {
                                LoggerImpl.w("[HiveIAP] awaitFindPurchase: ProductId not match $productId != ${it.products[0]}")
                            }
                        }

                        cont.resume(null)
                    }
                }
            } catch (e: Throwable) {
                LoggerImpl.w("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchaseHistoryAsync exception: $e")
                if (cont.isActive) {
                    cont.resume(null)
                }
            }
        }
    }
}
