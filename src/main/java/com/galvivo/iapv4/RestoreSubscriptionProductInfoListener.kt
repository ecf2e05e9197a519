/*
 * Does the same job as RestoreProductInfoListener for the subscription restore flow: on a
 * successful product info result it calls restore on the market registered for selectedMarket,
 * otherwise it finishes with an empty product list error.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl.markets
import com.galvivo.iapv4.IAPV4Impl.onRestoreFinish
import com.galvivo.iapv4.IAPV4Impl.selectedMarket
import java.util.ArrayList

class RestoreSubscriptionProductInfoListener(private val listener: IAPV4.IAPV4RestoreListener) : IAPV4.IAPV4ProductInfoListener {
    override fun onIAPV4ProductInfo(
        result: ResultAPI,
        iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?,
        balance: Int
    ) {
        // The product list and balance are not used, and the restore is sent to whatever store
        // object markets holds for selectedMarket.
        if (result.isSuccess()) {
            LoggerImpl.w("[HiveIAP] restoreSubscription internal getProductInfo() success. try restore.")
            (markets[selectedMarket] as BaseMarketAPI).restore(listener)
        } else {
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. plz try getProductInfo() first. : $result")
            // The failure wraps the original result text so the caller can see why the product
            // info request failed.
            onRestoreFinish(ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4EmptyProductList,
                "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : $result"
            ), null, listener)
        }
    }
}
