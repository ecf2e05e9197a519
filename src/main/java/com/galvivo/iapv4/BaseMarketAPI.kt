/*
 * Defines the shared base for store-specific in-app purchase backends. Subclasses must supply
 * connection, product info, purchase, restore and transaction finish, while optional features fall
 * back to logging a warning and answering the listener at once with a NOT_SUPPORTED result.
 * Product lists fetched from the server through the two internal info helpers are cached per kind,
 * keyed by marketPid, so the synchronous lookup by marketPid finds nothing until one of those
 * fetches has succeeded. A successful fetch requests the balance next, then posts the product
 * result to the main thread.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each market subclass shares the initialization flag, the market binding and the two product
 * caches held here.
 */
abstract class BaseMarketAPI {
    /**
     * The JvmName renames keep the generated accessors from clashing on the JVM with the explicit
     * isInitialized() and setInitialized(Boolean) functions below, which have the same signatures.
     */
    var isInitialized = false
        @JvmName("isInitializedValue") get
        @JvmName("setInitializedValue") set

    // The markets read and set the flag in both forms.
    fun isInitialized() = isInitialized

    fun setInitialized(initialized: Boolean) {
        isInitialized = initialized
    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so callers
     * unsure of the order should check isMarketValueInitialized first.
     */
    internal lateinit var market: IAPV4Impl.IAPV4Market
    internal val isMarketValueInitialized get() = ::market.isInitialized

    /**
     * These caches stay null until the first successful fetch of their kind. Each success replaces
     * the whole map. Neither the fetch helpers nor onDestroy clears them.
     */
    private var consumableProductList: HashMap<String, IAPV4.IAPV4Product>? = null
    private var subscriptionProductList:HashMap<String, IAPV4.IAPV4Product>? = null

    /**
     * This is true only when the cache exists and holds at least one product, so a successful
     * fetch that returned an empty list still counts as not fetched.
     */
    fun isGetConsumableProductList() = consumableProductList.orEmpty().isNotEmpty()

    fun isGetSubscriptionProductList() = subscriptionProductList.orEmpty().isNotEmpty()

    /**
     * Markets without subscriptions inherit this default. The listener is called synchronously on
     * the caller's thread, with a null list and balance 0.
     */
    open fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getSubscriptionProductInfo")
        listener.onIAPV4ProductInfo(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            null, 0
        )
    }

    open fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid:String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket purchaseSubscriptionUpdate")
        listener.onIAPV4Purchase(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            null
        )
    }

    open fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket restoreSubscription")
        listener.onIAPV4Restore(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            null
        )
    }

    /**
     * The default builds one NOT_SUPPORTED result per marketPid, so results line up by index with
     * the input. For example, three pids give three results, and an empty list still gives one.
     */
    open fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket transactionMultiFinish")
        val resultList = ArrayList<ResultAPI>().apply {
            if(marketPidList.isNullOrEmpty()) {
                add(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
            }
            else {
                // The range 0..size-1 runs size times. For size 3 that is indices 0, 1 and 2.
                for (index in 0..marketPidList.size-1) {
                    add(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
                }
            }
        }
        listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }

    abstract fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)

    open fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket balance")
        listener.onIAPV4Balance(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            0
        )
    }

    abstract fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)

    open fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showPayment")
        listener.onIAPV4MarketInfo(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            null
        )
    }

    abstract fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener)

    abstract fun restore(listener: IAPV4.IAPV4RestoreListener)

    abstract fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)

    open fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPV4Balance(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            0
        )
    }

    open fun onResume(activity: Activity) {}

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onPause(activity: Activity) {}

    /**
     * Only the flag is reset here; the market binding and both product caches survive. An override
     * that skips super leaves the flag set.
     */
    open fun onDestroy(activity: Activity) {
        isInitialized = false
    }

    /**
     * The lookup needs at least one non-empty cache. The consumable cache is searched first, so a
     * marketPid present in both resolves to the consumable product.
     */
    fun getProductInfo(marketPid: String): IAPV4.IAPV4Product? {
        LoggerImpl.d("[HiveIAP] getProductInfo (marketPid) :$marketPid")
        if(isGetConsumableProductList().not() && isGetSubscriptionProductList().not()) {
            LoggerImpl.w(null, "[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
            return null
        }

        val consumableProduct = if (isGetConsumableProductList()) consumableProductList?.get(marketPid) else null
        if(consumableProduct != null) return consumableProduct

        val subscriptionProduct = if (isGetSubscriptionProductList()) subscriptionProductList?.get(marketPid) else null
        if(subscriptionProduct != null) return subscriptionProduct

        LoggerImpl.w("[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
        return null
    }

    /**
     * Each store product is serialized with toJSONObject into an array under
     * KEY_market_product_list. A null list sends an empty array. A JSONException during
     * serialization reports INVALID_PARAM and returns without sending any request.
     */
    protected fun <T: MarketProduct> internalProductInfo(
        subLogTag: String,
        baseStoreProducts: ArrayList<T>?,
        listener: IAPV4.IAPV4ProductInfoListener
    ) {
        LoggerImpl.d("[HiveIAP] internal $subLogTag productInfo")

        // Every listener call in this method is posted through this handler, so results arrive on
        // the main thread whatever thread the network callback uses.
        val mainHandler = Handler(Looper.getMainLooper())
        val jsonBody = JSONObject()
        val jsonArray = JSONArray()
        try {
            if (baseStoreProducts != null) {
                for (baseStoreProduct in baseStoreProducts) {
                    jsonArray.put(baseStoreProduct.toJSONObject())
                }
            }
            jsonBody.put(HiveKeys.KEY_market_product_list, jsonArray)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag productInfo Error : $e")
            mainHandler.post {
                listener.onIAPV4ProductInfo(
                    ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4ProductInfoJsonException, "[HiveIAP] $subLogTag productInfo Error : $e"),
                    null, 0
                )
            }
            return
        }

        // When the request succeeds, associateByTo keeps the last product for each marketPid, so
        // duplicate pids in the response collapse to one cache entry while the listener still
        // receives the full list.
        IAPV4Network.product("consumable", jsonBody) { resultApi, response, productList ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
            if (response.response.isSuccess && productList != null) {
                LoggerImpl.d("[HiveIAP] $subLogTag ProductInfo REQUEST_PRODUCT was successful.")

                consumableProductList = productList.associateByTo(HashMap()) { it.marketPid }

                // The product request's result is reported; the balance result itself is ignored.
                IAPV4Impl.getBalanceInfo(object :IAPV4.IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        mainHandler.post {
                            // The balance value is forwarded as delivered, alongside the product
                            // request's result and list.
                            listener.onIAPV4ProductInfo(resultApi, productList, balance)
                        }
                    }
                })
            } else {
                // On failure the existing consumable cache is left untouched, and the listener
                // gets the network result with a null list and balance 0.
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_PRODUCT error: $resultApi")
                mainHandler.post { listener.onIAPV4ProductInfo(resultApi, null, 0) }
            }
        }
    }

    /**
     * This mirrors the consumable helper but requests the subscription kind and fills only the
     * subscription cache, so the two caches refresh independently.
     */
    protected fun <T: MarketProduct> internalSubscriptionProductInfo(
        subLogTag: String,
        baseStoreProducts: ArrayList<T>?,
        listener: IAPV4.IAPV4ProductInfoListener
    ) {
        LoggerImpl.d("[HiveIAP] internal $subLogTag productInfo")

        val mainHandler = Handler(Looper.getMainLooper())
        val jsonBody = JSONObject()
        val jsonArray = JSONArray()
        try {
            if (baseStoreProducts != null) {
                for (baseStoreProduct in baseStoreProducts) {
                    jsonArray.put(baseStoreProduct.toJSONObject())
                }
            }
            jsonBody.put(HiveKeys.KEY_market_product_list, jsonArray)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag productInfo Error : $e")
            mainHandler.post {
                listener.onIAPV4ProductInfo(
                    ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4ProductInfoJsonException, "[HiveIAP] $subLogTag productInfo Error : $e"),
                    null, 0
                )
            }
            return
        }

        IAPV4Network.product("subscription", jsonBody) { resultApi, response, productList ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
            if (response.response.isSuccess && productList != null) {
                LoggerImpl.d("[HiveIAP] $subLogTag ProductInfo REQUEST_PRODUCT was successful.")

                // Replacing this map does not affect the consumable cache, so lookups by marketPid
                // can still fall through to a consumable fetched earlier.
                subscriptionProductList = productList.associateByTo(HashMap()) { it.marketPid }

                // The product request's result is reported; the balance result itself is ignored.
                IAPV4Impl.getBalanceInfo(object :IAPV4.IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        mainHandler.post {
                            listener.onIAPV4ProductInfo(resultApi, productList, balance)
                        }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_PRODUCT error: $resultApi")
                mainHandler.post { listener.onIAPV4ProductInfo(resultApi, null, 0) }
            }
        }
    }

    /**
     * This wrapper forwards each purchase callback to the wrapped listener unchanged. Forwarding
     * does not consult isVoid, which stays false unless a caller sets it.
     */
    class VoidPurchaseListener(val listener: IAPV4.IAPV4PurchaseListener): IAPV4.IAPV4PurchaseListener {
        var isVoid = false

        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
            listener.onIAPV4Purchase(result, iapV4Receipt)
        }
    }

    /**
     * This wrapper forwards each restore callback and receipt list to the wrapped listener. It
     * does not read isVoid when doing so.
     */
    class VoidRestoreListener(val listener: IAPV4.IAPV4RestoreListener): IAPV4.IAPV4RestoreListener {
        var isVoid = false

        override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?) {
            listener.onIAPV4Restore(result, iapv4ReceiptList)
        }
    }

    /**
     * This wrapper forwards each transaction-finish result and marketPid unchanged, whatever
     * isVoid holds.
     */
    class VoidTransactionFinishListener(val listener: IAPV4.IAPV4TransactionFinishListener): IAPV4.IAPV4TransactionFinishListener {
        var isVoid = false

        override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
            listener.onIAPV4TransactionFinish(result, marketPid)
        }
    }
}
