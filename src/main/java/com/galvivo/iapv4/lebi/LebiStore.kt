package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv2.lebi.LebiStoreHelper
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.net.URLEncoder

/**
 * Hive Lebi market: products, purchases and the balance come from the Lebi store server; a paid
 * purchase is kept as a pending transaction until transactionFinish.
 */
internal object LebiStore : BaseMarketAPI() {

    /**
     * Only one Lebi purchase runs at a time; restore is also refused while this is set. onDestroy
     * clears it too.
     */
    private var isPurchasing = false
    /**
     * Replaced only by a successful marketConnect, so product lookups keep using the previous list
     * after a failed connect.
     */
    private var lebiStoreProducts: ArrayList<LebiStoreProduct> = ArrayList()

    /**
     * Url prefixes the Lebi pages must not open; the web view consumes them without loading. None
     * unless set.
     */
    var lebiBlackListUrl: ArrayList<String>? = null

    /**
     * Bound to the main looper, so the error dialog and the charge page are created on the main
     * thread, whatever thread the store callbacks run on.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        LoggerImpl.d("[HiveIAP] create LebiStore")
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore marketConnect")
        // HIVE_LEBI alone is reported, on success and on failure.
        val iapTypeList = arrayListOf(IAPV4.IAPV4Type.HIVE_LEBI)
        market.marketPidList.forEach { LoggerImpl.i("[HiveIAP] LebiStore pid : $it") }

        LebiStoreHelper.initialize { result, itemList ->
            lebiIAPV4ErrorCodeConvert(result)
            LoggerImpl.i("[HiveIAP] LebiStore initialize: $result, itemList: $itemList")
            // Products are kept only on success; a failed connect keeps the earlier list.
            if (result.isSuccess() && itemList != null) lebiStoreProducts = itemList.lebiStoreProductList
            // The initialized state follows this connect only, even when an earlier product list
            // is kept.
            setInitialized(result.isSuccess())
            listener.onIAPV4MarketInfo(result, iapTypeList)
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore shopInfo")
        internalProductInfo("LebiStore", lebiStoreProducts, listener)
    }

    /**
     * Synchronized so two concurrent callers cannot both pass the isPurchasing check before it is
     * set. The callbacks clear the flag outside this lock.
     */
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
                // The product is looked up only after the balance answers, so an unknown pid still
                // costs one balance request.
                val product = getProductInfo(marketPid)
                if (marketPid.isEmpty() || product == null) {
                    LoggerImpl.w("[HiveIAP] LebiStore purchase error: need product info for market pid: $marketPid")
                    isPurchasing = false
                    IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] LebiStore purchase error: need product info for market pid"), null, listener)
                    return
                }

                // With price 100, a balance of 100 buys directly and a balance of 80 opens the
                // charge dialog, which shows 80.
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
        // The listener gets the store's result either way; only the receipt depends on the checks
        // below.
        LebiStoreHelper.purchase(marketPid, marketPid, additionalInfo) { result, _, _, _, purchaseInfo ->
            lebiIAPV4ErrorCodeConvert(result)
            var receipt: LebiStoreReceipt? = null
            val product = getProductInfo(marketPid)
            // A receipt needs success, purchase data and a product that is still known. Otherwise
            // the result goes out with a null receipt and nothing is recorded.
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
            // Cleared before the listener runs, so a purchase started from inside the listener is
            // not refused as in progress.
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
        // The running purchase records its transaction only when it completes, so restore waits
        // rather than miss it.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressPurchasing, "[HiveIAP] LebiStore restore error: now Purchasing!"), null, listener)
            return
        }

        val receipts = ArrayList<IAPV4.IAPV4Receipt>()
        // TransactionInfo may also hold records of other markets; only HIVE_LEBI ones count here.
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
        // tr.receipt holds the stored originalJson; a parse failure is logged and gives null, not
        // an exception.
        val purchaseInfo = runCatching { LebiStorePurchaseInfo(tr.receipt) }
            .onFailure { LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $it") }.getOrNull()
        // The product must also be loaded by marketConnect; otherwise the record yields no
        // receipt.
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
        // Removed before the receipt is checked.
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
        LebiStoreHelper.balance { result, lebiBalance ->
            lebiIAPV4ErrorCodeConvert(result)
            // On failure 0 is reported.
            listener.onIAPV4Balance(result, if (result.isSuccess() && lebiBalance != null) lebiBalance.total else 0)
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
        // Null account fields become empty values.
        val body = formBody(mapOf(
            "uid" to account.uid, "sessionKey_hive" to account.uidSession, "vid" to account.vid,
            "vid_type" to account.vidType, "sessionKey_lc" to account.accessToken, "appid" to Configuration.appId,
            "did" to account.did, "wid" to wid, "isWcht" to if (isWechat) "Y" else "N"))

        handler.post {
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), Intent(), object : OnActivityLifecycle() {
                // Assigned in onCreate; onDestroy dismisses it.
                lateinit var dialog: IAPWebViewDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, LebiStoreHelper.chargeUrl, body) {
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
        // Also clears the purchase flag, so a purchase whose callback never arrived does not block
        // the next one.
        setInitialized(false)
        isPurchasing = false
        super.onDestroy(activity)
    }

    /**
     * Only values are URL-encoded, not keys. For example, uid "a b" and did null give
     * "uid=a+b&did=".
     */
    private fun formBody(params: Map<String, String?>) =
        params.entries.joinToString("&") { (key, value) -> "$key=" + URLEncoder.encode(value ?: "", "UTF-8") }

    /**
     * Maps the Lebi store's IAP result codes onto their IAP v4 counterparts in place; the message
     * then comes from the new code.
     */
    private fun lebiIAPV4ErrorCodeConvert(result: ResultAPI) {
        // Codes not listed return here, leaving both code and message as they were.
        val code = when (result.code) {
            Code.IAPLebiInitializeNetworkError -> Code.IAPV4LebiInitializeNetworkError
            Code.IAPLebiInitializeJsonException -> Code.IAPV4LebiInitializeJsonException
            Code.IAPLebiPurchaseNetworkError -> Code.IAPV4LebiPurchaseNetworkError
            Code.IAPLebiPurchaseJsonException -> Code.IAPV4LebiPurchaseJsonException
            Code.IAPLebiBalanceNetworkError -> Code.IAPV4LebiBalanceNetworkError
            Code.IAPLebiBalanceParamJsonException -> Code.IAPV4LebiBalanceParamJsonException
            Code.IAPLebiPostException -> Code.IAPV4LebiPostException
            Code.IAPLebiInternalRequestException -> Code.IAPV4LebiInternalRequestException
            else -> return
        }
        result.code = code
        // The old message stays when no string resource exists for the new code.
        result.message = Resource.getString(code.key) ?: result.message
    }
}
