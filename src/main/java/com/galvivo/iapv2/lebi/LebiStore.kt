/*
 * Runs the Lebi market for the IAP v2 layer. initialize loads the product list from
 * LebiStoreHelper, and getShopInfo, purchase and restore then use that list. A purchase reads the
 * balance and may open the charge dialog and the charge web view. After the helper buys, a paid
 * receipt is saved in TransactionInfo before it is sent to the server. restore later resends any
 * saved Lebi receipts with request_type 2. The isPurchasing flag is shared by purchase and restore
 * so that only one runs at a time. Every end path clears it, and so does onDestroy.
 */
package com.galvivo.iapv2.lebi

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.IAP.IAPBalanceInfoListener
import com.galvivo.IAP.IAPMarketInfoListener
import com.galvivo.IAP.IAPProduct
import com.galvivo.IAP.IAPShopInfoListener
import com.galvivo.IAP.IAPType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.lebi.LebiStoreChargeDialog
import com.galvivo.iapv4.lebi.LebiStoreProduct
import com.galvivo.iapv4.lebi.LebiStorePurchaseInfo
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.prilerex.hivecore.Configuration
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject
import unnamed.IAPV2Impl
import unnamed.IAPV2Impl.InternalPurchaseListener
import unnamed.IAPV2Impl.InternalRestoreListener
import unnamed.IAPV2Impl.TransactionInfo

/**
 * Lebi market implementation. A purchase or restore in progress is tracked by isPurchasing.
 */
internal object LebiStore : IAPV2BaseMarketAPI() {
    /**
     * Replaced only by a successful initialize. A later failed initialize leaves the earlier list
     * in place. The list is read by shop info, by the purchase result match and by the restore
     * match.
     */
    private var lebiStoreProducts: List<LebiStoreProduct> = emptyList()
    private var isPurchasing = false

    override fun initialize(listener: IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore initialize")
        // The reported type list always holds only HIVE_LEBI, on success and on failure alike.
        val iapTypeList = arrayListOf(IAPType.HIVE_LEBI)

        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] LebiStore pid : $pid")
        }

        // The helper already answers on the main thread.
        LebiStoreHelper.initialize { result, itemList ->
            LoggerImpl.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: $result, itemList: $itemList")
            if (result.isFailure() || itemList == null) {
                LoggerImpl.w("[HiveIAP] LebiStore initialize failed")
                isInitialized = false
            } else {
                LoggerImpl.i("[HiveIAP] LebiStore initialize success")
                // Products are stored only on success; until then getShopInfo sends an empty
                // product list and purchase finds no product.
                lebiStoreProducts = itemList.lebiStoreProductList
                isInitialized = true
            }
            // The listener is called on both paths. isInitialized is set before the call, so the
            // listener already sees the new state.
            listener.onIAPMarketInfo(result, iapTypeList)
        }
    }

    override fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore shopInfo")
        // The same product list is passed whatever locationCode is given.
        internalShopInfo("LebiStore", lebiStoreProducts, locationCode, listener)
    }

    /**
     * 1. getBalanceInfo -> get mandatory parameters for LebiStore purchase
     * 2. check lebi amount -> if lack of lebi, call popup lebi charge.
     * 3. send LebiStore purchase request
     * 4. send purchase result to server
     */
    @Synchronized
    override fun purchase(pid: String, listener: InternalPurchaseListener) {
        LoggerImpl.v("[HiveIAP] LebiStore purchase")
        // Only one purchase or restore may run at a time. Every terminal path below must clear
        // isPurchasing, or later purchases fail with IAPInProgressPurchasing.
        if (isPurchasing) {
            val errMsg = "[HiveIAP] LebiStore purchase error: now Purchasing!"
            LoggerImpl.e(errMsg)
            // The rejected call leaves isPurchasing untouched, so the flow already running keeps
            // its guard.
            IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, errMsg), null, listener)
            return
        }
        // The flag is set inside the synchronized method before any asynchronous step. A second
        // purchase call therefore always sees it as true.
        isPurchasing = true

        // The balance is fetched first because it decides whether the charge popup is needed
        // before buying.
        getBalanceInfo(object : IAPBalanceInfoListener {
            override fun onIAPBalance(result: ResultAPI, balance: Int) {
                // The price and market pid come from shop info. If getShopInfo has not filled the
                // product, the purchase stops with IAPNeedShopInitialize.
                val product = getProductInfo(pid)
                val marketPid = product?.marketPid
                // A missing product gives 0.0 here, but the empty-marketPid check below stops that
                // case first.
                val productPrice = product?.price ?: 0.0
                LoggerImpl.i("[HiveIAP] LebiStore purchase marketPid: $marketPid")

                if (marketPid.isNullOrEmpty()) {
                    LoggerImpl.w("[HiveIAP] LebiStore purchase error: need shop info for market pid: $marketPid")
                    isPurchasing = false
                    IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPNeedShopInitialize, "[HiveIAP] LebiStore purchase error: need shop info for market pid"), null, listener)
                    return
                }

                // Not enough lebi: show the charge popup before purchasing. The price is compared
                // with the whole balance, so price 1000 with balance 1000 buys directly.
                LoggerImpl.i("[HiveIAP] LebiStore purchase - productPrice : $productPrice, balance : $balance")
                // A Double price is compared with the Int balance. A failed balance call reports
                // 0, so with that failure any positive price, such as 500, opens the charge
                // dialog.
                if (productPrice > balance) {
                    // The dialog is shown on the most recent activity and is given the balance
                    // just read.
                    LebiStoreChargeDialog(HiveActivity.recentActivity, balance, object : LebiStoreChargeDialog.LebiChargeListener {
                        override fun onCharge() {
                            // After charging, the purchase is attempted whatever balance the charge
                            // flow reports; the helper's purchase result decides the outcome.
                            showCharge(object : IAPBalanceInfoListener {
                                override fun onIAPBalance(result: ResultAPI, balance: Int) {
                                    // The listener's additionalInfo goes to the helper and comes
                                    // back in the callback, so it can be saved with the
                                    // transaction.
                                    LebiStoreHelper.purchase(pid, marketPid, listener.additionalInfo) { r, p, m, a, info ->
                                        onLebiStorePurchase(r, p, m, a, info, listener)
                                    }
                                }
                            })
                        }

                        override fun onCancel() {
                            val errMsg = "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."
                            LoggerImpl.w(errMsg)
                            isPurchasing = false
                            IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, errMsg), null, listener)
                        }
                    }).show()
                } else {
                    // Enough balance: the helper purchase runs directly, with no dialog.
                    LebiStoreHelper.purchase(pid, marketPid, listener.additionalInfo) { r, p, m, a, info ->
                        onLebiStorePurchase(r, p, m, a, info, listener)
                    }
                }
            }
        })
    }

    /**
     * Saves a paid purchase so it can be restored if the server request fails, then reports it.
     */
    private fun onLebiStorePurchase(result: ResultAPI, pid: String, marketPid: String, additionalInfo: String?, purchaseInfo: LebiStorePurchaseInfo?, listener: InternalPurchaseListener) {
        if (result.isSuccess() && purchaseInfo != null) {
            // The stored receipt is purchaseInfo.originalJson. Restore parses it back with
            // LebiStorePurchaseInfo, so a saved transaction can be rebuilt without the helper.
            TransactionInfo.add(TransactionInfo.Transaction().apply {
                marketId = IAPType.HIVE_LEBI.value
                this.marketPid = marketPid
                gamePid = pid
                serverId = Configuration.getServerId()
                this.additionalInfo = additionalInfo
                receipt = purchaseInfo.originalJson
            })
        }
        // Failed purchases also come here, so the failure is logged to the server and the flag is
        // cleared in one place.
        finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener)
    }

    /**
     * 1. check transaction data if there is a saved lebi purchase.
     * 2. if not, send "hiveiap_restore_not_owned" to application.
     * 3. if yes, send the saved purchases to the server again.
     */
    override fun restore(listener: InternalRestoreListener) {
        LoggerImpl.v("[HiveIAP] LebiStore restore")

        if (isPurchasing) {
            val errMsg = "[HiveIAP] LebiStore restore error: now Purchasing!"
            LoggerImpl.e(errMsg)
            // As in purchase, the flag is left as it is for the flow that is already running.
            IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, errMsg), null, listener)
            return
        }

        // isPurchasing is set when any saved Lebi transaction exists. This blocks new purchases
        // until finishRestoreTransaction clears it.
        if (TransactionInfo.get().any { it.marketId == IAPType.HIVE_LEBI.value }) {
            isPurchasing = true
            finishRestoreTransaction(listener)
        } else {
            LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing")
            // Without a saved Lebi transaction the flag is never set, so nothing needs clearing.
            IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener)
        }
    }

    override fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore balance")
        // On failure the balance is reported as 0.
        LebiStoreHelper.balance { result, lebiBalance ->
            listener.onIAPBalance(result, if (result.isSuccess()) lebiBalance?.total ?: 0 else 0)
        }
    }

    override fun showMarketSelection(listener: IAPMarketInfoListener) {
        // Market selection is not offered for this store and always fails with
        // IAPMarketNotSupportedAPI.
        LoggerImpl.v("[HiveIAP] LebiStore showPayment")
        val errMsg = "[HiveIAP] LebiStore showPayment not supported api"
        LoggerImpl.w(errMsg)
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, errMsg), null)
    }

    /**
     * 1. call popup webview for lebi charge. 2. when webview close, check
     * lebi balance. 3. send balance info to caller
     */
    override fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore showCharge")
        val account = HiveLifecycle.getAccount()
        // With no signed-in account, every account field is sent as an empty string rather than
        // omitted.
        val body = linkedMapOf(
            "uid" to account.uid, "sessionKey_hive" to account.uidSession, "vid" to account.vid,
            "vid_type" to account.vidType, "sessionKey_lc" to account.accessToken,
            "appid" to Configuration.appId, "did" to account.did
        ).entries.joinToString("&") { "${it.key}=" + URLEncoder.encode(it.value ?: "", "UTF-8") }

        // The web view dialog lives inside a UI activity launched for it, so its lifetime follows
        // that activity's callbacks.
        HiveUiActivity.launch(HiveActivity.recentActivity, android.content.Intent(), object : OnActivityLifecycle() {
            // Assigned in onCreate. onDestroy reads it, which relies on onCreate having run first.
            lateinit var dialog: IAPWebViewDialog
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // Once the web view closes, the balance is read again so the caller sees the
                // amount after charging.
                dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, LebiStoreHelper.chargeUrl, body) {
                    getBalanceInfo(listener)
                }
                dialog.show()
            }

            override fun onDestroy(activity: Activity) {
                // The dialog is dismissed only when isCalledFinish is false, meaning the activity
                // is being destroyed without that flag set.
                if (!isCalledFinish) {
                    dialog.dismiss()
                }
                super.onDestroy(activity)
            }
        })
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] LebiStore destroy")
        // Resetting isPurchasing lets a new activity purchase again even if a callback from the
        // old one never arrived.
        isPurchasing = false
        super.onDestroy(activity)
    }

    // The receipt the server checks: the buyer, the trade number and the bill item.
    private fun lebiReceipt(purchaseInfo: LebiStorePurchaseInfo): JSONObject = JSONObject().apply {
        put("uid", purchaseInfo.uid)
        put("vid", purchaseInfo.vid)
        // add vid_type when the receipt vid belongs to the signed-in account
        val account = HiveLifecycle.getAccount()
        // The vid is compared as text with the signed-in account's vid. If they differ, vid_type
        // is left out.
        if (purchaseInfo.vid.toString() == account.vid) {
            put("vid_type", account.vidType)
        }
        put("tradeno", purchaseInfo.tradeNo)
        // An empty bill item id is sent as JSON null, not as "".
        put("billitemid", purchaseInfo.billItemId.ifEmpty { JSONObject.NULL })
    }

    /*
     * 1. if purchase packet has error status, send a purchase fail to server.
     * 2. if purchase packet has not error status, send a purchase result to
     * server. 3. send result to application
     */
    private fun finishPurchaseTransaction(result: ResultAPI, pid: String, marketPid: String, purchaseInfo: LebiStorePurchaseInfo?, listener: InternalPurchaseListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish purchase transaction: $result")

        // On a failed store purchase the server gets a log-only request: a null receipt and status
        // 0. Its response is not awaited.
        if (result.isFailure() || purchaseInfo == null) {
            try {
                val jsonPurchaseData = JSONObject()
                jsonPurchaseData.put("receipt", JSONObject.NULL)
                jsonPurchaseData.put("pid", pid)
                jsonPurchaseData.put("market_pid", marketPid)
                jsonPurchaseData.put("market_purchase_status", 0)
                jsonPurchaseData.put("market_fail_msg", result.message)
                // request_type 1 is the value sent for a new purchase. Restore sends 2.
                jsonPurchaseData.put("request_type", 1) // 결제
                jsonPurchaseData.put("additionalinfo", listener.additionalInfo ?: JSONObject.NULL)
                IAPV2Network.purchase(jsonPurchaseData) { resultAPI, _, _, _, _ ->
                    LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): $resultAPI")
                }
            } catch (e: JSONException) {
                LoggerImpl.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: $e")
            }
            // The flag is cleared right after the fail log is sent, without waiting for its
            // response.
            isPurchasing = false
            IAPV2Impl.onPurchaseFinish(result, null, listener)
            return
        }

        try {
            // A JSONException from building the receipt lands in the catch below and reports
            // IAPNeedRestore. The transaction saved in onLebiStorePurchase stays, so restore can
            // resend it.
            val jsonLebiStoreReceipt = lebiReceipt(purchaseInfo)
            val jsonPurchaseData = JSONObject()
            jsonPurchaseData.put("receipt", jsonLebiStoreReceipt)
            jsonPurchaseData.put("pid", pid)
            // market_pid is taken from the receipt's bill item id, not from the pid requested.
            jsonPurchaseData.put("market_pid", purchaseInfo.billItemId.ifEmpty { JSONObject.NULL })
            jsonPurchaseData.put("market_purchase_status", 1)
            jsonPurchaseData.put("request_type", 1) // 1:결제
            jsonPurchaseData.put("additionalinfo", listener.additionalInfo ?: JSONObject.NULL)

            // This callback clears the flag, so isPurchasing stays set until the server answers.
            IAPV2Network.purchase(jsonPurchaseData) { resultAPI, _, iapProduct, transactionId, isTransactionFinish ->
                LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: $resultAPI")
                // The local transaction is removed only when the server says it is finished.
                // Otherwise it stays for restore.
                if (isTransactionFinish) {
                    // The transaction is removed by market id, market pid and game pid, which are
                    // the values it was saved with.
                    TransactionInfo.remove(IAPType.HIVE_LEBI.value, marketPid, pid)
                }

                // The returned product is matched by marketPid and gets the receipt JSON attached.
                // If nothing matches, the product passed on is null even on success.
                val product: MarketProduct? = if (resultAPI.isSuccess()) {
                    // apply changes the shared product in lebiStoreProducts, so the receipt stays
                    // on that object for later readers.
                    lebiStoreProducts.firstOrNull { it.marketPid == marketPid }?.apply { receipt = jsonLebiStoreReceipt.toString() }
                } else null

                isPurchasing = false
                // The listener gets both the local market product and the product returned by the
                // server, with its transaction id.
                IAPV2Impl.onPurchaseFinish(resultAPI, product, iapProduct, transactionId, listener)
            }
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e")
            isPurchasing = false
            IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] LebiStore purchase Error : $e"), null, listener)
        }
    }

    /*
     * 1. get the saved lebi purchases from transaction data. 2. send each
     * purchase to the server again. 3. get a purchase result list. 4. keep the
     * worst finish result. 5. match restored transactions to lebi products.
     * 6. send result to application
     */
    private fun finishRestoreTransaction(restoreListener: InternalRestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish restore transaction")
        // Restore runs on a worker thread because purchaseSync blocks on the network for each
        // saved transaction.
        Thread {
            val marketProductList = ArrayList<MarketProduct>()
            val iapProductList = ArrayList<IAPProduct>()
            val iapTransactionIdList = ArrayList<String>()
            val iapAdditionalInfoList = ArrayList<String>()
            var finishedCount = 0
            var finishRestoreTransactionResult: ResultAPI? = null

            // A copy is iterated, so TransactionInfo.remove inside the loop does not disturb the
            // iteration.
            for (t in ArrayList(TransactionInfo.get())) {
                if (t.marketId != IAPType.HIVE_LEBI.value) continue

                // An unparsable receipt is skipped but stays saved.
                val purchaseInfo = try {
                    // The receipt saved at purchase time is parsed back into purchase info.
                    LebiStorePurchaseInfo(t.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data: $e")
                    // This assignment replaces whatever result was kept, whatever its errorCode.
                    finishRestoreTransactionResult = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiRestoreNetworkError, "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data: $e")
                    continue
                }

                try {
                    val jsonLebiStoreReceipt = lebiReceipt(purchaseInfo)
                    val jsonPurchaseData = JSONObject()
                    jsonPurchaseData.put("receipt", jsonLebiStoreReceipt)
                    jsonPurchaseData.put("pid", t.gamePid)
                    jsonPurchaseData.put("market_pid", purchaseInfo.billItemId.ifEmpty { JSONObject.NULL })
                    jsonPurchaseData.put("market_purchase_status", 1)
                    // request_type 2 marks a resend from restore. The server id and additional
                    // info saved at purchase time are sent back with it.
                    jsonPurchaseData.put("request_type", 2) // 1:결제 or 2:복원
                    jsonPurchaseData.put("server_id", t.serverId ?: JSONObject.NULL)
                    jsonPurchaseData.put("additionalinfo", t.additionalInfo ?: JSONObject.NULL)

                    // The counters and lists are filled from this callback. The loop relies on the
                    // call blocking so that each entry is handled before the next starts.
                    IAPV2Network.purchaseSync(jsonPurchaseData) { resultAPI, _, iapProduct, transactionId, isTransactionFinish ->
                        LoggerImpl.i("[HiveIAP] LebiStore restore REQUEST_PURCHASE was: $resultAPI")
                        // Only transactions the server finished are removed and collected.
                        if (isTransactionFinish) {
                            // Removed by the object itself, not by its ids.
                            TransactionInfo.remove(t)
                            finishedCount++
                            // Finished transactions whose marketPid matches no loaded product are
                            // dropped from the result, although they were already removed.
                            val product = lebiStoreProducts.firstOrNull { it.marketPid == t.marketPid }
                            if (product != null && iapProduct != null) {
                                product.receipt = jsonLebiStoreReceipt.toString()
                                marketProductList.add(product)
                                iapProductList.add(iapProduct)
                                // Null values become "" so the four lists stay aligned by index.
                                iapTransactionIdList.add(transactionId ?: "")
                                iapAdditionalInfoList.add(t.additionalInfo ?: "")
                            }
                        }
                        // The larger errorCode is kept. For example, with a stored -8 and a new 0,
                        // the result becomes 0.
                        val kept = finishRestoreTransactionResult
                        if (kept == null || kept.errorCode < resultAPI.errorCode) {
                            finishRestoreTransactionResult = resultAPI
                        }
                    }
                } catch (e: Exception) {
                    val errMsg = "[HiveIAP] LebiStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e"
                    LoggerImpl.e(errMsg)
                    // As with the parse failure, a thrown exception replaces the kept result
                    // directly.
                    finishRestoreTransactionResult = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, errMsg)
                }
            }

            // Cleared after all saved entries are handled and before the result is reported.
            isPurchasing = false
            when {
                // Any finished transaction makes the whole restore a success, even if other
                // entries failed.
                finishedCount > 0 -> {
                    LoggerImpl.i("[HiveIAP] LebiStore restore success: $finishedCount")
                    // The message counts marketProductList, which can be smaller than
                    // finishedCount. For example, with 3 finished entries and one product that
                    // does not match, the log says 3 and the message says 2.
                    IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] LebiStore restore success: ${marketProductList.size}"),
                        marketProductList, iapProductList, iapTransactionIdList, iapAdditionalInfoList, restoreListener)
                }
                // Nothing finished and no error was recorded, so there was nothing to restore.
                finishRestoreTransactionResult == null -> {
                    LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing.")
                    IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, restoreListener)
                }
                else -> {
                    LoggerImpl.w("[HiveIAP] LebiStore restore error: $finishRestoreTransactionResult")
                    // Reached only when no entry finished and a result was kept, so the value is
                    // non-null here.
                    IAPV2Impl.onRestoreFinish(finishRestoreTransactionResult!!, null, restoreListener)
                }
            }
        }.start()
    }
}
