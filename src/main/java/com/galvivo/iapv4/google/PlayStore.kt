/*
 * Connects the in-app purchase layer to Google Play Billing through a single PlayStoreHelper, and
 * caches Play product details for the product ids held in the inherited market. marketConnect must
 * finish with setInitialized(true) before the others are useful: product info, purchase,
 * subscription change, restore and transactionFinish all read the playStoreProducts cache it
 * fills. Purchases and restores are kept from overlapping by the isPurchasing and isRestoring
 * flags. finishPurchase, every exit of internalRestore, and onDestroy reset these flags. Billing
 * work runs in fresh IO coroutines, and results return through IAPV4Impl or the given listener.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.ResultAPI.Companion.CANCELED
import com.galvivo.ResultAPI.Companion.INVALID_PARAM
import com.galvivo.ResultAPI.Companion.IN_PROGRESS
import com.galvivo.ResultAPI.Companion.ITEM_PENDING
import com.galvivo.ResultAPI.Companion.NEED_RESTORE
import com.galvivo.ResultAPI.Companion.NOT_OWNED
import com.galvivo.ResultAPI.Companion.RESPONSE_FAIL
import com.galvivo.ResultAPI.Companion.RESTORE_NOT_OWNED
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object PlayStore : BaseMarketAPI() {
    /**
     * Billing queries, purchase lookups and consume or acknowledge calls run on this pool, so the
     * awaiting helper calls never block the caller's thread.
     */
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * marketConnect switches to this dispatcher before it reports query results, so those listener
     * calls run on the main thread.
     */
    internal val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * Set by purchase and purchaseSubscriptionUpdate just before the billing flow starts. Cleared
     * only by finishPurchase or onDestroy, so any other purchase or restore gets IN_PROGRESS in
     * the meantime.
     */
    private var isPurchasing : Boolean = false
    /**
     * Set by internalRestore before its coroutine starts, and cleared on each of that coroutine's
     * exits, on onDestroy, and also by finishPurchase.
     */
    private var isRestoring : Boolean = false
    /**
     * Keyed by Play product id and holding both INAPP and SUBS entries. Only marketConnect adds to
     * it, and only for details that carry offer details of the matching kind. Nothing in this
     * object removes entries.
     */
    private val playStoreProducts : HashMap<String, PlayStoreProduct> = hashMapOf()
    /**
     * Created once when the object is first used, and shared by every billing call below.
     */
    internal val playStoreHelper : PlayStoreHelper
    init {
        LoggerImpl.d("[HiveIAP] create PlayStore")
        // Store purchase updates that no purchase call is waiting for go out as an internal URI event.
        val purchaseUpdateListener: () -> Unit = { HiveLifecycle.onProcessUri("interwork://hive/iapupdated") }
        // The helper is bound to whatever activity is most recent at first use of this object.
        // Purchase flows pass a fresh getRecentActivity() each time.
        playStoreHelper = PlayStoreHelper(HiveActivity.getRecentActivity(), purchaseUpdateListener)
    }

    /**
     * super runs first here, while onPause runs the helper before super, so the helper's work sits
     * inside the base class lifecycle handling.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] PlayStore resume")
        playStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore pause")
        playStoreHelper.onPause()
        super.onPause(activity)
    }

    /**
     * Clearing the flags and the initialized state lets a later marketConnect and purchase start
     * clean after the helper is torn down.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore destroy")
        setInitialized(false)
        isPurchasing = false
        isRestoring = false
        playStoreHelper.onDestroy()
        super.onDestroy(activity)
    }

    /**
     * The listener gets a failure if there are no pids, if the connection fails, or if either
     * product query returns null. It gets success only when at least one product was cached.
     * Example: pids [a, b] and subs [s], where only b has one-time offer details and s has
     * subscription details, caches b and s and reports success.
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")
        val iapTypeList: ArrayList<IAPV4.IAPV4Type> = ArrayList()
        iapTypeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)

        // With no pids of either kind, the failure is reported at once on the caller's thread and
        // no coroutine is started.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] PlayStore pids is nothing"), iapTypeList)
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] PlayStore pid : $pid")
        }

        // Each call makes its own unscoped coroutine on the IO pool. Nothing cancels it if the
        // activity goes away, so the listener may be called after the UI has changed.
        CoroutineScope(defaultDispatcher).launch {
            // Start the setup. If this succeeds, other methods in this class can be called.
            LoggerImpl.i("[HiveIAP] PlayStore starting setup")
            val connectResult = playStoreHelper.awaitStartConnection()

            // A false result means the billing connection never became ready, so no product query
            // is tried.
            if (!connectResult) {
                LoggerImpl.w("[HiveIAP] PlayStore connection failed")
                setInitialized(false)
                listener.onIAPV4MarketInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4PlayStoreSetupFail, "[HiveIAP] PlayStore connection failed"), iapTypeList)
                return@launch
            }

            // The BillingClient is ready. You can query purchases here.
            val inappQueryPids = arrayListOf<String>()
            for (pid in market.marketPidList) {
                inappQueryPids.add(pid)
            }

            // null signals a failed query. An empty list passes this check and then leads to the
            // all-empty failure at the end, unless subscriptions fill the cache.
            val consumableQueryResult = playStoreHelper.awaitQueryConsumableProductDetails(inappQueryPids)
            if (consumableQueryResult == null) {
                LoggerImpl.w("[HiveIAP] PlayStore consumable query product detail error")
                setInitialized(false)
                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore consumable query product detail error"), iapTypeList)
                }
                return@launch
            }

            // Details without oneTimePurchaseOfferDetails are dropped. purchase then rejects those
            // pids, because their cache lookup returns null.
            for (productDetail in consumableQueryResult) {
                if (productDetail.oneTimePurchaseOfferDetails != null) {
                    // 반환된 상품 정보(List<ProductDetails?>) 에서 존재하는 상품 ID 만 다시 재가공해서 따로 보관한다.
                    playStoreProducts[productDetail.productId] = PlayStoreProduct(productDetail)
                    LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[" + productDetail.productId + "]: " + productDetail)
                } else {
                    LoggerImpl.w("[HiveIAP] PlayStore consumable playStoreProducts[" + productDetail.productId + "] is not available")
                }
            }
            // Logging only: shows which requested pids made it into the cache.
            for (pid in market.marketPidList) {
                if (playStoreProducts.containsKey(pid)) {
                    LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[" + pid + "]: " + playStoreProducts[pid])
                } else {
                    LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[" + pid + "]: does not exist")
                }
            }

            // The subscription query is skipped entirely when no subscription pids exist. A
            // failure here fails the whole connect, even though consumable entries were already
            // cached.
            if (market.marketSubscriptionPidList.isNotEmpty()) {
                val subsQueryPids = arrayListOf<String>()
                for (pid in market.marketSubscriptionPidList) {
                    subsQueryPids.add(pid)
                }

                val subscriptionQueryResult = playStoreHelper.awaitQuerySubsProductDetails(subsQueryPids)
                if (subscriptionQueryResult == null) {
                    LoggerImpl.w("[HiveIAP] PlayStore subs query product detail error")
                    setInitialized(false)
                    withContext(mainDispatcher) {
                        listener.onIAPV4MarketInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore subs query product detail error"), iapTypeList)
                    }
                    return@launch
                }

                for (productDetail in subscriptionQueryResult) {
                    // Only subscriptions that have offer details are cached, the same rule as the
                    // one-time products above.
                    if (productDetail.subscriptionOfferDetails != null) {
                        // 반환된 상품 정보(List<ProductDetails?>) 에서 존재하는 상품 ID 만 다시 재가공해서 따로 보관한다.
                        playStoreProducts[productDetail.productId] = PlayStoreProduct(productDetail)
                        LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[" + productDetail.productId + "]: " + productDetail)
                    } else {
                        LoggerImpl.w("[HiveIAP] PlayStore subs playStoreProducts[" + productDetail.productId + "] is not available")
                    }
                }
                for (pid in market.marketSubscriptionPidList) {
                    if (playStoreProducts.containsKey(pid)) {
                        LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[" + pid + "]: " + playStoreProducts[pid])
                    } else {
                        LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[" + pid + "]: does not exist")
                    }
                }
            }

            // Success needs at least one product of either type. For example, three consumable
            // pids that are all unavailable plus one available subscription still counts as
            // success.
            if (playStoreProducts.isNotEmpty()) {
                LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful. setup finished.")
                setInitialized(true)
                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"), iapTypeList)
                }
                return@launch
            } else {
                LoggerImpl.w("[HiveIAP] PlayStore query product detail is all empty")
                setInitialized(false)
                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore query product detail is all empty"), iapTypeList)
                }
            }
        }
    }

    /**
     * Lists only cached INAPP products. Entries with null productDetails fail the type check and
     * are left out.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")

        var filteredPlayStoreProductInfo = playStoreProducts.filterValues { it.productDetails?.productType == ProductType.INAPP }

        if (filteredPlayStoreProductInfo.isEmpty()) {
            LoggerImpl.w("[HiveIAP] PlayStore getProductInfo product detail is empty.")
            listener.onIAPV4ProductInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore getProductInfo product detail is empty."), null, 0)
            return
        }

        // The filtered values are copied into a new ArrayList for the base class's
        // internalProductInfo.
        internalProductInfo("PlayStore", ArrayList(filteredPlayStoreProductInfo.values), listener)
    }

    /**
     * Mirrors getProductInfo but keeps only SUBS entries and hands them to
     * internalSubscriptionProductInfo.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore getSubscriptionProductInfo")

        var filteredPlayStoreProductInfo = playStoreProducts.filterValues { it.productDetails?.productType == ProductType.SUBS }

        if (filteredPlayStoreProductInfo.isEmpty()) {
            LoggerImpl.w("[HiveIAP] PlayStore getSubscriptionProductInfo product detail is empty.")
            listener.onIAPV4ProductInfo(ResultAPI(RESPONSE_FAIL, Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore getSubscriptionProductInfo product detail is empty."), null, 0)
            return
        }

        internalSubscriptionProductInfo("PlayStore", ArrayList(filteredPlayStoreProductInfo.values), listener)
    }

    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $marketPid")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(IN_PROGRESS, Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(IN_PROGRESS, Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchase error: now Restoring!"), null, listener)
            return
        }

        // All three must line up: a non-blank pid, product info from the base class, and cached
        // Play details. If any is missing, the call reports INVALID_PARAM and the flags are not
        // touched.
        val productInfo = getProductInfo(marketPid)
        val storedProduct = playStoreProducts[marketPid]
        val productDetail = playStoreProducts[marketPid]?.productDetails
        if (marketPid.isNotBlank().not() || productInfo == null || productDetail == null) {
            LoggerImpl.w("[HiveIAP] PlayStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(INVALID_PARAM, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] PlayStore purchase error: need product info for market pid"), null, listener)
            return
        }

        LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $marketPid")
        // Set only after validation passes, so rejected calls never block later purchases.
        isPurchasing = true

        // Passing null as the purchase to replace makes this a plain purchase. storedProduct is
        // captured so finishPurchase can build the receipt when Play answers.
        playStoreHelper.purchaseFlow(
            HiveActivity.getRecentActivity(),
            productDetail,
            null, // purchase
            IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.getAccount()),
            { billingResult, purchase ->
                finishPurchase(storedProduct, billingResult, purchase, listener)
            })
    }

    /**
     * The busy flags are checked under the lock, but isPurchasing is set later inside the
     * coroutine, after this method has returned.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate: $marketPid / $oldMarketPid")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(IN_PROGRESS, Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(IN_PROGRESS, Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"), null, listener)
            return
        }

        // The owned-subscription query must finish before the flow starts, because it supplies the
        // purchase being replaced.
        CoroutineScope(defaultDispatcher).launch {
            val productInfo = getProductInfo(marketPid)
            val storedProduct = playStoreProducts[marketPid]
            val productDetail = playStoreProducts[marketPid]?.productDetails
            // Returns the billing result paired with a nullable list of owned subscription
            // purchases.
            val purchasePair = playStoreHelper.queryPurchasesAsync(ProductType.SUBS)
            // Matches only on each purchase's first product id. The result is null if oldMarketPid
            // is null, not owned, or the query gave no list, and then the flow gets null just as
            // purchase() passes.
            val oldPurchase = purchasePair.second?.find{ it?.products?.get(0) == oldMarketPid }
            // Validation runs after the purchase query here, so an invalid pid still costs one
            // query round trip.
            if (marketPid.isNotBlank().not() || productInfo == null || productDetail == null) {
                LoggerImpl.w("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid: $marketPid")
                IAPV4Impl.onPurchaseFinish(ResultAPI(INVALID_PARAM, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"), null, listener)
                return@launch
            }

            LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate")
            isPurchasing = true

            playStoreHelper.purchaseFlow(
                HiveActivity.getRecentActivity(),
                productDetail,
                oldPurchase, // purchase
                IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.getAccount()),
                { billingResult, purchase ->
                    finishPurchase(storedProduct, billingResult, purchase, listener)
                })
        }
    }

    /**
     * Both restore entry points share internalRestore and differ only in the product type they
     * query.
     */
    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        internalRestore(ProductType.INAPP, listener)
    }

    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        internalRestore(ProductType.SUBS, listener)
    }

    /**
     * Called only from the two synchronized wrappers above, so its flag checks run under the
     * object lock.
     */
    private fun internalRestore(productType: String, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore $productType restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore $productType restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(IN_PROGRESS, Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"), null, listener)
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore $productType restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(IN_PROGRESS, Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"), null, listener)
            return
        }

        // Set before the coroutine starts, so a second restore or purchase arriving meanwhile gets
        // IN_PROGRESS.
        isRestoring = true
        CoroutineScope(defaultDispatcher).launch {
            try {
                val purchaseResult = playStoreHelper.queryPurchasesAsync(productType)
                // ITEM_NOT_OWNED is the helper's answer for an empty purchase list: nothing to
                // restore (RESTORE_NOT_OWNED below), not a failed query.
                val notOwned = purchaseResult.first.responseCode == BillingResponseCode.ITEM_NOT_OWNED
                // A failure is any code other than OK or ITEM_NOT_OWNED, or OK with a null list.
                // ITEM_NOT_OWNED with a null list falls through, and orEmpty turns the null into
                // zero items, which ends as RESTORE_NOT_OWNED.
                if (!notOwned && (purchaseResult.first.responseCode != BillingResponseCode.OK || purchaseResult.second == null)) {
                    val failMessage = "[HiveIAP] PlayStore $productType restore queryPurchases failed: ${purchaseResult.first.responseCode} (${purchaseResult.first.debugMessage})"
                    LoggerImpl.w(failMessage)
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(ResultAPI(RESPONSE_FAIL, Code.IAPV4FailToRestore, failMessage), null, listener)
                    return@launch
                }

                LoggerImpl.d("[HiveIAP] PlayStore $productType restore query was successful.")

                val restoreList = arrayListOf<IAPV4.IAPV4Receipt>()
                // Pending or unspecified purchases are skipped, so they never show up in a
                // restore.
                for (restoredPurchase in purchaseResult.second.orEmpty()) {
                    // 구매 완료 상태이고 상품 정보로 receipt 를 만들 수 있는 경우만 복원 목록에 추가한다.
                    if (restoredPurchase != null && restoredPurchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Only the first product id of each purchase is used to find the cached
                        // product and its info.
                        val product = playStoreProducts[restoredPurchase.products[0]]
                        val productInfo = getProductInfo(restoredPurchase.products[0])

                        // Purchases for products missing from the cache are logged and dropped. So
                        // Play may report owned purchases and the result can still be
                        // RESTORE_NOT_OWNED.
                        if (product != null && productInfo != null) {
                            restoreList.add(PlayStoreReceipt(productInfo, product, restoredPurchase))
                        } else {
                            LoggerImpl.e("[HiveIAP] PlayStore $productType restored but unknown product: (" + restoredPurchase.products[0].toString() + ")")
                        }
                    }
                }

                // Each branch clears isRestoring before calling onRestoreFinish, so the listener
                // can start a purchase right away.
                if (restoreList.isEmpty()) {
                    LoggerImpl.i("[HiveIAP] PlayStore $productType restore not owned.")
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(ResultAPI(RESTORE_NOT_OWNED, Code.IAPV4NothingToRestore, "[HiveIAP] PlayStore $productType restore not owned"), null, listener)
                } else {
                    LoggerImpl.i("[HiveIAP] PlayStore $productType restore owned. : " + restoreList.size)
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(ResultAPI(), restoreList, listener)
                }
            } catch (t: Throwable) {
                val failMessage = "[HiveIAP] PlayStore $productType restore queryPurchases exception: $t"
                LoggerImpl.w(failMessage)
                isRestoring = false
                IAPV4Impl.onRestoreFinish(ResultAPI(RESPONSE_FAIL, Code.IAPV4FailToRestore, failMessage), null, listener)
            }
        }
    }

    // 소모성 상품은 consume, 그 외 상품은 acknowledge 하여 거래를 종료한다.
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        // The work runs in an IO coroutine. The listener is reached through
        // IAPV4Impl.onTransactionFinish along with the pid it was given.
        LoggerImpl.d("[HiveIAP] PlayStore transactionFinish : $marketPid")
        CoroutineScope(defaultDispatcher).launch {
            val storedProduct = playStoreProducts[marketPid]
            val productInfo = getProductInfo(marketPid)
            var receipt: PlayStoreReceipt? = null

            // An unknown pid skips the billing call and is given ITEM_UNAVAILABLE. The when below
            // has no case for that code, so it is reported as RESPONSE_FAIL.
            val responseCode =
                if (storedProduct == null || productInfo == null) {
                    BillingResponseCode.ITEM_UNAVAILABLE
                } else {
                    // Only products whose type is INAPP are consumed. Every other type,
                    // subscriptions included, is acknowledged, which keeps it owned.
                    val result = if (storedProduct?.type != ProductType.INAPP) {
                        playStoreHelper.awaitAcknowledgePurchase(marketPid)
                    } else {
                        playStoreHelper.awaitConsumePurchase(marketPid)
                    }

                    // A receipt is built only when Play returns OK along with the purchase. OK
                    // with no purchase still gives a success result, but the receipt is null.
                    if (result.first.responseCode == BillingResponseCode.OK && result.second != null) {
                        receipt = PlayStoreReceipt(productInfo, storedProduct!!, result.second!!)
                    }
                    result.first.responseCode
                }

            // OK maps to success, ITEM_NOT_OWNED maps to NOT_OWNED, and every other code, such as
            // ITEM_UNAVAILABLE from above, maps to RESPONSE_FAIL. All three use
            // IAPV4PlayStoreFinishFail apart from success.
            val resultApi =
                when (responseCode) {
                    BillingResponseCode.OK -> {
                        LoggerImpl.i("[HiveIAP] PlayStore transactionFinish successful")
                        ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] PlayStore transactionFinish successful")
                    }
                    BillingResponseCode.ITEM_NOT_OWNED -> {
                        val msg = "[HiveIAP] PlayStore transactionFinish - not owned purchase item : $marketPid"
                        LoggerImpl.d(msg)
                        ResultAPI(NOT_OWNED, Code.IAPV4PlayStoreFinishFail, msg)
                    }
                    else -> {
                        val msg = "[HiveIAP] PlayStore transactionFinish consume failed: $responseCode"
                        LoggerImpl.w(msg)
                        ResultAPI(RESPONSE_FAIL, Code.IAPV4PlayStoreFinishFail, msg)
                    }
                }
            IAPV4Impl.onTransactionFinish(resultApi, marketPid, receipt, listener)
        }
    }

    /**
     * Purchase callback from the helper. It turns the billing outcome into a ResultAPI, adds a
     * receipt only for completed purchases, clears both busy flags and reports through IAPV4Impl.
     */
    internal fun finishPurchase(playStoreProduct: PlayStoreProduct?, billingResult: BillingResult, purchase: Purchase?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("\n    purchase: $purchase")

        // With OK and a purchase, the purchase state decides the result. Otherwise the response
        // code alone decides it. For example, OK with a null purchase falls to the last branch and
        // becomes RESPONSE_FAIL with IAPV4FailPayment.
        var api: ResultAPI = billingResult.run {
            if (responseCode == BillingResponseCode.OK && purchase != null) {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        LoggerImpl.d("[HiveIAP] PlayStore purchase successful")
                        ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] PlayStore purchase successful")
                    }
                    Purchase.PurchaseState.PENDING -> {
                        LoggerImpl.d("[HiveIAP] PlayStore purchase PENDING")
                        ResultAPI(ITEM_PENDING, Code.IAPV4PlayStorePending, "[HiveIAP] PlayStore purchase PENDING")
                    }
                    else -> {
                        LoggerImpl.w("[HiveIAP] PlayStore purchase UNSPECIFIED_STATE")
                        ResultAPI(RESPONSE_FAIL, Code.IAPV4FailPayment, "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE")
                    }
                }
            } else when (responseCode) {
                BillingResponseCode.USER_CANCELED -> {
                    LoggerImpl.w("[HiveIAP] PlayStore purchase user canceled")
                    ResultAPI(CANCELED, Code.IAPV4CancelPayment, "[HiveIAP] PlayStore purchase user canceled")
                }
                // Play already holds this product for the user, so the caller is told NEED_RESTORE
                // instead of a payment failure.
                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    val msg = "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
                    LoggerImpl.w(msg)
                    ResultAPI(NEED_RESTORE, Code.IAPV4NeedRestore, msg)
                }
                else -> {
                    val msg = "[HiveIAP] PlayStore purchase failed: $responseCode"
                    LoggerImpl.w(msg)
                    ResultAPI(RESPONSE_FAIL, Code.IAPV4FailPayment, msg)
                }
            }
        }

        var receipt: PlayStoreReceipt? = null
        // A PENDING purchase gives ITEM_PENDING and no receipt. Its completion later comes only
        // through the helper's update listener, which fires the iapupdated URI.
        if (api.isSuccess() && purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Info is looked up by the purchase's first product id, while the receipt uses the
            // product captured when the flow started.
            val productInfo = getProductInfo(purchase.products[0])
            if (productInfo != null && playStoreProduct != null) {
                receipt = PlayStoreReceipt(productInfo, playStoreProduct, purchase)
            }
        }

        // Both flags are cleared whatever the outcome, so the next purchase or restore is accepted
        // once the listener is notified.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onPurchaseFinish(api, receipt, listener)
    }
}
