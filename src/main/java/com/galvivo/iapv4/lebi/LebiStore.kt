package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.TreeMap

/**
 * Hive Lebi market: products, purchases and the balance come from the Lebi store server; a paid
 * purchase is kept as a pending transaction until transactionFinish.
 */
internal object LebiStore : BaseMarketAPI() {

    private var isPurchasing = false
    private var lebiStoreProducts: ArrayList<LebiStoreProduct> = ArrayList()

    /**
     * Urls the charge page must not open (the item_info answer's "black_list_url"); the web view
     * consumes them without loading.
     */
    var lebiBlackListUrl: ArrayList<String>? = null
        private set

    private val handler = Handler(Looper.getMainLooper())

    init {
        LoggerImpl.d("[HiveIAP] create LebiStore")
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore marketConnect")
        val iapTypeList = arrayListOf(IAPV4.IAPV4Type.HIVE_LEBI)
        market.marketPidList.forEach { LoggerImpl.i("[HiveIAP] LebiStore pid : $it") }

        request("item_info", UrlManager.LebiApiV2.initialize, mapOf("appid" to Configuration.appId)) { response ->
            val result = try {
                if (response == null) {
                    ResultAPI(ResultAPI.NETWORK, Code.IAPV4LebiPostException, "[HiveIAP] LebiStore initialize failed: bad response")
                } else if (response.getInt("result_code") != 200) {
                    ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4LebiInitializeNetworkError, response.optString("result_msg"))
                } else {
                    // Products are kept only on success; a failed connect keeps the earlier list.
                    lebiStoreProducts = LebiStoreItemList(response.getJSONArray("itemlist").toString()).lebiStoreProductList
                    lebiBlackListUrl = response.optJSONArray("black_list_url")?.let { urls -> ArrayList((0 until urls.length()).map { urls.getString(it) }) }
                    ResultAPI(ResultAPI.SUCCESS, Code.Success, response.optString("result_msg"))
                }
            } catch (e: Exception) {
                ResultAPI(ResultAPI.NETWORK, Code.IAPV4LebiInitializeJsonException, "[HiveIAP] LebiStore initialize failed: $e")
            }
            LoggerImpl.i("[HiveIAP] LebiStore initialize: $result")
            setInitialized(result.isSuccess())
            listener.onIAPV4MarketInfo(result, iapTypeList)
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore shopInfo")
        internalProductInfo("LebiStore", lebiStoreProducts, listener)
    }

    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] LebiStore purchase")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressPurchasing, "[HiveIAP] LebiStore purchase error: now Purchasing!"), null, listener)
            return
        }

        // Without a Hive uid no purchase starts; the listener is told once the error dialog is
        // dismissed.
        if (HiveLifecycle.getAccount().uid.isNullOrEmpty()) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!")
            handler.post {
                LebiStorePurchaseErrorDialog(HiveActivity.getRecentActivity()) {
                    IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_SESSION, Code.IAPV4NeedSignIn, "[HiveIAP] LebiStore purchase error: Need to sync to HIVE!"), null, listener)
                }.show()
            }
            return
        }

        // Every exit of the balance callback clears this flag, directly or in finishPurchaseTransaction.
        isPurchasing = true
        getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
            override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                val product = getProductInfo(marketPid)
                if (marketPid.isEmpty() || product == null) {
                    LoggerImpl.w("[HiveIAP] LebiStore purchase error: need product info for market pid: $marketPid")
                    isPurchasing = false
                    IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] LebiStore purchase error: need product info for market pid"), null, listener)
                    return
                }

                LoggerImpl.i("[HiveIAP] LebiStore purchase - productPrice : ${product.price}, balance : $balance")
                // A failed balance request reports 0, so a priced product then goes to the charge flow.
                if (product.price <= balance) {
                    requestPurchase(marketPid, additionalInfo, listener)
                    return
                }
                LebiStoreChargeDialog(HiveActivity.getRecentActivity(), balance, object : LebiStoreChargeDialog.LebiChargeListener {
                    // After charging, the store decides whether the balance is now enough.
                    override fun onCharge() = showCharge(object : IAPV4.IAPV4BalanceInfoListener {
                        override fun onIAPV4Balance(result: ResultAPI, balance: Int) = requestPurchase(marketPid, additionalInfo, listener)
                    })

                    override fun onCancel() {
                        LoggerImpl.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.")
                        isPurchasing = false
                        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.CANCELED, Code.IAPV4LebiCancel, "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."), null, listener)
                    }
                }).show()
            }
        })
    }

    private fun requestPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        request("purchase", UrlManager.LebiApiV2.purchase, mapOf("billitemid" to marketPid, "trade_code" to "03")) { response ->
            var purchaseInfo: LebiStorePurchaseInfo? = null
            val result = try {
                if (response == null) {
                    ResultAPI(ResultAPI.NETWORK, Code.IAPV4LebiPostException, "[HiveIAP] LebiStore purchase failed: bad response")
                } else if (response.getInt("result_code") != 200) {
                    ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4LebiPurchaseNetworkError, response.optString("result_msg"))
                } else {
                    purchaseInfo = LebiStorePurchaseInfo(response.getJSONObject("purchase_info").toString())
                    ResultAPI(ResultAPI.SUCCESS, Code.Success, response.optString("result_msg"))
                }
            } catch (e: Exception) {
                ResultAPI(ResultAPI.NETWORK, Code.IAPV4LebiPurchaseJsonException, "[HiveIAP] LebiStore purchase failed: $e")
            }

            var receipt: LebiStoreReceipt? = null
            val product = getProductInfo(marketPid)
            if (result.isSuccess() && purchaseInfo != null && product != null) {
                // Recorded before the listener is told, so restore and transactionFinish find it
                // until it is finished.
                TransactionInfo.add(TransactionInfo.Transaction(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid).apply {
                    serverId = Configuration.serverId
                    this.additionalInfo = additionalInfo
                    purchaseVid = purchaseInfo.vid.toString()
                    this.receipt = purchaseInfo.originalJson
                })
                receipt = LebiStoreReceipt(product, additionalInfo, purchaseInfo)
            }
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(result, receipt, listener)
        }
    }

    /**
     * The pending Lebi transactions are the restorable purchases; records whose receipt cannot be
     * read are skipped but kept.
     */
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore restore")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressPurchasing, "[HiveIAP] LebiStore restore error: now Purchasing!"), null, listener)
            return
        }

        val receipts = ArrayList<IAPV4.IAPV4Receipt>()
        for (tr in TransactionInfo.get().filter { it.marketId == IAPV4.IAPV4Type.HIVE_LEBI.value }) {
            receipt(tr)?.let { receipts.add(it) }
        }
        if (receipts.isEmpty()) {
            LoggerImpl.i("[HiveIAP] LebiStore restore not owned.")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, Code.IAPV4NothingToRestore, "[HiveIAP] LebiStore restore not owned"), null, listener)
        } else {
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] LebiStore restore success: ${receipts.size}"), receipts, listener)
        }
    }

    private fun receipt(tr: TransactionInfo.Transaction): LebiStoreReceipt? {
        val purchaseInfo = runCatching { LebiStorePurchaseInfo(tr.receipt) }
            .onFailure { LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $it") }.getOrNull()
        val product = getProductInfo(tr.marketPid)
        return if (purchaseInfo == null || product == null) null else LebiStoreReceipt(product, tr.additionalInfo, purchaseInfo)
    }

    /**
     * The stored transaction is removed even when its receipt cannot be read, so a corrupt record
     * fails once and is then gone.
     */
    private fun finish(marketPid: String): Pair<ResultAPI, IAPV4.IAPV4Receipt?> {
        val tr = TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid)
            ?: return Pair(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4LebiFinishFail, "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid"), null)
        val receipt = receipt(tr)
        TransactionInfo.remove(tr)
        return if (receipt == null) Pair(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4LebiFinishFail, "[HiveIAP] LebiStore invalid response data"), null)
               else Pair(ResultAPI(), receipt)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] LebiStore transactionFinish : $marketPid")
        val (result, receipt) = finish(marketPid)
        IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
    }

    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.d("[HiveIAP] LebiStore transactionMultiFinish")
        // Both lists stay index-aligned with marketPidList; a failed entry has a null receipt.
        val finished = marketPidList.map { finish(it) }
        IAPV4Impl.onTransactionMultiFinish(ArrayList(finished.map { it.first }), marketPidList, ArrayList(finished.map { it.second }), listener)
    }

    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore balance")
        request("balance_inquiry", UrlManager.LebiApiV2.balance, emptyMap()) { response ->
            var balance = 0
            val result = try {
                if (response == null) {
                    ResultAPI(ResultAPI.NETWORK, Code.IAPV4LebiPostException, "[HiveIAP] LebiStore balance failed: bad response")
                } else if (response.getInt("result_code") != 200) {
                    ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4LebiBalanceNetworkError, response.optString("result_msg"))
                } else {
                    balance = LebiStoreBalance(response.getJSONObject("balance").toString()).total
                    ResultAPI(ResultAPI.SUCCESS, Code.Success, response.optString("result_msg"))
                }
            } catch (e: Exception) {
                ResultAPI(ResultAPI.NETWORK, Code.IAPV4LebiBalanceParamJsonException, "[HiveIAP] LebiStore balance failed: $e")
            }
            listener.onIAPV4Balance(result, balance)
        }
    }

    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] LebiStore showPayment not supported")
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] LebiStore showPayment not supported"), null)
    }

    /**
     * Opens the charge page; the balance is read again whenever the page closes, charged or not.
     */
    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore showCharge")
        val account = HiveLifecycle.getAccount()
        val wid = LebiOnWXPay.wechatAppId
        // isWcht is "Y" only when WeChat Pay is configured and the WeChat app is installed.
        val isWechat = wid.isNotEmpty() && LebiOnWXPay.wechatPaymentKey.isNotEmpty() &&
                LebiOnWXPay.isWechatAppInstalled(HiveActivity.getRecentActivity())
        val body = formBody(mapOf(
            "uid" to account.uid, "sessionKey_hive" to account.uidSession, "vid" to account.vid,
            "vid_type" to account.vidType, "sessionKey_lc" to account.accessToken, "appid" to Configuration.appId,
            "did" to account.did, "wid" to wid, "isWcht" to if (isWechat) "Y" else "N"))

        handler.post {
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), Intent(), object : OnActivityLifecycle() {
                lateinit var dialog: IAPWebViewDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, UrlManager.LebiWeb.charge, body) {
                        getBalanceInfo(listener)
                    }
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    if (!isCalledFinish) dialog.dismiss()
                    super.onDestroy(activity)
                }
            })
        }
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] LebiStore destroy")
        setInitialized(false)
        isPurchasing = false
        super.onDestroy(activity)
    }

    private fun formBody(params: Map<String, String?>) =
        params.entries.joinToString("&") { (key, value) -> "$key=" + URLEncoder.encode(value ?: "", "UTF-8") }

    /**
     * Posts one Lebi protocol request, signed over its sorted parameters, on a worker thread; the
     * callback runs on the main thread with the answer, or null when there is none.
     */
    private fun request(protocol: String, url: String, extra: Map<String, String>, callback: (JSONObject?) -> Unit) {
        val account = HiveLifecycle.getAccount()
        val params = TreeMap<String, String>(extra)
        params["protocol"] = protocol
        // An account without a uid signs in with its legacy token.
        if (account.uid.isNullOrEmpty()) {
            params["uid"] = "0"
            params["session_hive"] = account.accessToken ?: ""
        } else {
            params["uid"] = account.uid ?: ""
            params["session_hive"] = account.uidSession ?: ""
        }
        if (!account.vid.isNullOrEmpty()) {
            params["vid"] = account.vid ?: ""
            params["vidType"] = account.vidType ?: ""
            params["session_lc"] = account.accessToken ?: ""
        }
        params["did"] = account.did ?: ""
        params["corp"] = "c2s"
        val signText = params.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=YOUR_LEBISTORE_SIGN_KEY"
        params["sign"] = MessageDigest.getInstance("MD5").digest(signText.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        Thread {
            val response = Network.sync(Request(url = url, body = formBody(params).toByteArray(Charsets.UTF_8),
                contentType = Request.ContentType.URL_ENCODING))
            val json = if (response.isSuccess) runCatching { JSONObject(String(response.content ?: ByteArray(0), Charsets.UTF_8)) }.getOrNull() else null
            LoggerImpl.i("[HiveIAP] LebiStore $protocol: $json")
            handler.post { callback(json) }
        }.start()
    }
}
