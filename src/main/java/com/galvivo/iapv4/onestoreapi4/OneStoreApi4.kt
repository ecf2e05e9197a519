/*
 * Connects the in-app purchase layer to the OneStore IAP plugin, tracking products, purchases and
 * restores for that one market. marketConnect asks the plugin for product info on the market's app
 * id and caches each converted product by its market pid in oneStoreProducts; only a "0000"
 * response with a product list marks the market initialized. purchase sends a payment request,
 * wraps each outcome in a TransactionInfo.Transaction and stores only the successful ones, which
 * restore later turns back into receipts and transactionFinish removes one at a time. The
 * isPurchasing flag is shared by purchase, restore and the finish paths and blocks a second
 * purchase or restore until one of them clears it. The plugin instance is created lazily and
 * dropped by onDestroy, so the next use builds a fresh one.
 */
package com.galvivo.iapv4.onestoreapi4

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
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
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.standalone.HiveLifecycle
import com.skplanet.dodo.IapPlugin
import com.skplanet.dodo.IapPlugin.RequestCallback
import com.skplanet.dodo.IapResponse
import com.skplanet.dodo.ProcessType
import com.skplanet.dodo.helper.ConverterFactory
import com.skplanet.dodo.helper.PaymentParams
import com.skplanet.dodo.pdu.Response

/**
 * Single shared instance, so the cached plugin, product map and isPurchasing flag are process-wide
 * and every caller sees the same purchase state.
 */
object OneStoreApi4 : BaseMarketAPI() {

    /**
     * Backing slot for the lazy plugin; null until first use and reset to null by onDestroy.
     */
    private var oneStoreIapPluginInstance: IapPlugin? = null

    /**
     * Each read returns the cached plugin or creates one through createOneStoreIapPlugin and
     * caches it, so after onDestroy the next call builds a new plugin with the then-current recent
     * activity and zone.
     */
    private val oneStoreIapPlugin: IapPlugin
        get() = oneStoreIapPluginInstance ?: createOneStoreIapPlugin().also { oneStoreIapPluginInstance = it }

    /**
     * Products converted from the last successful product-info response, keyed by marketPid; a
     * later connect overwrites entries with the same pid but does not remove pids that are no
     * longer returned.
     */
    var oneStoreProducts = HashMap<String, OneStoreApi4Product>()

    /**
     * Set only in purchase (after its checks pass) and in restore; cleared by
     * finishPurchaseTransaction, finishRestoreTransaction, transactionFinish and onDestroy, so
     * every path that sets it must reach one of those.
     */
    private var isPurchasing: Boolean = false

    init {
        // Runs once, on the first access to the object.
        LoggerImpl.d("[HiveIAP] create OneStoreApi4")
    }

    /**
     * Calls exit only when the market was initialized; runCatching keeps any exception from exit
     * from stopping the reset of the plugin, the initialized state and the purchase flag before
     * the base class runs.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 destroy")
        if (isInitialized()) runCatching { oneStoreIapPluginInstance?.exit() }
        oneStoreIapPluginInstance = null
        setInitialized(false)
        isPurchasing = false
        super.onDestroy(activity)
    }

    /**
     * Reports through the listener in every path, always with a one-element type list holding
     * ONESTORE; the two early failures call it directly on the current thread, while the plugin
     * responses and a failed dispatch post it to the main thread.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 marketConnect")
        val types: ArrayList<IAPV4Type> = ArrayList()
        types.add(IAPV4Type.ONESTORE)

        // Check that the OneStore IAP library is on the classpath
        val oneStoreIapPluginClz = kotlin.runCatching { Class.forName("com.skplanet.dodo.IapPlugin") }

        // If the plugin class cannot be loaded the plugin is never touched, so a build without the
        // library fails here with a developer error instead of a class-loading crash later.
        if (oneStoreIapPluginClz.isSuccess.not()){
            val errorMsg = "[HiveIAP] OneStoreApi4 library not exist."
            LoggerImpl.e(errorMsg)
            setInitialized(false)
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.DEVELOPER_ERROR,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    errorMsg
                ), types
            )
            return
        }else{
            // Needs both the market data from the base class and at least one pid; otherwise the
            // else branch below reports a failed connect. The pids are only logged here, as the
            // request itself is sent by app id alone.
            if (isMarketValueInitialized && market.marketPidList.isNotEmpty()) {
                for (oStorePid in market.marketPidList){
                    LoggerImpl.i("[HiveIAP] OneStoreApi4 pid : $oStorePid")
                }
                // Builds one ResultAPI from exactly one of four outcomes (no content, unparsable
                // JSON, non-"0000" code, or success with or without a product list) and posts it
                // to the main thread.
                val callback: RequestCallback = object : RequestCallback {
                    override fun onResponse(response: IapResponse?) {
                        LoggerImpl.i("[HiveIAP] OneStoreApi4 requestCommand - request_product_info : onResponse()")

                        val resultAPI: ResultAPI

                        // A null response or one whose content length is zero falls through to the
                        // network-error branch at the bottom.
                        if (response != null && response.contentLength != 0L) {
                            val oneStoreProductResponse: Response? =
                            ConverterFactory.getConverter().fromJson(response.contentToString)
                            if (oneStoreProductResponse == null) {
                                val errorMsg = "[HiveIAP] OneStoreApi4 response is null."
                                LoggerImpl.w(errorMsg)
                                resultAPI = ResultAPI(
                                    ResultAPI.NETWORK,
                                    ResultAPI.Code.IAPV4OneStoreInvalidResponseData,
                                    errorMsg
                                )
                            } else {
                                // Log text holding both the raw JSON and the converted object, to
                                // compare what the plugin sent with what the converter produced.
                                val stringBuilder = java.lang.StringBuilder()
                                stringBuilder.append("requestProductInfo").append(" - ")
                                stringBuilder.append("onResponse()").append(" From: ")
                                stringBuilder.append("\n----------\n")
                                stringBuilder.append(response.contentToString)
                                stringBuilder.append("\n----------\n")
                                stringBuilder.append("To:").append(oneStoreProductResponse.toString())
                                stringBuilder.append("\n----------")

                                LoggerImpl.i("[HiveIAP] OneStoreApi4 " + stringBuilder.toString())

                                // "0000" is the only result code treated as success; any other
                                // code is reported as a response error together with the server's
                                // code and message.
                                if ("0000" == oneStoreProductResponse.result.code) {
                                    val oneStoreProducts = oneStoreProductResponse.result.product
                                    // A success code without a product list is still a failure,
                                    // and the market stays uninitialized.
                                    if (oneStoreProducts != null) {
                                        val successMsg = "[HiveIAP] OneStoreApi4 initialize success"
                                        LoggerImpl.d(successMsg)
                                        resultAPI = ResultAPI(
                                            ResultAPI.SUCCESS,
                                            ResultAPI.Code.Success,
                                            successMsg
                                        )

                                        // Each product is converted on its own; one that throws
                                        // during conversion is skipped, so the connect still
                                        // succeeds with the rest. Example: three products where
                                        // one fails to convert leave two entries in the map.
                                        for (oneStoreProduct in oneStoreProducts) {
                                            kotlin.runCatching { OneStoreApi4Product(oneStoreProduct) }.onSuccess {
                                                this@OneStoreApi4.oneStoreProducts[it.marketPid] = it
                                            }
                                        }
                                        // The only place in this file that marks the market
                                        // initialized, which onDestroy later checks before calling
                                        // exit.
                                        setInitialized(true)
                                    } else {
                                        val errorMsg = "[HiveIAP] OneStoreApi4 productList is null"
                                        LoggerImpl.w(errorMsg)
                                        resultAPI = ResultAPI(
                                            ResultAPI.RESPONSE_FAIL,
                                            ResultAPI.Code.IAPV4OneStoreProductNotExist,
                                            errorMsg
                                        )
                                    }
                                } else {
                                    val errorMsg = "[HiveIAP] OneStoreApi4 requestProductInfo error: "+oneStoreProductResponse.result.code+
                                            ", msg: "+oneStoreProductResponse.result.message
                                    LoggerImpl.w(errorMsg)
                                    resultAPI = ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        ResultAPI.Code.IAPV4OneStoreResponseError,
                                        errorMsg
                                    )
                                }
                            }
                        } else {
                            val errorMsg = "[HiveIAP] OneStoreApi4 onResponse() response data is null."
                            LoggerImpl.w(errorMsg)
                            resultAPI = ResultAPI(
                                ResultAPI.NETWORK,
                                ResultAPI.Code.IAPV4OneStoreNetworkError,
                                errorMsg
                            )
                        }
                        // Posted to the main looper so the listener runs on the main thread
                        // whichever thread the plugin used for the callback.
                        Handler(Looper.getMainLooper()).post {
                            listener.onIAPV4MarketInfo(
                                resultAPI,
                                types
                            )
                        }
                    }

                    // Plugin-level failure; the request id, code and message are all kept in the
                    // result message.
                    override fun onError(requestId: String, errorCode: String, errorMsg: String) {
                        val msg = "[HiveIAP] OneStoreApi4 requestProductInfo : onError()" +
                                " identifier: " + requestId +
                                " code: " + errorCode +
                                " msg: " + errorMsg

                        LoggerImpl.w(msg)

                        val resultAPI = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4OneStoreResponseError,
                            msg
                        )

                        Handler(Looper.getMainLooper()).post {
                            listener.onIAPV4MarketInfo(
                                resultAPI,
                                types
                            )
                        }
                    }
                }
                // Starts the asynchronous product request; FOREGROUND_IF_NEEDED is passed to the
                // plugin as given, and the result arrives only through the callback above.
                val requestId = oneStoreIapPlugin.sendCommandProductInfo(
                    callback,
                    ProcessType.FOREGROUND_IF_NEEDED,
                    market.marketAppId
                )
                // A null or blank request id is treated as a failed dispatch, so the listener is
                // answered here instead of waiting on the callback.
                if (requestId == null || requestId.isBlank()) {
                    LoggerImpl.w("[HiveIAP] OneStoreApi4 requestProductInfo : request failure : RequestId is invalid")
                    val resultAPI = ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.IAPV4OneStoreError,
                        "[HiveIAP] OneStoreApi4 requestProductInfo : request failure : RequestId is invalid"
                    )
                    Handler(Looper.getMainLooper()).post {
                        listener.onIAPV4MarketInfo(
                            resultAPI,
                            types
                        )
                    }
                } else {
                    LoggerImpl.i("[HiveIAP] OneStoreApi4 requestProductInfo - requestId : $requestId")
                }
            } else {
                // No market data or an empty pid list: the market is marked uninitialized and the
                // failure is reported synchronously.
                val errorMsg = "[HiveIAP] OneStoreApi4 market data is nothing."
                LoggerImpl.e(errorMsg)
                setInitialized(false)
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.IAPV4FailMarketConnect,
                        errorMsg
                    ), types
                )
            }
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 getProductInfo")
        // Hands over a new list holding every cached product, so later changes to the map do not
        // alter the list given to the base class.
        internalProductInfo("OneStoreApi4", arrayListOf<OneStoreApi4Product>().apply { addAll(oneStoreProducts.values) }, listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 getSubscriptionProductInfo(subscription)")
        // Passes the same full product list as getProductInfo.
        internalSubscriptionProductInfo("OneStoreApi4", arrayListOf<OneStoreApi4Product>().apply { addAll(oneStoreProducts.values) }, listener)
    }

    /**
     * Runs checks first, then sets isPurchasing and sends the payment request; from then on
     * exactly one call to finishPurchaseTransaction clears the flag, either from a plugin callback
     * or right away on a failed dispatch.
     */
    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 purchase")
        // Rejects an overlapping purchase or a restore still in progress without touching the
        // flag, so the running flow keeps ownership of it.
        if (isPurchasing) {
            val errorMsg = "[HiveIAP] OneStoreApi4 purchase error: now Purchasing!"
            LoggerImpl.e(errorMsg)
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    errorMsg
                ), null, listener
            )
            return
        }

        // A null product lookup means marketConnect has not supplied this pid; the purchase ends
        // before isPurchasing is set, and a receipt could not be built later without the product
        // anyway.
        if (this.getProductInfo(marketPid) == null) {
            val errorMsg = "[HiveIAP] OneStoreApi4 purchase error: need product info for market pid: $marketPid"
            LoggerImpl.w(errorMsg)
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    errorMsg
                ), null, listener
            )
            return
        }

        LoggerImpl.i("[HiveIAP] OneStoreApi4 purchase" +
                " - marketAppId: "+market.marketAppId +
                ", marketPid: "+marketPid +
                ", additionalInfo: "+additionalInfo)

        // Set only after both checks pass so early rejections leave no flag behind.
        isPurchasing = true

        val builder = PaymentParams.Builder(market.marketAppId, marketPid)

        // The tid is added only for non-null, non-blank additionalInfo; the raw value, even blank,
        // is still stored on the transaction below.
        additionalInfo?.apply{
            if(isNotBlank()){
                builder.addTid(this)
            }
        }

        // Uses the account's vid, or its uid when vid is null; the same choice becomes the
        // transaction's purchaseVid.
        builder.addGameUserId(HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid)

        val paymentParams = builder.build()

        // Turns the plugin's answer into a ResultAPI plus an optional raw receipt, then always
        // ends in finishPurchaseTransaction.
        val callback: RequestCallback = object : RequestCallback {
            override fun onResponse(response: IapResponse?) {

                LoggerImpl.i("[HiveIAP] OneStoreApi4 requestPurchaseItem : onResponse")
                val resultAPI: ResultAPI
                var receiptData: String? = null
                // Unlike the product request, this needs a strictly positive content length before
                // parsing.
                if (response != null && response.contentLength > 0) {
                    val oneStorePurchaseResponse: Response? = ConverterFactory.getConverter().fromJson(response.contentToString)
                    if (oneStorePurchaseResponse == null) {
                        val errorMsg = "[HiveIAP] OneStoreApi4 onResponse() invalid response data"
                        LoggerImpl.w(errorMsg)
                        resultAPI = ResultAPI(
                            ResultAPI.NETWORK,
                            ResultAPI.Code.IAPV4OneStoreInvalidResponseData,
                            errorMsg
                        )
                    } else {
                        val stringBuilder = StringBuilder()
                        stringBuilder.append("requestPurchaseItem").append(" - ")
                        stringBuilder.append("onResponse()").append(" From: ")
                        stringBuilder.append("\n----------\n")
                        stringBuilder.append(response.contentToString)
                        stringBuilder.append("\n----------\n")
                        stringBuilder.append("To:").append(oneStorePurchaseResponse.toString())
                        stringBuilder.append("\n----------")

                        LoggerImpl.i("[HiveIAP] OneStoreApi4 " + stringBuilder.toString())

                        // Maps the result code: "0000" is success, the three listed codes are
                        // reported as a user cancel, and anything else is a payment failure
                        // carrying the code and message.
                        when (oneStorePurchaseResponse.result.code) {
                            "0000" -> {
                                val successMsg = "[HiveIAP] OneStoreApi4 onResponse() response code success"
                                LoggerImpl.i(successMsg)
                                resultAPI = ResultAPI(
                                    ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    successMsg
                                )
                                // Keeps the raw JSON, not the parsed object, as the receipt;
                                // finishPurchaseTransaction, transactionFinish and restore each
                                // parse it again.
                                receiptData = response.contentToString
                            }
                            "9100", "9200", "9300" -> {
                                val errorMsg = "[HiveIAP] OneStoreApi4 Failed to request to purchase a item - user cancel"
                                LoggerImpl.d(errorMsg)
                                resultAPI = ResultAPI(
                                    ResultAPI.CANCELED,
                                    ResultAPI.Code.IAPV4CancelPayment,
                                    errorMsg
                                )
                            }
                            else -> {
                                val errorMsg = "[HiveIAP] OneStoreApi4 Failed to request to purchase a item: ${oneStorePurchaseResponse.result.code}" +
                                        ", ${oneStorePurchaseResponse.result.message}"
                                LoggerImpl.w(errorMsg)
                                resultAPI = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4FailPayment,
                                    errorMsg
                                )
                            }
                        }
                    }
                } else {
                    val errorMsg = "[HiveIAP] OneStoreApi4 onResponse() response data is null."
                    LoggerImpl.w(errorMsg)
                    resultAPI = ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.IAPV4OneStoreNetworkError,
                        errorMsg
                    )
                }

                // Built for every outcome so finishPurchaseTransaction has the pid, additionalInfo
                // and vid; the receipt is non-null only after a "0000" response.
                val transaction = TransactionInfo.Transaction(
                    IAPV4Type.ONESTORE.value,
                    marketPid
                ).apply {
                    this.serverId = Configuration.getServerId()
                    this.additionalInfo = additionalInfo
                    this.purchaseVid = HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid
                    this.receipt = receiptData
                }

                // Only successful purchases are stored, which makes them visible to restore and
                // transactionFinish until transactionFinish removes them.
                if (resultAPI.isSuccess()) {
                    TransactionInfo.add(transaction)
                }

                finishPurchaseTransaction(resultAPI, transaction, listener)
            }

            // Plugin-level failure; nothing is stored, and the transaction exists only to carry
            // the pid and user data to finishPurchaseTransaction.
            override fun onError(requestId: String, errorCode: String, errorMsg: String) {
                val msg = "[HiveIAP] OneStoreApi4 requestPurchaseItem : onError()" +
                        " identifier: " + requestId +
                        " code: " + errorCode +
                        " msg: " + errorMsg

                LoggerImpl.w(msg)

                // Error code "-101" is reported as a user cancel; every other code becomes a
                // OneStore payment failure with the full error text.
                val resultAPI = when {
                    "-101" == errorCode -> {
                        ResultAPI(
                            ResultAPI.CANCELED,
                            ResultAPI.Code.IAPV4CancelPayment,
                            "[HiveIAP] OneStoreApi4 requestPurchaseItem - user cancel"
                        )
                    }
                    else -> {
                        val msg = "[HiveIAP] OneStoreApi4 requestPurchaseItem : onError()" +
                                " identifier: " + requestId +
                                " code: " + errorCode +
                                " msg: " + errorMsg
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4OneStoreFailPayment,
                            msg
                        )
                    }
                }

                val transaction = TransactionInfo.Transaction(
                    IAPV4Type.ONESTORE.value,
                    marketPid
                ).apply {
                    this.serverId = Configuration.getServerId()
                    this.additionalInfo = additionalInfo
                    this.purchaseVid = HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid
                    this.receipt = null
                }

                finishPurchaseTransaction(resultAPI, transaction, listener)
            }
        }

        // Sends the payment request; the outcome arrives later through the callback unless the
        // returned id is unusable.
        val reqId: String? = oneStoreIapPlugin.sendPaymentRequest(callback, paymentParams)

        // A failed dispatch will not produce a callback in this code path, so the purchase is
        // finished here, which also clears isPurchasing.
        if (reqId == null || reqId.isBlank()) {
            val errorMsg = "[HiveIAP] OneStoreApi4 requestPurchaseItem : request failure : RequestId is invalid"
            LoggerImpl.w(errorMsg)
            val resultAPI = ResultAPI(
                ResultAPI.NETWORK,
                ResultAPI.Code.IAPV4OneStoreInvalidResponseData,
                errorMsg
            )

            val transaction = TransactionInfo.Transaction(
                IAPV4Type.ONESTORE.value,
                marketPid
            ).apply {
                this.serverId = Configuration.getServerId()
                this.additionalInfo = additionalInfo
                this.purchaseVid = HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid
                this.receipt = null
            }

            finishPurchaseTransaction(resultAPI, transaction, listener)
        } else {
            LoggerImpl.i("[HiveIAP] OneStoreApi4 requestPurchaseItem - requestId : $reqId")
        }
    }

    /**
     * Either answers right away (in progress, or nothing stored for this market) or marks
     * isPurchasing and rebuilds receipts from stored transactions.
     */
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 restore")
        // Shares the guard with purchase, so a restore cannot start while a purchase or another
        // restore holds the flag.
        if (isPurchasing) {
            val errorMsg = "[HiveIAP] OneStoreApi4 restore error: now Purchasing!"
            LoggerImpl.e(errorMsg)
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    errorMsg
                ), null, listener
            )
            return
        }
        // Uses isPurchasing as the "found something" marker: it becomes true when at least one
        // stored transaction belongs to this market. Example: stored transactions for two markets,
        // one of them ONESTORE, set the flag and go on to finishRestoreTransaction.
        for (t in TransactionInfo.get()) {
            if (t.marketId == IAPV4Type.ONESTORE.value) {
                isPurchasing = true
            }
        }
        // Only reached with the flag set if a matching transaction was found;
        // finishRestoreTransaction clears it on both of its outcomes.
        if (isPurchasing) {
            finishRestoreTransaction(listener)
        } else {
            val errorMsg = "[HiveIAP] OneStoreApi4 restore transaction is nothing"
            LoggerImpl.i(errorMsg)
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    ResultAPI.Code.IAPV4NothingToRestore,
                    errorMsg
                ), null, listener
            )
        }
    }

    /**
     * Completes one stored purchase: it rebuilds the receipt when possible, removes the stored
     * transaction and clears isPurchasing before reporting.
     */
    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4TransactionFinishListener
    ) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 transactionFinish : $marketPid")

        // Looks up the stored transaction for this market and pid; success is reported only when
        // one is found, its receipt parses and its product is still known.
        val transaction =
            TransactionInfo.get(IAPV4Type.ONESTORE.value, marketPid)

        var receipt: OneStoreApi4Receipt? = null

        val resultAPI: ResultAPI

        if (transaction != null) {
            // A receipt that fails to parse is logged and treated as null, which leads to the
            // finish-fail result below instead of an exception.
            val response =
                try {
                    ConverterFactory.getConverter().fromJson(transaction.receipt)
                }catch (e: Exception){
                    LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid transaction data: $e")
                    null
                }
            // The product comes from the current product info, so it also depends on an earlier
            // successful marketConnect.
            val product = this.getProductInfo(transaction.marketPid)
            if (response != null && product != null) {
                LoggerImpl.d("[HiveIAP] OneStoreApi4 transaction consume : $transaction")
                // A default ResultAPI is used as the success value here, and the receipt is built
                // from the stored product, additionalInfo, vid and parsed response.
                resultAPI = ResultAPI()
                receipt = OneStoreApi4Receipt(
                    product,
                    transaction.additionalInfo,
                    transaction.purchaseVid,
                    response
                )
            } else {
                val errorMsg = "[HiveIAP] OneStoreApi4 invalid transaction data"
                LoggerImpl.w(errorMsg)
                resultAPI = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4OneStoreFinishFail,
                    errorMsg
                )
            }
            // Removed whether or not a receipt was built, so an unusable transaction is not
            // offered again by restore.
            TransactionInfo.remove(transaction)
        } else {
            val errorMsg = "[HiveIAP] OneStoreApi4 transactionFinish consume - not owned purchase item : $marketPid"
            LoggerImpl.w(errorMsg)
            resultAPI = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4OneStoreFinishFail,
                errorMsg
            )
        }
        // Cleared on every path, including when no transaction was found.
        isPurchasing = false
        IAPV4Impl.onTransactionFinish(resultAPI, marketPid, receipt, listener)
    }

    /**
     * Sole exit of a purchase: on success it turns the stored raw receipt into an
     * OneStoreApi4Receipt, then clears isPurchasing and reports once through
     * IAPV4Impl.onPurchaseFinish.
     */
    fun finishPurchaseTransaction(
        result: ResultAPI,
        transaction: TransactionInfo.Transaction,
        purchaseListener: IAPV4PurchaseListener
    ) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 finish purchase transaction: $result")
        var resultAPI = result
        var receipt: OneStoreApi4Receipt? = null
        // Non-success results pass through unchanged with a null receipt.
        if (resultAPI.isSuccess()) {
            val purchaseResponse: Response? = ConverterFactory.getConverter().fromJson(transaction.receipt)
            val product = this.getProductInfo(transaction.marketPid)
            // A success whose receipt cannot be parsed or whose product is no longer known becomes
            // a finish failure with no receipt, so the listener never gets a success without a
            // receipt.
            if (purchaseResponse != null && product != null) {
                receipt = OneStoreApi4Receipt(
                    product,
                    transaction.additionalInfo,
                    transaction.purchaseVid,
                    purchaseResponse
                )
            }else{
                val errorMsg = "[HiveIAP] OneStoreApi4 invalid response data"
                LoggerImpl.w(errorMsg)
                resultAPI = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4OneStoreFinishFail,
                    errorMsg
                )
            }
        }

        isPurchasing = false
        IAPV4Impl.onPurchaseFinish(resultAPI, receipt, purchaseListener)
    }

    /**
     * Collects a receipt for each stored ONESTORE transaction whose receipt parses and whose
     * product is known; stored transactions are left in place for transactionFinish to remove.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 finish restore transaction")
        val receipts: ArrayList<IAPV4Receipt> = ArrayList()
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4Type.ONESTORE.value) {
                var purchaseResponse: Response? = null
                try {
                    // A parse exception is logged and that transaction is skipped instead of
                    // ending the restore.
                    purchaseResponse  = ConverterFactory.getConverter().fromJson(transaction.receipt)
                }catch (e: Exception){
                    LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid response data: $e")
                }
                val product = this.getProductInfo(transaction.marketPid)
                if (purchaseResponse != null && product != null) {
                    receipts.add(
                        OneStoreApi4Receipt(
                            product,
                            transaction.additionalInfo,
                            transaction.purchaseVid,
                            purchaseResponse
                        )
                    )
                }else{
                    LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid response data")
                }
            }
        }

        // Reports nothing to restore even if transactions were found but none could be turned into
        // a receipt; both branches clear isPurchasing before reporting.
        if (receipts.isEmpty()) {
            val errorMsg = "[HiveIAP] OneStoreApi4 restore not owned."
            LoggerImpl.i(errorMsg)
            isPurchasing = false
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    ResultAPI.Code.IAPV4NothingToRestore,
                    errorMsg
                ), null, restoreListener
            )
        } else {
            // Reports success with every usable receipt and their count in the message.
            val successMsg = "[HiveIAP] OneStoreApi4 restore success: ${receipts.size}"
            LoggerImpl.i(successMsg)
            isPurchasing = false
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.SUCCESS,
                    ResultAPI.Code.Success,
                    successMsg
                ), receipts, restoreListener
            )
        }
    }

}

/**
 * The store runs in development mode in every zone but the real one.
 */
internal fun createOneStoreIapPlugin(): IapPlugin = IapPlugin.getPlugin(
    HiveActivity.getRecentActivity(),
    if (Configuration.zone == Configuration.ZoneType.REAL) "release" else "development"
)
