/*
 * Combines the subscription and consumable market responses from the IAP server into the market
 * setup that IAPV4Impl keeps. An instance is built holding the subscription response, and is later
 * invoked with the consumable response, so the subscription request must finish first. If both
 * succeed, it picks selectedMarket, stores marketSelectUrl, copies each market's subscription
 * product ids onto the matching consumable entry, registers a store object per market type in the
 * shared markets map and starts each store's connect with one shared MarketConnectInnerListener.
 * Otherwise it marks IAP uninitialized and posts a single failure to the caller's listener through
 * the handler.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.prilerex.hiveprotocol.iapv4.Market
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv4.IAPV4Impl.IAPV4Market
import com.galvivo.iapv4.IAPV4Impl.isMarketConnecting
import com.galvivo.iapv4.IAPV4Impl.marketSelectUrl
import com.galvivo.iapv4.IAPV4Impl.markets
import com.galvivo.iapv4.IAPV4Impl.selectedMarket
import com.galvivo.iapv4.IAPV4Impl.setInitialized
import com.galvivo.iapv4.amazon.Amazon
import com.galvivo.iapv4.facebook.FBCloudGame
import com.galvivo.iapv4.google.PlayStore
import com.galvivo.iapv4.huawei.Huawei
import com.galvivo.iapv4.lebi.LebiStore
import com.galvivo.iapv4.onestore.OneStore
import com.galvivo.iapv4.onestoreapi4.OneStoreApi4
import com.galvivo.iapv4.oppo.OppoStore
import com.galvivo.iapv4.samsung.GalaxyStore
import com.galvivo.iapv4.vivo.VivoStore
import com.galvivo.iapv4.xiaomi.XiaomiStore
import java.util.ArrayList

/**
 * The subscription Market and list come in through the constructor, and the consumable ones come
 * in as invoke arguments, so this object can be passed directly as the network callback for the
 * consumable request.
 */
internal class MarketConnectResponseHandler(
    private val subscriptionMarket: Market,
    private val subscriptionMarketList: ArrayList<IAPV4Market>?,
    private val handler: Handler,
    private val listener: IAPV4MarketInfoListener
) : (ResultAPI, Market, ArrayList<IAPV4Market>?, String?) -> Unit {
    override fun invoke(
        consumableResultApi: ResultAPI,
        consumableMarket: Market,
        list: ArrayList<IAPV4Market>?,
        marketUrl: String?
    ) {
        LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET")
        // Cleared before any branch runs, so the connecting flag is reset on success, on an empty
        // list and on failure alike.
        isMarketConnecting = false

        // Both the consumable and the subscription responses must succeed with non-null lists; if
        // either fails, a failure is reported and initialization is marked false.
        if (consumableMarket.response.isSuccess && list != null && subscriptionMarket.response.isSuccess && subscriptionMarketList != null) {
            // With exactly one market there is nothing to choose, so its type value is used
            // without consulting the property.
            if (list.size == 1) {
                LoggerImpl.i("[HiveIAP] Market list length: " + list.size)
                selectedMarket = list[0].iapType.value
            } else {
                val tmpSelectedMarket = Property.INSTANCE.getValue("iapv4.selected_market")
                // an unparsable property value counts as no selection
                val tmpSelectedMarketInt: Int =
                    if (tmpSelectedMarket?.isNotBlank() == true) runCatching { tmpSelectedMarket.toInt() }.getOrDefault(0) else 0
                // Each non-matching entry resets selectedMarket to 0 and a match breaks out, so
                // the result is either the property value or 0. Example: list types [1, 3] with
                // property "3" gives 0 after the first entry and 3 after the second. With an empty
                // list the loop never runs and selectedMarket keeps its previous value, but the
                // empty branch below then reports failure anyway.
                for (market in list) {
                    if (market.iapType.value == tmpSelectedMarketInt) {
                        selectedMarket = tmpSelectedMarketInt
                        LoggerImpl.d("[HiveIAP] match with selected market property.")
                        break
                    }
                    selectedMarket = 0
                }
                // Only 0 is treated as a mismatch here, so a property value of "0" or an
                // unparsable one is also logged as a mismatch.
                if (selectedMarket == 0) {
                    LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                }
            }
            LoggerImpl.i("[HiveIAP] selectedMarket: $selectedMarket")
            marketSelectUrl = marketUrl
            LoggerImpl.i("[HiveIAP] marketSelectUrl: $marketSelectUrl")
            // One listener instance is created with the full list and shared by every market
            // connect below, including the not-supported path.
            val innerListener = MarketConnectInnerListener(this.listener, list, handler)
            // A successful response with zero markets still counts as failure: initialization is
            // set false and the failure is delivered on the handler's thread.
            if (list.isEmpty()) {
                setInitialized(false)
                handler.post {
                    LoggerImpl.e("[HiveIAP] initialize : No response market data in IAP Server.")
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailMarketConnect,
                            "[HiveIAP] initialize : No response market data in IAP Server."
                        ),
                        null
                    )
                }
            } else {
                for (market in list) {
                    LoggerImpl.i("[HiveIAP] Market: $market")

                    // Matching is by iapType; if several subscription entries share a type the
                    // last one wins, and with no match the market's subscription id list is left
                    // as it was.
                    for (item in subscriptionMarketList) {
                        if (item.iapType == market.iapType) {
                            market.marketSubscriptionPidList = item.marketPidList
                        }
                    }
                    // Each supported type follows the same order: give the store object its market
                    // data, register it under the type value, then start its connect, so the store
                    // is already registered in markets when the connect call starts.
                    when (market.iapType) {
                        IAPV4Type.GOOGLE_PLAYSTORE -> {
                            PlayStore.market = market
                            markets.put(
                                IAPV4Type.GOOGLE_PLAYSTORE.value,
                                PlayStore
                            )
                            PlayStore.marketConnect(innerListener)
                        }
                        IAPV4Type.HIVE_LEBI -> {
                            LebiStore.market = market
                            markets.put(
                                IAPV4Type.HIVE_LEBI.value,
                                LebiStore
                            )
                            LebiStore.marketConnect(innerListener)
                        }
                        IAPV4Type.ONESTORE -> {
                            // A receiptLevel of 4 selects OneStoreApi4 and any other level selects
                            // OneStore, and both are registered under the same ONESTORE key.
                            if (market.receiptLevel == 4) {
                                OneStoreApi4.market = market
                                markets.put(
                                    IAPV4Type.ONESTORE.value,
                                    OneStoreApi4
                                )
                                OneStoreApi4.marketConnect(innerListener)
                            } else {
                                OneStore.market = market
                                markets.put(
                                    IAPV4Type.ONESTORE.value,
                                    OneStore
                                )
                                OneStore.marketConnect(innerListener)
                            }
                        }
                        IAPV4Type.AMAZON_APPSTORE -> {
                            Amazon.market = market
                            markets.put(
                                IAPV4Type.AMAZON_APPSTORE.value,
                                Amazon
                            )
                            Amazon.marketConnect(innerListener)
                        }
                        IAPV4Type.SAMSUNG_GALAXYSTORE -> {
                            GalaxyStore.market = market
                            markets.put(
                                IAPV4Type.SAMSUNG_GALAXYSTORE.value,
                                GalaxyStore
                            )
                            GalaxyStore.marketConnect(innerListener)
                        }
                        IAPV4Type.HUAWEI_APPGALLERY -> {
                            Huawei.market = market
                            markets.put(
                                IAPV4Type.HUAWEI_APPGALLERY.value,
                                Huawei
                            )
                            Huawei.marketConnect(innerListener)
                        }
                        IAPV4Type.OPPO_APPMARKET -> {
                            OppoStore.market = market
                            markets.put(
                                IAPV4Type.OPPO_APPMARKET.value,
                                OppoStore
                            )
                            OppoStore.marketConnect(innerListener)
                        }
                        IAPV4Type.VIVO_APPSTORE -> {
                            VivoStore.market = market
                            markets.put(
                                IAPV4Type.VIVO_APPSTORE.value,
                                VivoStore
                            )
                            VivoStore.marketConnect(innerListener)
                        }
                        IAPV4Type.XIAOMI_APPSTORE -> {
                            XiaomiStore.market = market
                            markets.put(
                                IAPV4Type.XIAOMI_APPSTORE.value,
                                XiaomiStore
                            )
                            XiaomiStore.marketConnect(innerListener)
                        }
                        // The China variant reuses the Huawei object under its own key; if both
                        // Huawei types are in the list, Huawei.market ends up holding whichever
                        // entry came later.
                        IAPV4Type.HUAWEI_APPGALLERY_CHINA -> {
                            Huawei.market = market
                            markets.put(
                                IAPV4Type.HUAWEI_APPGALLERY_CHINA.value,
                                Huawei
                            )
                            Huawei.marketConnect(innerListener)
                        }
                        IAPV4Type.FACEBOOK_CLOUD_GAME -> {
                            FBCloudGame.market = market
                            markets.put(
                                IAPV4Type.FACEBOOK_CLOUD_GAME.value,
                                FBCloudGame
                            )
                            FBCloudGame.marketConnect(innerListener)
                        }
                        else -> {
                            // Unknown types still get a markets entry so later lookups by that
                            // type find NotSupportMarket, and the NOT_SUPPORTED result goes to the
                            // inner listener right away on the current thread, not through the
                            // handler.
                            markets.put(market.iapType.value, NotSupportMarket)
                            val notSupportedMarket = ArrayList<IAPV4Type>()
                            notSupportedMarket.add(market.iapType)
                            innerListener.onIAPV4MarketInfo(
                                ResultAPI(
                                    ResultAPI.NOT_SUPPORTED,
                                    ResultAPI.Code.IAPV4NotSupportedMarket,
                                    "[HiveIAP] initialize not supported market"
                                ), notSupportedMarket
                            )
                        }
                    }
                }
            }
        } else {
            // Reports the consumable result, or a market connect failure when the failure came from
            // the subscription side.
            setInitialized(false)
            // If the consumable side succeeded with a list, the fault must be on the subscription
            // side, so a market connect failure is built; when the consumable side failed, its own
            // result is passed on even if the subscription side also failed.
            val failResult = if (consumableMarket.response.isSuccess && list != null) ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4FailMarketConnect,
                "[HiveIAP] initialize : subscription market request failed."
            ) else consumableResultApi
            // Posting keeps the failure callback on the handler's thread, as in the empty list
            // case above.
            handler.post {
                LoggerImpl.w("[HiveIAP] onMarketListener: ResponseMarket instance error $failResult")
                listener.onIAPV4MarketInfo(failResult, null)
            }
        }
    }
}
