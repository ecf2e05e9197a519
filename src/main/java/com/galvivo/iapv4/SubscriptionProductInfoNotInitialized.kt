/*
 * Tells the listener that subscription product info needs a market connection first, and passes a
 * null list and zero with the failure.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.ResultAPI

internal fun reportSubscriptionProductInfoNotInitialized(
    listener: IAPV4ProductInfoListener
) {
    listener.onIAPV4ProductInfo(
        ResultAPI(
            ResultAPI.RESPONSE_FAIL,
            ResultAPI.Code.IAPV4NeedMarketConnect,
            "[HiveIAP] getSubscriptionProductInfo need market initialize"
        ),
        null,
        0
    )
}
