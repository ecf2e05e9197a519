/*
 * Receives the subscription market response and then starts the consumable market request, handing
 * the subscription Market and list to MarketConnectResponseHandler, which combines both responses.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.prilerex.hiveprotocol.iapv4.Market
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IAPV4Impl.IAPV4Market
import java.util.ArrayList

internal class SubscriptionMarketConnectHandler(private val handler: Handler, private val listener: IAPV4MarketInfoListener) :
    (ResultAPI, Market, ArrayList<IAPV4Market>?, String?) -> Unit {
    override fun invoke(
        subscriptionResultApi: ResultAPI,
        subscriptionMarket: Market,
        list: ArrayList<IAPV4Market>?,
        marketUrl: String?
    ) {
        // subscriptionResultApi and marketUrl are not forwarded; the consumable response supplies
        // the url later.
        IAPV4Network.market(
            "consumable", MarketConnectResponseHandler(
                subscriptionMarket,
                list, handler, listener
            )
        )
    }
}
