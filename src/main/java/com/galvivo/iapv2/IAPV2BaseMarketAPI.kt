package com.galvivo.iapv2

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.MarketProduct
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.IAPV2Impl

/**
 * Base for one store backend. Holds the shops fetched so far, keyed by location code, and the
 * initialized flag that onDestroy clears.
 */
abstract class IAPV2BaseMarketAPI {
    // i.e. ("JP", shop)
    private val shopHashMap = HashMap<String, IAP.IAPShop>()
    /**
     * Must be assigned before initialize runs. LebiStore.initialize reads market.marketPidList,
     * and reading it unassigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var market: IAPV2Impl.IAPV2Market
    var isInitialized = false

    abstract fun initialize(listener: IAP.IAPMarketInfoListener)
    open fun onResume(activity: Activity) {}
    open fun onPause(activity: Activity) {}
    /**
     * Overrides must call super, or the flag stays set after destroy.
     */
    open fun onDestroy(activity: Activity) {
        isInitialized = false
    }
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    internal abstract fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener)
    internal abstract fun restore(listener: IAPV2Impl.InternalRestoreListener)
    abstract fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener)
    abstract fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener)
    abstract fun showCharge(listener: IAP.IAPBalanceInfoListener)
    abstract fun showMarketSelection(listener: IAP.IAPMarketInfoListener)

    /**
     * Linear search over every cached shop; the first match wins when several shops list the same
     * gamePid. Returns null when nothing matches or no shop has been loaded.
     */
    fun getProductInfo(gamePid: String): IAP.IAPProduct? {
        LoggerImpl.v("[HiveIAP] getProductInfo (gamePid) :$gamePid")
        return shopHashMap.values.firstNotNullOfOrNull { shop -> shop.productList?.firstOrNull { it.gamePid == gamePid } }
    }

    /**
     * Same search as getProductInfo, matched on marketPid instead.
     */
    fun getProductInfoByMarketPid(marketPid: String): IAP.IAPProduct? {
        LoggerImpl.v("[HiveIAP] getProductInfoByMarketPid (marketPid) :$marketPid")
        return shopHashMap.values.firstNotNullOfOrNull { shop -> shop.productList?.firstOrNull { it.marketPid == marketPid } }
    }

    /**
     * Sends the store products for one location to the shop API, caches the returned shop and
     * reports it with the current balance. Every outcome reaches the listener exactly once, always
     * on the main thread; errors pass a null shop and a balance of 0.
     */
    protected fun internalShopInfo(subLogTag: String, baseStoreProducts: List<MarketProduct>, locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] internal $subLogTag shopInfo")

        // Every listener call below is posted through this handler, including the JSON error path.
        // The listener therefore runs on the main thread and never synchronously inside this call.
        val handler = Handler(Looper.getMainLooper())
        val jsonShopInfoData = JSONObject()
        try {
            val jsonMarketProductList = JSONArray()
            for (storeProduct in baseStoreProducts) {
                jsonMarketProductList.put(storeProduct.toJSONObject())
            }
            jsonShopInfoData.put("location_code", locationCode)
            jsonShopInfoData.put("market_product_list", jsonMarketProductList)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag shopInfo Error : $e")
            handler.post {
                listener.onIAPShopInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPShopInfoParamJsonException, "[HiveIAP] $subLogTag shopInfo Error : $e"), null, 0)
            }
            return
        }

        IAPV2Network.shop(jsonShopInfoData) { result, _, shop ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: $result")
            if (result.isSuccess() && shop != null) {
                LoggerImpl.d("[HiveIAP] $subLogTag ShopInfo REQUEST_SHOP was successful. $result")
                // The key is the shop's own location code uppercased with Locale.US, so the device
                // locale cannot change the mapping; for example "jp" is stored as "JP". When the
                // shop has no code or an empty one, the requested locationCode is used unchanged.
                // A later shop with the same key replaces the earlier one.
                shopHashMap[shop.locationCode?.takeIf { it.isNotEmpty() }?.uppercase(Locale.US) ?: locationCode] = shop
                // The shop is cached before the balance call, so getProductInfo already sees it
                // while the balance is pending. Only the balance value is passed on, together with
                // the shop's own result.
                IAPV2Impl.getBalanceInfo(object : IAP.IAPBalanceInfoListener {
                    override fun onIAPBalance(balanceResult: ResultAPI, balance: Int) {
                        handler.post { listener.onIAPShopInfo(result, shop, balance) }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_SHOP error: $result")
                handler.post { listener.onIAPShopInfo(result, null, 0) }
            }
        }
    }
}
