/*
 * Gathers the initialization responses from every market in consumableMarketList and turns them
 * into one answer for the wrapped listener. Each callback counts one response and keeps the first
 * type of a successful result. When the count reaches the list size, a summary is posted to the
 * handler. The summary sets IAPV4Impl.isInitialized and, when exactly one market succeeded,
 * IAPV4Impl.selectedMarket. A OneStore sign-in failure is instead forwarded at once.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class MarketConnectInnerListener(private val listener: IAPV4.IAPV4MarketInfoListener, private val consumableMarketList: ArrayList<IAPV4Impl.IAPV4Market>, private val handler: Handler): IAPV4.IAPV4MarketInfoListener {
    /**
     * Counts every response, failed or not, and is compared with consumableMarketList.size to spot
     * the last one.
     */
    var initializedMarketCount = 0
    var marketIds: ArrayList<IAPV4.IAPV4Type> = arrayListOf()

    /**
     * Synchronized so that concurrent market callbacks cannot lose an increment or interleave
     * additions to marketIds.
     */
    @Synchronized
    override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
        LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $iapV4TypeList")
        initializedMarketCount++
        if (result.isSuccess() && iapV4TypeList != null) {
            // Only the first entry of a successful list is kept, so each responding market adds at
            // most one type.
            marketIds.add(iapV4TypeList[0])
        }

        // This branch bypasses the completion check, so if the last response is this sign-in
        // failure, only this error reaches the listener.
        if (result.errorCode == ResultAPI.RESPONSE_FAIL && result.code == ResultAPI.Code.IAPV4OneStoreNeedSignIn) {
            LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: need Onestore SignIn")
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreNeedSignIn, "[HiveIAP] ResponseMarket need Onestore login"), null)
        } else if (initializedMarketCount == consumableMarketList.size) {
            handler.post {
                val marketList: ArrayList<IAPV4.IAPV4Type> = ArrayList(marketIds.size)
                when (marketIds.size) {
                    0 -> {
                        IAPV4Impl.isInitialized = false
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] ResponseMarket market initialize error"), null)
                    }
                    1 -> {
                        // A single success is selected automatically. For example, one success
                        // among three markets selects that type's value.
                        IAPV4Impl.selectedMarket = marketIds[0].value
                        marketList.add(0, marketIds[0])
                        IAPV4Impl.isInitialized = true
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: ${IAPV4Impl.selectedMarket}")
                        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), marketList)
                        IAPV4LogSender.doWork()
                    }
                    else -> {
                        // With two or more successes, the types are copied in arrival order and
                        // selectedMarket is left unchanged.
                        var index = 0
                        marketIds.forEach { iapV4Type ->
                            marketList.add(index, iapV4Type)
                            index++
                        }
                        IAPV4Impl.isInitialized = true
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
                        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), marketList)
                        IAPV4LogSender.doWork()
                    }
                }
            }
        }
    }
}
