/*
 * Routes in-app purchase calls to one market back end picked by selectedMarket, keeping every
 * known market type in a SparseArray whose entries start as NotSupportMarket. Public calls first
 * pass the shared checks in checkParams, then delegate to the selected market. Results come back
 * through onPurchaseFinish, onRestoreFinish and the transaction-finish callbacks, which send
 * purchase logs over IAPV4Network (skipped for void listener wrappers) and then post to the main
 * looper. TransactionInfo persists pending purchases in the property store, and a stored entry
 * blocks a new purchase of the same market and pid. Activity lifecycle events reach every market,
 * and onDestroy clears both the selection and the initialized flag.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.iapv4.BaseMarketAPI.VoidPurchaseListener
import com.galvivo.iapv4.BaseMarketAPI.VoidRestoreListener
import com.galvivo.iapv4.BaseMarketAPI.VoidTransactionFinishListener
import com.galvivo.iapv4.IAPV4Network.REQUEST_NETWORK_API
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Scheme

import java.io.Serializable
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Callable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton that is itself a BaseMarketAPI; its lifecycle overrides fan out to each market in
 * markets and then call the base implementation.
 */
object IAPV4Impl: BaseMarketAPI() {

    /**
     * Set to true by marketConnect just before the network request; any marketConnect call made
     * while it is true gets IN_PROGRESS instead of a second request.
     */
    var isMarketConnecting: Boolean = false
        internal set
    /**
     * Keyed by IAPV4Type.value; init maps every type value to NotSupportMarket, so a lookup with
     * any enum value finds an entry.
     */
    internal val markets = SparseArray<BaseMarketAPI>()
    /**
     * Zero means no market is chosen, and most purchase APIs stop with IAPV4NeedMarketConnect in
     * that case. paymentResultCallback sets it to the first market returned by the selection page,
     * and onDestroy resets it to 0.
     */
    var selectedMarket = 0
        internal set
    /**
     * Written as true by onPause and as false by onResume, before either checks the initialized
     * state.
     */
    private var isPause: Boolean = false

    /**
     * Guards showMarketSelection against opening a second selection dialog; it is set before the
     * dialog launches and cleared only at the start of paymentResultCallback.
     */
    internal var isShowPayment: Boolean = false
    /**
     * Page loaded by the market selection dialog; if it is blank while a market is already
     * selected, showMarketSelection reports that market without showing any UI.
     */
    internal var marketSelectUrl: String? = null

    /**
     * Set by setPromotePurchaseMarketPid and handed out once by checkPromotePurchase, which clears
     * it after a successful report.
     */
    private var promotePurchaseMarketPid: String? = null


    /**
     * Runs once, on first access to the object: it fills markets and registers lifecycle
     * listeners, so activity events and SDK resets reach this object without further wiring.
     */
    init {
        LoggerImpl.d("[HiveIAP] create HiveIAP")
        for (type in IAPV4.IAPV4Type.values()) {
            markets.put(type.value, NotSupportMarket)
        }

        // Forwards each activity callback to the method of the same name on this object, which
        // passes it on to every market.
        HiveActivity.registerHiveActivityLifecycleListeners(object: OnActivityLifecycle(){
            override fun onStart(activity: Activity) {
                IAPV4Impl.onStart(activity)
            }

            override fun onResume(activity: Activity) {
                IAPV4Impl.onResume(activity)
            }

            override fun onPause(activity: Activity) {
                IAPV4Impl.onPause(activity)
            }

            override fun onDestroy(activity: Activity) {
                IAPV4Impl.onDestroy(activity)
            }

            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {
                IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })

        // Only onReset does real work; the other overrides just defer to the interface defaults.
        HiveLifecycle.registerHiveLifecycleListeners(object: HiveLifecycle.HiveLifecycleListener{
            override fun onInitializeFinished() {
                super.onInitializeFinished()
            }

            override fun onProcessUri(uri: String) {
                super.onProcessUri(uri)
            }

            override fun onSetupFinished() {
                super.onSetupFinished()
            }

            override fun onSignIn(account: HiveLifecycle.HiveAccount) {
                super.onSignIn(account)
            }

            override fun onSignOut() {
                super.onSignOut()
            }

            override fun onReset() {
                // Drops every stored transaction and persists the empty list before the log sender
                // is reset.
                TransactionInfo.reset()
                // reset purchase log send task
                IAPV4LogSender.reset()
            }
        })

    }

    /**
     * Parses one market's info JSON. A blank string, a missing or non-integer market_id, or a
     * missing market_pid_list throws JSONException. market_app_id defaults to empty and
     * receipt_level to 0. marketSubscriptionPidList and licenseKey are not filled from this JSON.
     */
    class IAPV4Market @Throws(JSONException::class) constructor(jsonMarketInfo: String)
    {
        var iapType: IAPV4.IAPV4Type
        /**
         * Keeps the raw input text unchanged so that toJson can echo it back as originalJson.
         */
        var originalJson = ""
        var marketPidList: ArrayList<String>
        var marketSubscriptionPidList: ArrayList<String> = ArrayList()
        var licenseKey: String = ""
        var marketAppId: String
        var receiptLevel: Int

        init {

            originalJson = jsonMarketInfo

            if (jsonMarketInfo.isBlank()) {
                throw JSONException("jsonMarketInfo is null")
            }

            val json = JSONObject(originalJson)

            // getInt throws when market_id is absent, so a market entry with no id fails the whole
            // constructor.
            iapType = IAPV4.IAPV4Type.findValue(json.getInt("market_id"))
            marketAppId = json.optString("market_app_id")
            receiptLevel = json.optInt("receipt_level", 0)
            marketPidList = createMarketPidList(json.optJSONArray("market_pid_list"))
        }

        /**
         * Copies every element as a string, in order. An empty array gives an empty list, while a
         * missing array throws, so the constructor fails only when the key itself is absent.
         */
        @Throws(JSONException::class)
        internal fun createMarketPidList(array: JSONArray?): ArrayList<String>
        {
            if(array == null)
                throw JSONException("Invalid market pid list")

            val pidList = ArrayList<String>(array.length())

            val nCount = array.length()
            if( nCount > 0 )
            {
                for( i in  0 until nCount )
                {
                    pidList.add(array.getString(i))
                }
            }
            return pidList
        }

        /**
         * Builds a camelCase view with marketId, marketAppId, marketPidList and originalJson.
         * receiptLevel and the subscription list are left out. A JSONException is swallowed, so
         * the keys written before the failure are still returned.
         */
        fun toJson(): JSONObject
        {
            val json = JSONObject()

            try {

                json.put("marketId", iapType)
                json.put("marketAppId", marketAppId)
                json.put("marketPidList", marketPidList)
                json.put("originalJson", originalJson)
            }
            catch (e: JSONException)
            {
            }

            return json
        }

        /**
         * Produces "IAPMarket " followed by the JSON text and a trailing newline.
         */
        override fun toString(): String
        {
            val result = StringBuffer()

            result.append("IAPMarket ").append(toJson().toString()).append("\n")

            return result.toString()
        }

    }

    // Purchase transactions kept in the properties until they are finished
    class TransactionInfo : DataModel() {

        /**
         * Identity is only marketId plus marketPid, because equals ignores the other fields. A
         * fresh Transaction(id, pid) therefore finds the stored entry through indexOf, contains or
         * remove. It is Serializable so the whole list can be stored as one property value.
         */
        class Transaction(var marketId: Int, var marketPid: String) : DataModel(), Serializable {
            var serverId: String? = null
            var additionalInfo: String? = null
            var purchaseVid: String? = null
            var receipt: String? = null
            var signature: String? = null

            override fun equals(other: Any?): Boolean {
                return other is Transaction && marketId == other.marketId && marketPid == other.marketPid
            }

            override fun toString(): String {
                return "\nmarketId : $marketId" +
                        "\nmarketPid : $marketPid" +
                        "\nserverId : $serverId" +
                        "\nadditionalInfo : $additionalInfo" +
                        "\npurchaseVid : $purchaseVid" +
                        "\n\nreceipt : $receipt" +
                        "\nsignature : $signature\n"
            }

            companion object {
                /**
                 * Fixed so saved lists keep deserializing against this class; a different value
                 * makes deserialization fail, and load then treats the stored data as an empty
                 * list.
                 */
                private const val serialVersionUID = 324897349L
            }
        }

        companion object {
            /**
             * Filled from the property store when the companion is first touched. load also
             * assigns this field itself.
             */
            private var transactions: ArrayList<Transaction> = load()

            /**
             * An empty in-memory list always triggers a reread of the property first. The live
             * list is returned, so changes made by callers bypass save.
             */
            fun get(): ArrayList<Transaction> {
                if (transactions.isEmpty()) {
                    load()
                }
                return transactions
            }

            /**
             * Looks up the entry that equals a key built from the id and pid, and returns the
             * stored instance with its receipt and other fields, or null when there is none.
             */
            fun get(marketId: Int, marketPid: String): Transaction? {
                val transaction = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                val index = transactions.indexOf(transaction)
                return if (index < 0) null else transactions[index]
            }

            /**
             * Appends without checking for an existing equal entry, so the same market and pid can
             * be stored twice; ArrayList.remove then drops only the first match.
             */
            fun add(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }
                transactions.add(transaction)
                save()
            }

            fun isContains(marketId: Int, marketPid: String): Boolean {
                val transaction = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                return transactions.contains(transaction)
            }

            /**
             * Saves only when an equal entry was actually removed, so removing an unknown
             * transaction writes nothing.
             */
            fun remove(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }
                if (transactions.remove(transaction)) {
                    save()
                }
            }

            fun remove(marketId: Int, marketPid: String) {
                val transaction = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                if (transactions.remove(transaction)) {
                    save()
                }
            }

            /**
             * Replaces the list with a new empty one and saves it. Whether the property is
             * overwritten depends on save, which writes only non-blank serialized text.
             */
            fun reset() {
                transactions.clear()
                transactions = ArrayList()
                save()
            }

            /**
             * Serializes the whole list and writes it under one property key, then flushes the
             * properties to storage. Null or blank serialized text leaves the stored value
             * untouched. The serialized text, possibly null, is returned.
             */
            private fun save(): String? {
                val serialized = Android.serialize(transactions)
                if (serialized?.isNotBlank() == true) {
                    Property.INSTANCE.setValue("iapv4.purchase_transaction_info", serialized)
                    Property.INSTANCE.writeProperties()
                }
                return serialized
            }

            @Suppress("UNCHECKED_CAST")
            private fun load(): ArrayList<Transaction> {
                val value = Property.INSTANCE.getValue("iapv4.purchase_transaction_info")
                if (value.isNullOrBlank()) {
                    transactions = ArrayList()
                } else {
                    try {
                        transactions = Android.deserialize(value) as ArrayList<Transaction>
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                        transactions = ArrayList()
                    }
                }
                return transactions
            }
        }
    }

    /**
     * Rejects the call when the SDK is not set up (also marking this object uninitialized) or
     * while a connect is already running. Both early answers are posted to the main looper, so the
     * listener runs on the main thread whichever thread called. Otherwise the flag is raised and
     * the request is left to the network layer.
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)
    {
        LoggerImpl.d("[HiveIAP] initialize")
        val handler = Handler(Looper.getMainLooper())

        if(!HiveLifecycle.isSdkSetup())
        {
            setInitialized(false)
            handler.post {
                LoggerImpl.e("[HiveIAP] initialize : need auth initialize")
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.NEED_INITIALIZE,
                        ResultAPI.Code.IAPV4NotInitialize,
                        "[HiveIAP] initialize : need auth initialize"
                    ),
                    null
                )
            }
            return
        }

        if(isMarketConnecting)
        {
            handler.post {
                LoggerImpl.e("[HiveIAP] initialize : Already market connect in progress")
                listener.onIAPV4MarketInfo(
                    ResultAPI(ResultAPI.IN_PROGRESS,
                              ResultAPI.Code.IAPV4InProgressMarketConnect,
                              "[HiveIAP] initialize : Already market connect in progress"),
                    null)
            }
            return
        }

        isMarketConnecting = true


        // Requests market info with the "subscription" argument. SubscriptionMarketConnectHandler
        // receives the response along with the main-looper handler and the caller's listener.
        IAPV4Network.market("subscription", marketConnectCallback(handler, listener))
    }


    private fun marketConnectCallback(handler: Handler, listener: IAPV4.IAPV4MarketInfoListener) = SubscriptionMarketConnectHandler(handler, listener)


    /**
     * Suspend wrapper, so getProductInfo can run requestProductInfo inside a coroutine.
     */
    private suspend fun productInfoTask(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler) = requestProductInfo(listener, handler)


    /**
     * Returns at once. The request runs in a new IO-dispatcher scope that is tied to no lifecycle,
     * and the main-looper handler is passed along for the result.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)
    {
        LoggerImpl.d("[HiveIAP] getProductInfo")
        val handler = Handler(Looper.getMainLooper())

        CoroutineScope(Dispatchers.IO).launch{
            productInfoTask(listener, handler)
        }
    }

    /**
     * Calls the two-argument getSubscriptionProductInfo overload, not the one-argument override
     * below.
     */
    private suspend fun subscriptionProductInfoTask(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler) = getSubscriptionProductInfo(listener, handler)

    /**
     * Same pattern as getProductInfo: it returns at once and the work runs on an IO coroutine.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener)
    {
        LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo")
        val handler = Handler(Looper.getMainLooper())

        CoroutineScope(Dispatchers.IO).launch{
            subscriptionProductInfoTask(listener, handler)
        }
    }


    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener)
    {
        LoggerImpl.dL("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.dR("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: ")

        val checkResult = checkParams("purchase", listener)
        if (checkResult.isFailure()) {
            onPurchaseFinish(checkResult, null, listener)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchase marketPid is empty")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"
                ), null, listener
            )
            return
        }

        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ),
                null,
                listener
            )
            return
        }

        // The product must already be cached by the selected market, since its price and currency
        // go into the pre-purchase body; a pid that was never fetched gives IAPV4ProductNotExist.
        val productInfo = markets[selectedMarket].getProductInfo(marketPid)
        if (productInfo == null) {
            LoggerImpl.e("[HiveIAP] purchase check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
                ), null, listener
            )
            return
        }

        // -------------- REQUEST_PRE_PURCHASE
        val prePurchaseJson = JSONObject()
        // Any JSONException while building the body ends the purchase with
        // IAPV4PurchaseParamJsonException. This check runs before the stored-transaction check, so
        // a body failure is reported first.
        try
        {
            prePurchaseJson.put(HiveKeys.KEY_market_pid, marketPid)
            prePurchaseJson.put(HiveKeys.KEY_price, productInfo.price)
            prePurchaseJson.put(HiveKeys.KEY_currency, productInfo.currency)
            prePurchaseJson.put(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
        }
        catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchase marketPid error")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: $marketPid"
                ), null, listener
            )
            return
        }
        // -------------- REQUEST_PRE_PURCHASE end

        if(TransactionInfo.isContains(selectedMarket, marketPid))
        {
            // A stored transaction for the same selected market and pid causes NEED_RESTORE
            // instead of a second purchase of that product.
            LoggerImpl.i("[HiveIAP] purchase transaction market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}")

            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] purchase need restore, market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}"
                ),
                null, listener
            )
            return
        }


        // Void purchases skip the pre-purchase notice, just as onPurchaseFinish skips their
        // purchase log.
        if (listener !is VoidPurchaseListener) {
            IAPV4Network.purchase(REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE,
                                  prePurchaseJson)
        }
        markets[selectedMarket].purchase(marketPid, additionalInfo, listener)
    }


    /**
     * Runs the same checks, in the same order, as purchase. The pre-purchase notice is always sent
     * here, with no void check. oldMarketPid goes to the market unvalidated, and failure messages
     * reuse the purchase wording.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String,
                                            oldMarketPid: String?,
                                            additionalInfo: String?,
                                            listener: IAPV4.IAPV4PurchaseListener)
    {
        LoggerImpl.dL("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.dR("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: ")

        val checkResult = checkParams("purchaseSubscriptionUpdate", listener)
        if (checkResult.isFailure()) {
            onPurchaseFinish(checkResult, null, listener)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid is empty")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"
                ), null, listener
            )
            return
        }

        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] purchaseSubscriptionUpdate no selected market")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ),
                null,
                listener
            )
            return
        }

        val productInfo = markets[selectedMarket].getProductInfo(marketPid)
        if (productInfo == null) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
                ), null, listener
            )
            return
        }

        // -------------- REQUEST_PRE_PURCHASE
        val prePurchaseJson = JSONObject()
        try
        {
            prePurchaseJson.put(HiveKeys.KEY_market_pid, marketPid)
            prePurchaseJson.put(HiveKeys.KEY_price, productInfo.price)
            prePurchaseJson.put(HiveKeys.KEY_currency, productInfo.currency)
            prePurchaseJson.put(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
        }
        catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid error")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: $marketPid"
                ), null, listener
            )
            return
        }
        // -------------- REQUEST_PRE_PURCHASE end

        if(TransactionInfo.isContains(selectedMarket, marketPid))
        {
            LoggerImpl.i("[HiveIAP] purchaseSubscriptionUpdate transaction market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}")

            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] purchase need restore, market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}"
                ),
                null, listener
            )
            return
        }

        IAPV4Network.purchase(REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE,
                              prePurchaseJson)
        markets[selectedMarket].purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
    }

    /**
     * Calling the synchronized purchase from this synchronized method is fine because JVM monitors
     * are reentrant for the same thread. The wrapper's type is what later steps test for.
     */
    @Synchronized
    fun voidPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener)
    {
        LoggerImpl.d("[HiveIAP] voidPurchase marketPid: $marketPid, additionalInfo: $additionalInfo")

        // void 구매에서 호출되었음을 체크하기 위해 VoidPurchaseListener 로 감싸서 넘깁니다.
        val voidListener = VoidPurchaseListener(listener)
        voidListener.isVoid = true
        purchase(marketPid, additionalInfo, voidListener)
    }


    /**
     * After the shared checks, the restore goes straight to the market if its consumable product
     * list is loaded. Otherwise product info is fetched first and the restore runs only when that
     * fetch succeeds.
     */
    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener)
    {
        LoggerImpl.d("[HiveIAP] restore")

        var checkResult = checkParams("restore", listener)
        if (checkResult.isFailure()) {
            onRestoreFinish(checkResult, null, listener)
            return
        }

        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] restore no selected market")
            onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
                ),
                null,
                listener
            )
            return
        }

        if(!markets[selectedMarket].isGetConsumableProductList())
        {
            LoggerImpl.w("[HiveIAP] restore product list is empty. try internal getProductInfo().")

            // 상품 정보가 없다면 가져와야 합니다.
            markets[selectedMarket].getProductInfo(restoreProductInfoListener(listener))
        }
        else {
            markets[selectedMarket].restore(listener)
        }
    }


    /**
     * selectedMarket is read when the product info arrives, not when it was requested, so the
     * restore goes to whichever market is selected at that moment. A failed fetch is reported as
     * the restore result.
     */
    private fun restoreProductInfoListener(listener: IAPV4.IAPV4RestoreListener) = object : IAPV4.IAPV4ProductInfoListener
    {
        override fun onIAPV4ProductInfo(result: ResultAPI, productInfoList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
            if(!result.isSuccess())
            {
                onRestoreFinish(result, null, listener)
            }
            else
            {
                markets[selectedMarket].restore(listener)
            }
        }
    }

    /**
     * Mirrors restore, but uses the subscription product list and restoreSubscription.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener)
    {
        LoggerImpl.d("[HiveIAP] restoreSubscription")

        var checkResult = checkParams("restoreSubscription", listener)
        if (checkResult.isFailure()) {
            onRestoreFinish(checkResult, null, listener)
            return
        }

        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] restoreSubscription no selected market")
            onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
                ),
                null,
                listener
            )
            return
        }

        if(!markets[selectedMarket].isGetSubscriptionProductList())
        {
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. try internal getSubscriptionProductInfo().")

            // 상품 정보가 없다면 가져와야 합니다.
            markets[selectedMarket].getSubscriptionProductInfo(restoreSubscriptionProductInfoListener(listener))
        }
        else {
            markets[selectedMarket].restoreSubscription(listener)
        }
    }

    /**
     * Like restoreProductInfoListener: selectedMarket is read when the callback fires, and a
     * failed fetch becomes the restore failure.
     */
    private fun restoreSubscriptionProductInfoListener(listener: IAPV4.IAPV4RestoreListener) = object : IAPV4.IAPV4ProductInfoListener
    {
        override fun onIAPV4ProductInfo(result: ResultAPI, productInfoList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
            if(!result.isSuccess())
            {
                onRestoreFinish(result, null, listener)
            }
            else
            {
                markets[selectedMarket].restoreSubscription(listener)
            }
        }
    }

    /**
     * Wraps the listener and marks it void, so onRestoreFinish sends no purchase log for this
     * restore.
     */
    @Synchronized
    fun voidRestore(listener: IAPV4.IAPV4RestoreListener)
    {
        LoggerImpl.d("[HiveIAP] voidRestore")

        // void 복구에서 호출되었음을 체크하기 위해 VoidRestoreListener 로 감싸서 넘깁니다.
        val voidListener = VoidRestoreListener(listener)
        voidListener.isVoid = true
        restore(voidListener)
    }

    /**
     * The early failures here call the listener directly instead of going through
     * onTransactionFinish. They therefore run on the caller's thread, with no main-thread post and
     * no log.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)
    {
        LoggerImpl.d("[HiveIAP] transactionFinish marketPid: $marketPid")

        var checkResult = checkParams("transactionFinish", listener)
        if (checkResult.isFailure()) {

            listener.onIAPV4TransactionFinish(checkResult, marketPid)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] transactionFinish marketPid is empty")

            listener.onIAPV4TransactionFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] transactionFinish need marketPid"
                ), marketPid
            )
            return
        }

        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] transactionFinish no selected market")
            listener.onIAPV4TransactionFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"
                ),
                marketPid
            )
            return
        }

        markets[selectedMarket].transactionFinish(marketPid, listener)
    }

    /**
     * Wraps the listener and marks it void, so onTransactionFinish sends no post-purchase log.
     */
    @Synchronized
    fun voidTransactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)
    {
        LoggerImpl.d("[HiveIAP] voidTransactionFinish marketPid: $marketPid")

        // void 트랜잭션 마무리에서 호출되었음을 체크하기 위해 VoidTransactionFinishListener 로 감싸서 넘깁니다.
        val voidListener = VoidTransactionFinishListener(listener)
        voidListener.isVoid = true
        transactionFinish(marketPid, voidListener)
    }

    /**
     * The shape of the early results depends on the failure. A check failure repeats the same
     * result once per pid. An empty pid list gives one error with an empty list. No selected
     * market gives a single result even when several pids were passed, so the two lists then
     * differ in length. All of these call the listener directly on the caller's thread.
     */
    @Synchronized
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener)
    {
        LoggerImpl.d("[HiveIAP] transactionMultiFinish")

        val checkResult = checkParams("transactionMultiFinish", listener)
        if (checkResult.isFailure()) {
            val resultList = ArrayList<ResultAPI>()
            // Only the count matters here: for three pids, three references to the same
            // checkResult are sent.
            for(marketPid in marketPidList)
            {
                resultList.add(checkResult)
            }
            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
            return
        }

        if (marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] transactionMultiFinish marketPid is empty")

            val resultList = ArrayList<ResultAPI>()
            resultList.add(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] transactionMultiFinish need marketPid"
            ))

            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
            return
        }

        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] transactionMultiFinish no selected market")
            val resultList = ArrayList<ResultAPI>()
            resultList.add(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"
                ))

            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
            return
        }

        // on timeout every marketPid is reported as a timeout
        Android.executeAsync(
            transactionMultiFinishTask(marketPidList, listener),
            1000L*30,
            {
                // Built on the timeout path with one entry per pid; for two pids, the listener
                // gets two TIMEOUT results with no message.
                val resultList = ArrayList<ResultAPI>()
                for(marketPid in marketPidList)
                {
                    resultList.add(
                        ResultAPI(
                            ResultAPI.TIMEOUT,
                            ResultAPI.Code.IAPV4ResponseError)
                    )
                }

                listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
            })
    }

    /**
     * Asks the selected market to finish every marketPid, then waits under lock until there are
     * as many answers as pids; the wait ends early when the 30 s timeout cancels the task. The
     * listener is called from inside the lock.
     */
    private fun transactionMultiFinishTask(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) = Callable {

        // Local to each run and shared only between the per-pid callbacks and the wait loop below.
        val lock = Object()
        var isContinueWork = true
        // Results are appended in the order the callbacks fire, not in pid order, so index i need
        // not match marketPidList[i] when the market answers out of order.
        val resultList = ArrayList<ResultAPI>()

        for(marketPid in marketPidList)
        {
            // Each pid gets its own callback. The callback's marketPid parameter is not used, and
            // each call only adds one result.
            markets[selectedMarket].transactionFinish(marketPid, object :
                IAPV4.IAPV4TransactionFinishListener {
                override fun onIAPV4TransactionFinish(
                    result: ResultAPI,
                    marketPid: String
                ) {
                    synchronized (lock)
                    {
                        resultList.add(result)
                        lock.notifyAll()
                    }
                }
            })
        }

        while (isContinueWork)
        {
            synchronized (lock)
            {
                // Finishes as soon as the count equals the number of pids; for three pids, the
                // third callback ends the loop.
                if(resultList.size == marketPidList.size)
                {
                    LoggerImpl.i("IAPMultiFinish count: ${resultList.size}")
                    isContinueWork = false

                    // Called on the executor's thread with no main-thread post, and no purchase
                    // log is sent from this path.
                    listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
                }
                else
                {
                    // Releases the lock for up to 100 ms, then wakes on a callback's notifyAll or
                    // on the timeout and rechecks the count.
                    lock.wait(100)
                }
            }
        }
    }

    /**
     * Checks run in this order: initialized, already selected with no URL, no URL, dialog already
     * open. Each early answer calls the listener directly on the caller's thread. Otherwise a web
     * dialog is opened in a new HiveUiActivity from the main thread, and its result goes to
     * paymentResultCallback.
     */
    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener)
    {
        LoggerImpl.d("[HiveIAP] showMarketSelection")
        // Taken once, so the URL that passed the checks is the same one the dialog loads, even if
        // the field changes meanwhile.
        val url = marketSelectUrl

        if (!isInitialized()) {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPV4MarketInfo(
                    ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4NeedMarketConnect,
                            "[HiveIAP] showMarketSelection need initialize"
                    ), null
            )
            return
        }

        // For example, with a market already selected and a blank URL, the listener gets success
        // and a one-element list holding that market's type.
        if (0 != selectedMarket && url.isNullOrBlank()) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")
            listener.onIAPV4MarketInfo(
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"),
                    ArrayList<IAPV4.IAPV4Type>().apply {
                        add(IAPV4.IAPV4Type.findValue(selectedMarket))
                    }
            )
            return
        }

        if (url.isNullOrBlank()) {
            listener.onIAPV4MarketInfo(
                    ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4EmptyMarketURL,
                            "Market selection URL is empty or null"
                    ), null
            )
            return
        }

        // The flag is cleared only in paymentResultCallback, so it stays true until the dialog
        // reports a result.
        if (isShowPayment) {
            listener.onIAPV4MarketInfo(
                    ResultAPI(
                            ResultAPI.IN_PROGRESS,
                            ResultAPI.Code.IAPV4InProgressMarketSelect,
                            "ShowPayment is already in progress"
                    ), null
            )
            return
        }

        isShowPayment = true
        val gameLanguage = Configuration.getGameLanguage()
        val language = Android.getLanguage()

        // Sends the game language and the device language, each replaced by an empty string when
        // blank; a JSON failure is logged, and the dialog then gets whatever was already put.
        val param = JSONObject().apply {
            try {
                put(HiveKeys.KEY_game_language, if (gameLanguage.isBlank()) "" else gameLanguage)
                put(HiveKeys.KEY_language, if (language.isNullOrBlank()) "" else language)
            }
            catch (e: JSONException) {
                LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
            }
        }
        val jsonParam = param.toString()

        val handler = Handler(Looper.getMainLooper())
        // Posted to the main looper, so the activity and dialog are created on the main thread
        // even when this API is called from elsewhere.
        handler.post{
            val intent = Intent().apply {
                putExtra("hive_ui_clear_background", true)
            }
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, object : OnActivityLifecycle() {

                // Assigned in onCreate; onDestroy reads it, so it relies on onCreate having run
                // first.
                lateinit var dialog: IAPWebViewDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    // The dialog hands back the marketSelectResult url; its query parameters are the result.
                    val resultCallback = paymentResultCallback(handler, listener)
                    // A null scheme becomes a null JSONObject, which paymentResultCallback reports
                    // as a response error.
                    dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, url, jsonParam) { scheme ->
                        resultCallback(scheme?.let { JSONObject(Scheme(it).parameter.toMap()) })
                    }
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    if(!isCalledFinish)
                    {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        }
    }

    /**
     * Clears isShowPayment first, whatever the outcome. The result code in the page's parameters
     * decides between success and IAPV4ResponseError, and every listener call is posted through
     * the given handler. Only a success with a non-empty market_info_list changes selectedMarket
     * and the stored property.
     */
    private fun paymentResultCallback(handler: Handler, listener: IAPV4.IAPV4MarketInfoListener): (JSONObject?) -> Unit = handler@ {
        isShowPayment = false

        LoggerImpl.d("[HiveIAP] paymentResultCallback\n$it")

        if (null == it) {
            LoggerImpl.d("[HiveIAP] paymentResultCallback it is null")
            handler.post {
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.ResponseError, ResultAPI.Code.IAPV4ResponseError), null)
            }
            return@handler
        }

        // Only an exact SUCCESS code maps to Code.Success; any other value is reported as
        // IAPV4ResponseError, carrying the page's message.
        val resultCode = Android.convertInt(it, HiveKeys.KEY_hive_result_code)
        val result = ResultAPI(resultCode, if (resultCode == ResultAPI.SUCCESS) ResultAPI.Code.Success else ResultAPI.Code.IAPV4ResponseError, Android.convertString(it, HiveKeys.KEY_hive_result_msg))

        if (!result.isSuccess()) {
            handler.post {
                listener.onIAPV4MarketInfo(result, null)
            }
            return@handler
        }

        try {
            it.remove(HiveKeys.KEY_hive_result_code.value)
            it.remove(HiveKeys.KEY_hive_result_msg.value)
            it.remove(HiveKeys.KEY_hive_result_objs.value)

            // market_info_list is read as a string and parsed again as an array, so its value must
            // be the text of an integer array. For a two-element array, both types are reported
            // and the first one's value becomes selectedMarket.
            val marketArray = JSONArray(Android.convertString(it, HiveKeys.KEY_market_info_list))
            val selectedMarketList = ArrayList<IAPV4.IAPV4Type>()

            val nCount = marketArray.length()
            if(nCount > 0)
            {
                for(i in 0 until marketArray.length()) {
                    selectedMarketList.add(IAPV4.IAPV4Type.findValue(marketArray.getInt(i)))
                }
                // The choice is kept, so the next marketConnect with several markets picks it up.
                selectedMarket = selectedMarketList[0].value
                Property.INSTANCE.setValue("iapv4.selected_market", selectedMarket.toString())
                Property.INSTANCE.writeProperties()

                handler.post {
                    listener.onIAPV4MarketInfo(result, selectedMarketList)
                }
            }
            else
            {
                LoggerImpl.w("[HiveIAP] market_info_list json parse is empty, invalidate")
                handler.post {
                    listener.onIAPV4MarketInfo(
                            ResultAPI(
                                    ResultAPI.ResponseError,
                                    ResultAPI.Code.IAPV4MarketFromWebIsEmpty,
                                    "market_info_list json parse is empty, invalidate"
                            ), null)
                }
            }
        }
        catch (e: JSONException) {
            // Covers a missing or malformed list, or a non-integer element, and reports
            // RESPONSE_FAIL without changing the selection.
            LoggerImpl.w("[HiveIAP] market_info_list json parse failed. : $e")
            handler.post {
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError), null)
            }
        }
    }

    /**
     * Same guards as the purchase APIs. Failures report a balance of 0 directly on the caller's
     * thread; otherwise the selected market answers.
     */
    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener)
    {
        LoggerImpl.d("[HiveIAP] getBalanceInfo")

        var result = checkParams("balance", listener)
        if(result.isFailure())
        {
            listener.onIAPV4Balance(result, 0)
            return
        }

        if(0 == selectedMarket)
        {
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPV4Balance(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] getBalanceInfo need initialize, getProductInfo or showPayment API"
                ),
                0
            )
            return
        }

        markets[selectedMarket].getBalanceInfo(listener)
    }

    /**
     * Same guards and zero-balance failure reporting as getBalanceInfo, then the selected market's
     * showCharge.
     */
    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener)
    {
        LoggerImpl.d("[HiveIAP] showCharge")

        var result = checkParams("showCharge", listener)
        if(result.isFailure())
        {
            listener.onIAPV4Balance(result, 0)
            return
        }

        if(0 == selectedMarket)
        {
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPV4Balance(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] showCharge need initialize, getProductInfo or showPayment API"
                ),
                0
            )
            return
        }

        markets[selectedMarket].showCharge(listener)
    }

    /**
     * Returns the stored promotion pid once and then clears it, so a second call reports
     * RESTORE_NOT_OWNED with IAPV4PromoteMarketPidEmpty. Every answer is given directly on the
     * caller's thread.
     */
    fun checkPromotePurchase(listener: IAPV4.IAPV4CheckPromotePurchaseListener)
    {
        LoggerImpl.d("[HiveIAP] checkPromotePurchase")

        var result = checkParams("checkPromotePurchase", listener)
        if(result.isFailure())
        {
            listener.onIAPV4CheckPromotePurchase(result, null)
            return
        }

        if(0 == selectedMarket)
        {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            listener.onIAPV4CheckPromotePurchase(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ),
                null
            )
            return
        }
        val marketPid = promotePurchaseMarketPid
        if(marketPid.isNullOrBlank())
        {
            listener.onIAPV4CheckPromotePurchase(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    ResultAPI.Code.IAPV4PromoteMarketPidEmpty,
                    "[HIVEIAP] Promote purchase MarketPid is empty or null"
                ),
                null
            )
        }
        else
        {
            listener.onIAPV4CheckPromotePurchase(ResultAPI(), marketPid)
            promotePurchaseMarketPid = null
        }
    }

    /**
     * Overwrites any earlier pid that checkPromotePurchase has not yet consumed.
     */
    fun setPromotePurchaseMarketPid(marketPID: String)
    {
        LoggerImpl.w("[HiveIAP] SetPromotePurchaseMarketpid : $marketPID")
        promotePurchaseMarketPid = marketPID
    }

    /**
     * Returns null when no market is selected; otherwise every field comes from the receipt's
     * product, plus the receipt's uniqueId.
     */
    internal fun createAnalyticsRevenue(iapv4Receipt: IAPV4.IAPV4Receipt) : AnalyticsImpl.AnalyticsRevenue? {

        if(0 == selectedMarket)
        {
            LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
            return null
        }

        val revenue = AnalyticsImpl.AnalyticsRevenue()

        // Price in micros; for example 4.5 gives 4500000. Rounded, so 2.01 gives 2010000.
        revenue.amountMicros = Math.round(iapv4Receipt.product.price * 1_000_000)
        revenue.currency = iapv4Receipt.product.currency
        revenue.description = iapv4Receipt.product.description
        // Formatted in the US locale, as the analytics revenue price is read.
        revenue.price = NumberFormat.getInstance(Locale.US).format(iapv4Receipt.product.price)
        // For example, currency USD and a price of 1234.5678 give "USD 1,234.568", because the US
        // format groups thousands and keeps up to three fraction digits.
        revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price)
        // Always 1, since each receipt stands for one product.
        revenue.itemCount = 1
        revenue.pid = iapv4Receipt.product.marketPid
        revenue.title = iapv4Receipt.product.title
        revenue.refId = iapv4Receipt.uniqueId

        return revenue
    }


    /**
     * Sends one network request per receipt. The original price is included only when
     * displayOriginalPrice is non-empty, and request_type only for REQUEST_PURCHASE. The
     * purchaseLog entries are added last. An empty receipt list sends nothing.
     */
    private fun sendPurchaseLog(
        isRestore: Boolean,
        api: REQUEST_NETWORK_API,
        vararg iapv4Receipts: IAPV4.IAPV4Receipt)
    {
        LoggerImpl.d("[HiveIAP] sendPurchaseLog")

        for (iapv4Receipt in iapv4Receipts) {
            val purchaseJson = JSONObject()

            purchaseJson.put(HiveKeys.KEY_hiveiap_receipt, iapv4Receipt.hiveiapReceipt)
            purchaseJson.put(HiveKeys.KEY_price, iapv4Receipt.product.price)

            if (iapv4Receipt.product.displayOriginalPrice.isNotEmpty()) {
                purchaseJson.put(HiveKeys.KEY_original_price, iapv4Receipt.product.originalPrice)
            }
            purchaseJson.put(HiveKeys.KEY_currency, iapv4Receipt.product.currency)
            if (REQUEST_NETWORK_API.REQUEST_PURCHASE == api) {
                // 1: purchase, 2: restore
                purchaseJson.put(HiveKeys.KEY_request_type, if (isRestore) 2 else 1)
            }
            purchaseJson.put(HiveKeys.KEY_receipt_level, iapv4Receipt.receiptLevel)
            purchaseJson.put(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
            // Uses the currently signed-in account, taking vid and falling back to uid only when
            // vid is null.
            purchaseJson.put(HiveKeys.KEY_purchase_vid, HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid)
            // Hashes the receipt's own account, which may differ from the current account used for
            // purchase_vid.
            purchaseJson.put(HiveKeys.KEY_user_id_hash, getObfuscatedAccountId(iapv4Receipt.account))

            for (key in iapv4Receipt.purchaseLog.keys()) {
                purchaseJson.putCheck(key, iapv4Receipt.purchaseLog[key])
            }

            IAPV4Network.purchase(api, purchaseJson, iapv4Receipt)
        }
    }

    /**
     * A purchase log is sent only for a success that carries a receipt and a non-void listener.
     * The listener always runs on the main thread, and a null listener just skips the callback.
     */
    fun onPurchaseFinish(
        result: ResultAPI,
        iapv4Receipt: IAPV4.IAPV4Receipt?,
        listener: IAPV4.IAPV4PurchaseListener?)
    {
        LoggerImpl.dL("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: $iapv4Receipt")
        LoggerImpl.dR("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: ")

        if (result.isSuccess() && iapv4Receipt != null && listener !is VoidPurchaseListener) {
            sendPurchaseLog(false, REQUEST_NETWORK_API.REQUEST_PURCHASE, iapv4Receipt)
        }

        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4Purchase(result, iapv4Receipt)
        }
    }


    /**
     * Every receipt in the list is logged as a restore in one sendPurchaseLog call, except for
     * void listeners. The listener is then posted to the main thread with the same list.
     */
    fun onRestoreFinish(
        result: ResultAPI,
        iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?,
        listener: IAPV4.IAPV4RestoreListener?)
    {
        LoggerImpl.d("[HiveIAP] onRestoreFinish: $result")

        if (result.isSuccess() && iapv4ReceiptList != null && listener !is VoidRestoreListener) {
            sendPurchaseLog(true, REQUEST_NETWORK_API.REQUEST_PURCHASE, *iapv4ReceiptList.toTypedArray())
        }

        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4Restore(result, iapv4ReceiptList)
        }
    }

    /**
     * Sends the post-purchase log, which has no request_type, for a success with a receipt and a
     * non-void listener, then posts the callback to the main thread.
     */
    fun onTransactionFinish(
        result: ResultAPI,
        marketPid: String,
        iapv4Receipt: IAPV4.IAPV4Receipt?,
        listener: IAPV4.IAPV4TransactionFinishListener?)
    {
        LoggerImpl.d("[HiveIAP] onTransactionFinish : $result" +
                            "\nmarketPid : $marketPid" +
                            "\niapv4Receipt : $iapv4Receipt")

        if (result.isSuccess() && iapv4Receipt != null && listener !is VoidTransactionFinishListener) {
            sendPurchaseLog(false, REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt)
        }

        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4TransactionFinish(result, marketPid)
        }
    }

    /**
     * The three lists are read by index, up to resultList's size. A shorter pid or receipt list
     * throws for that index, which is logged, and the loop continues. There is no void check here.
     * The listener then gets the original lists on the main thread.
     */
    fun onTransactionMultiFinish(
        resultList: ArrayList<ResultAPI>,
        marketPidList: ArrayList<String>,
        iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt?>,
        listener: IAPV4.IAPV4TransactionMultiFinishListener?)
    {
        LoggerImpl.d("[HiveIAP] onTransactionMultiFinish")

        val nCount = resultList.size
        if(nCount > 0)
        {
            for(i in 0 until nCount)
            {
                try {
                    val result = resultList[i]
                    val marketPid = marketPidList[i]
                    val iapv4Receipt = iapv4ReceiptList[i]

                    LoggerImpl.dL("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : $iapv4Receipt")
                    LoggerImpl.dR("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : ")

                    if(result.isSuccess() && iapv4Receipt != null)
                    {
                        sendPurchaseLog(false, REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt)
                    }
                }
                catch (e: Exception)
                {
                    LoggerImpl.w("[HiveIAP] onTransactionMultiFinish exception : $e")
                    e.printStackTrace()
                }
            }
        }



        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4TransactionMultiFinish(resultList, marketPidList)
        }
    }


    /**
     * The log sender runs only after this object is initialized.
     */
    fun onStart(activity: Activity) {
        if(!isInitialized())
        {
            return
        }

        IAPV4LogSender.doWork()
    }

    /**
     * isPause is cleared before the initialized check, so it tracks state even before
     * initialization; the markets are notified only when initialized.
     */
    override fun onResume(activity: Activity)
    {
        super.onResume(activity)
        isPause = false

        if(!isInitialized())
        {
            return
        }
        LoggerImpl.d("[HiveIAP] resume")

        val nCount = markets.size()
        if(nCount > 0)
        {
            for(i in 0 until nCount)
            {
                markets.valueAt(i)?.onResume(activity)
            }
        }
    }

    /**
     * The base onPause runs on both paths, after the markets on the initialized path.
     */
    override fun onPause(activity: Activity)
    {
        isPause = true

        if(!isInitialized())
        {
            super.onPause(activity)
            return
        }
        LoggerImpl.d("[HiveIAP] pause")

        val nCount = markets.size()
        if(nCount > 0)
        {
            for(i in 0 until nCount)
            {
                markets.valueAt(i)?.onPause(activity)
            }
        }

        super.onPause(activity)
    }

    /**
     * Every market is notified whether or not this object is initialized. Afterwards
     * selectedMarket is 0 and the object is uninitialized, so the guarded APIs fail with
     * IAPV4NeedMarketConnect until it is initialized again.
     */
    override fun onDestroy(activity: Activity)
    {
        LoggerImpl.d("[HiveIAP] destroy")
        val nCount = markets.size()
        if(nCount > 0)
        {
            for(i in 0 until nCount)
            {
                markets.valueAt(i)?.onDestroy(activity)
            }
        }
        selectedMarket = 0
        setInitialized(false)

        super.onDestroy(activity)
    }

    /**
     * Each market receives every activity result, whatever the request code, before the base class
     * handles it.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    {
        LoggerImpl.d("[HiveIAP] onActivityResult")
        val nCount = markets.size()
        if(nCount > 0)
        {
            for(i in 0 until nCount)
            {
                markets.valueAt(i)?.onActivityResult(activity, requestCode, resultCode, data)
            }
        }
        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Takes vid, or uid only when vid is null, so an empty vid still wins. Returns the toHexString
     * text of the SHA-256 digest of its UTF-8 bytes, or null when both ids are null or the digest
     * is null.
     */
    internal fun getObfuscatedAccountId(account: HiveLifecycle.HiveAccount): String? {
        val accountId = account.vid ?: account.uid
        var base64Account: String? = null
        if (accountId != null) {
            Crypto.sha256(accountId.toByteArray())?.let {
                base64Account = StringUtil.toHexString(it)
            }
        }

        return base64Account
    }


    /**
     * Checks run in a fixed order: SDK setup, initialized, signed in (vid or uid non-blank), then
     * the selected market's own initialization. Because a selectedMarket of 0 passes, callers
     * check that case separately. The first failing check decides the result.
     */
    private fun checkParams(apiName: String, o: Any): ResultAPI
    {
        LoggerImpl.i("[HiveIAP] checkParams: $apiName")
        if(!HiveLifecycle.isSdkSetup())
        {
            LoggerImpl.e("[HiveIAP] $apiName need auth initialize")
            return ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.IAPV4NotInitialize,
                "[HiveIAP] $apiName need auth initialize"
            )
        }

        if (!isInitialized()) {
            LoggerImpl.e("[HiveIAP] $apiName need market initialize")
            return ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] $apiName need market initialize"
            )
        }

        val account = HiveLifecycle.getAccount()
        if(account.vid.isNullOrBlank() && account.uid.isNullOrBlank())
        {
            Logger.e("[HiveIAP] $apiName need login")

            return ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    ResultAPI.Code.IAPV4NeedSignIn,
                    "[HiveIAP] $apiName need login"
            )
        }

        // is market initialize
        if(0 != selectedMarket)
        {
            val market = markets[selectedMarket]
            if(market == null || !market.isInitialized())
            {
                LoggerImpl.e("[HiveIAP] $apiName need market initialize")
                return ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] $apiName need market initialize"
                )
            }
        }

        return ResultAPI(
            ResultAPI.SUCCESS,
            ResultAPI.Code.Success,
            "[HiveIAP] success"
        )
    }

}
