/*
 * Carries on a restore after an internal product info request: on success it hands the restore to
 * the market registered for selectedMarket, and on failure it ends the restore with an empty
 * product list error through onRestoreFinish.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl.markets
import com.galvivo.iapv4.IAPV4Impl.onRestoreFinish
import com.galvivo.iapv4.IAPV4Impl.selectedMarket
import java.util.ArrayList

class RestoreProductInfoListener(private val listener: IAPV4.IAPV4RestoreListener) : IAPV4.IAPV4ProductInfoListener {
    override fun onIAPV4ProductInfo(
        result: ResultAPI,
        iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?,
        balance: Int
    ) {
        // Only the result is checked; the product list and balance are ignored, and the markets
        // entry for selectedMarket is cast to BaseMarketAPI.
        if (result.isSuccess()) {
            LoggerImpl.w("[HiveIAP] restore internal getProductInfo() success. try restore.")
            (markets[selectedMarket] as BaseMarketAPI).restore(listener)
        } else {
            LoggerImpl.w("[HiveIAP] restore product list is empty. plz try getProductInfo() first. : $result")
            // The failing result is embedded in the message, and the null list tells the restore
            // listener that nothing was restored.
            onRestoreFinish(ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4EmptyProductList,
                "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : $result"
            ), null, listener)
        }
    }
}
