/*
 * Connects a game market to FBCloudGameHelper and reports every outcome through IAPV4 listeners.
 * marketConnect loads the store catalog into a shared product map, and purchase, restore and
 * transactionFinish need a product both in that map and from getProductInfo before they build an
 * FBCloudGameReceipt. The flags isPurchasing and isRestoring keep purchase and restore apart: each
 * flag is set before its helper call and cleared in the callback, so a second request made
 * meanwhile gets an IN_PROGRESS result. marketConnect has to succeed first, because until the map
 * is filled, purchase and transactionFinish fail with missing-product results and restore skips
 * every purchase as unknown.
 */
package com.galvivo.iapv4.facebook

import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl

/**
 * A singleton, so the two flags and the product map are shared by every caller of this market.
 */
internal object FBCloudGame : BaseMarketAPI() {
    private val fbCloudGameHelper: FBCloudGameHelper by lazy {
        // Uses the application context from HiveCoreInitProvider and falls back to the most recent
        // activity's only when that is null; the lazy delegate runs this only on first use of the
        // helper.
        val context = (HiveCoreInitProvider.getInitContext().applicationContext ?: HiveActivity.getRecentActivity().applicationContext)
        return@lazy FBCloudGameHelper(context)
    }

    /**
     * Set only once a purchase has passed validation and cleared in the purchase callback; restore
     * checks it to refuse overlapping work.
     */
    private var isPurchasing = false
    private var isRestoring = false
    /**
     * Keyed by productID from the catalog; entries are only added or overwritten, never removed,
     * so a later successful reconnect keeps products from earlier catalogs.
     */
    private val fbCloudGameProducts = hashMapOf<String, FBCloudGameProduct>()

    init {
        LoggerImpl.d("[HiveIAP] create FBCloudGame")
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame marketConnect")
        val iapTypeList = arrayListOf<IAPV4Type>()
        iapTypeList.add(IAPV4Type.FACEBOOK_CLOUD_GAME)

        // Fails only when both lists are empty, so a list with only subscription ids passes,
        // although just marketPidList is logged and checked against the catalog later.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] FBCloudGame product ids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] FBCloudGame Game pids is nothing"),
                    iapTypeList)
            return
        }

        for (productId in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] FBCloudGame pid : $productId")
        }

        // once the helper is ready, load the catalog and register the products
        fbCloudGameHelper.onReady {
            fbCloudGameHelper.getCatalog(MarketConnectCallback(listener, iapTypeList))
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame productInfo")

        // Copies the current map values into a new list, so the list handed on does not follow
        // later catalog updates.
        internalProductInfo("FBCloudGame", ArrayList(fbCloudGameProducts.values), listener)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // The purchase check comes before the restore check, so when both flags are set the
        // Purchasing code is the one reported.
        if (isPurchasing) {
            val msg = "[HiveIAP] FBCloudGame purchase error: now Purchasing!"
            LoggerImpl.w(msg)
            val response = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, msg)
            IAPV4Impl.onPurchaseFinish(response, null, listener)
            return
        }

        if (isRestoring) {
            val msg = "[HiveIAP] FBCloudGame purchase error: now Restoring!"
            LoggerImpl.w(msg)
            val response = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, msg)
            IAPV4Impl.onPurchaseFinish(response, null, listener)
            return
        }

        val gameProduct = getProductInfo(marketPid)
        val marketProduct = fbCloudGameProducts[marketPid]

        // Needs both the game product and the catalog entry; for example, a pid configured in
        // marketPidList but absent from the catalog has marketProduct null and is reported as
        // IAPV4EmptyParamMarketPID even though the pid is not blank.
        if (marketPid.isBlank() || gameProduct == null || marketProduct == null) {
            val msg = "[HiveIAP] FBCloudGame purchase error: need product info for market pid: " +
                    "(marketPid: $marketPid, gameProduct: $gameProduct, marketProduct: $marketProduct"
            LoggerImpl.wL(msg)
            val msg2 = "[HiveIAP] FBCloudGame purchase error: need product info for market pid"
            LoggerImpl.wR(msg2)
            val response = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, msg2)
            IAPV4Impl.onPurchaseFinish(response, null, listener)
            return
        }

        LoggerImpl.i("[HiveIAP] FBCloudGame Purchasing. marketPid: $marketPid")
        // Set only after every early return above, so a rejected call never leaves the flag stuck;
        // the callback clears it again.
        isPurchasing = true

        fbCloudGameHelper.purchase(marketPid, additionalInfo) { isSuccess, err, purchase ->
            var response: ResultAPI? = null
            var receipt: FBCloudGameReceipt? = null

            if (isSuccess) {
                if (purchase != null) {
                    receipt = FBCloudGameReceipt(gameProduct, marketProduct, purchase)
                    response = ResultAPI()
                }

                // A success without a purchase object becomes RESPONSE_FAIL, so the listener never
                // gets a success result without a receipt.
                if (response == null) {
                    val msg = "[HiveIAP] FBCloudGame Purchase success but store sdk error. FBCloudGamePurchase not exist."
                    LoggerImpl.w(msg)
                    response = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, msg)
                }
            } else if (err?.errorCode == 2581003 || err?.errorCode == 2581004) {
                if (err?.errorCode == 2581003) {
                    val msg = "[HiveIAP] FBCloudGame purchase network failed."
                    LoggerImpl.w(msg)
                    response = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, msg)
                } else {
                    //err.errorCode == 2581004
                    val msg = "[HiveIAP] FBCloudGame purchase user canceled."
                    LoggerImpl.d(msg)
                    response = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, msg)
                }
            } else {

                val msg = when (err?.errorCode) {
                    2581006 -> "[HiveIAP] FBCloudGame purchase invalid param.\nerror: ${err ?: "null"}"
                    else -> "[HiveIAP] FBCloudGame purchase failed.\nerror: ${err ?: "null"}"
                }

                LoggerImpl.w(msg)
                // Code 2581006 gives INVALID_PARAM and anything else RESPONSE_FAIL, but both keep
                // IAPV4FailPayment as the detail code.
                response = if (err?.errorCode == 2581006) {
                    ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4FailPayment, msg)
                } else {
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, msg)
                }
            }


            // Cleared before reporting, so the flag is already free by the time onPurchaseFinish
            // runs.
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(response, receipt, listener)
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame restore")
        if (isPurchasing) {
            val msg = "[HiveIAP] FBCloudGame restore error: now Purchasing!"
            LoggerImpl.e(msg)
            val response = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, msg)
            IAPV4Impl.onRestoreFinish(response, null, listener)
            return
        }

        if (isRestoring) {
            val msg = "[HiveIAP] FBCloudGame restore error: now Restoring!"
            LoggerImpl.e(msg)
            val response = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, msg)
            IAPV4Impl.onRestoreFinish(response, null, listener)
            return
        }

        // Set before the asynchronous call so that purchase and restore requests arriving while it
        // runs are refused.
        isRestoring = true
        fbCloudGameHelper.getPurchases { isSuccess, err, purchases ->
            var response: ResultAPI? = null
            var receipts: ArrayList<IAPV4Receipt>? = null

            if (isSuccess) {
                response = when {
                    // A null or empty purchase list is reported as not owned with no message and
                    // leaves receipts null.
                    purchases == null || purchases.isEmpty() -> ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                    else -> {
                        receipts = arrayListOf()
                        for (purchase in purchases) {
                            val gameProduct = getProductInfo(purchase.productID)
                            val marketProduct = fbCloudGameProducts[purchase.productID]
                            // Unknown products are skipped rather than failing the restore; for
                            // example, 3 purchases with 1 unknown yield 2 receipts and SUCCESS
                            // with count 2, while all unknown gives not owned.
                            if (gameProduct == null || marketProduct == null) {
                                LoggerImpl.e("[HiveIAP] FBCloudGame restored but unknown product: " +
                                        "(${purchase.productID}, $gameProduct, $marketProduct)")
                                continue
                            }

                            receipts.add(FBCloudGameReceipt(gameProduct, marketProduct, purchase))
                        }

                        when {
                            receipts.isEmpty() -> {
                                val msg = "[HiveIAP] FBCloudGame restore not owned."
                                LoggerImpl.i(msg)
                                ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, msg)
                            }

                            else -> {
                                val msg = "[HiveIAP] FBCloudGame restore owned. count: ${receipts.size}"
                                LoggerImpl.i(msg)
                                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, msg)
                            }
                        }
                    }
                }
            } else {
                // A null err is printed as the text null, so the message is still built when the
                // helper gives no error object.
                val msg = "[HiveIAP] FBCloudGame restore failed.\n error: ${err ?: "null"}"
                LoggerImpl.w(msg)
                response = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, msg)
            }


            // Cleared in every branch before reporting, success or failure, so a later restore or
            // purchase is not refused.
            isRestoring = false
            IAPV4Impl.onRestoreFinish(response, receipts, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore transactionFinish : $marketPid")
        // There is no in-progress check and neither flag is touched here; the product lookup
        // happens only after the consume call, so consumption is attempted even for a pid this
        // object does not know.
        fbCloudGameHelper.consumePurchase(marketPid) { success, err, purchase ->

            val gameProduct = getProductInfo(marketPid)
            val marketProduct = fbCloudGameProducts[marketPid]
            var response: ResultAPI? = null
            var receipt: IAPV4Receipt? = null


            // A missing product gives IAPV4ProductNotExist whatever the consume outcome was, so
            // the success flag is not looked at in this branch.
            if (gameProduct == null || marketProduct == null) {
                val msg = "[HiveIAP] FBCloudGame transactionFinish consume failed."
                LoggerImpl.w(msg)

                response = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, msg)
            } else {
                // A null purchase counts as failure even when success is true, because a receipt
                // cannot be built without it.
                if (purchase == null) {
                    val msg = "[HiveIAP] FBCloudGame transactionFinish consume failed."
                    LoggerImpl.w(msg)

                    response = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, msg)
                } else if (success) {
                    receipt = FBCloudGameReceipt(gameProduct, marketProduct, purchase)
                    response = ResultAPI()
                } else {
                    val msg = "[HiveIAP] FBCloudGame transactionFinish consume failed.\nerror: ${err ?: "null"}"
                    LoggerImpl.w(msg)

                    response = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, msg)
                }
            }

            // marketPid is passed on in every case, so the listener learns which pid the result
            // belongs to even when receipt is null.
            IAPV4Impl.onTransactionFinish(response, marketPid, receipt, listener)
        }
    }

    /**
     * Implements the function type expected by getCatalog, keeping the caller's listener and type
     * list until the catalog arrives; it writes into the outer object's map and isInitialized.
     */
    private class MarketConnectCallback(
            val listener: IAPV4MarketInfoListener,
            val iapTypeList: ArrayList<IAPV4Type>
    ) : ((Boolean, ArrayList<FBCloudGameProduct>?) -> Unit) {
        override fun invoke(isSuccess: Boolean, products: ArrayList<FBCloudGameProduct>?) {
            // An empty catalog counts as failure just like an unsuccessful call, and the map is
            // left unchanged then.
            if (isSuccess && !products.isNullOrEmpty()) {
                for (productDetail in products) {
                    fbCloudGameProducts[productDetail.productID] = productDetail
                    LoggerImpl.d("[HiveIAP] FBCloudGame consumable Products [${productDetail.productID}]: $productDetail")
                }

                // Configured pids missing from the catalog are only logged; the connect still
                // succeeds even when none of them were returned.
                for (marketPid in market.marketPidList) {
                    if (fbCloudGameProducts.containsKey(marketPid)) {
                        LoggerImpl.d("[HiveIAP] FBCloudGame consumable Products[$marketPid]: ${fbCloudGameProducts[marketPid]}")
                    } else {
                        LoggerImpl.d("[HiveIAP] FBCloudGame consumable Products[$marketPid]: does not exist")
                    }
                }

                // Marks the market ready only after the map has been filled, so products are in
                // place before the listener hears of success.
                isInitialized = true
                val msg = "[HiveIAP] FBCloudGame getCatalog was successful. setup finished."
                LoggerImpl.i(msg)
                val response = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, msg)
                listener.onIAPV4MarketInfo(response, iapTypeList)
            } else {
                // Failure clears readiness even if an earlier connect had succeeded, but products
                // stored by that earlier connect stay in the map.
                isInitialized = false
                val msg = "[HiveIAP] FBCloudGame getCatalog failed"
                LoggerImpl.w(msg)
                val response = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, msg)
                listener.onIAPV4MarketInfo(response, iapTypeList)
            }
        }
    }
}
