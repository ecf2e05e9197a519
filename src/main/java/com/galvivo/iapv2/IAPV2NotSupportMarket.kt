package com.galvivo.iapv2

import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import unnamed.IAPV2Impl

/**
 * Fallback market used when no supported store applies. Every call answers its listener at once on
 * the calling thread with IAPNotSupportedMarket and NOT_SUPPORTED, passing null or 0 for every
 * data argument.
 */
internal object IAPV2NotSupportMarket : IAPV2BaseMarketAPI() {
    /**
     * A new ResultAPI is built for each call, so no two listeners share one instance.
     */
    private fun notSupported() = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED")

    /**
     * isInitialized is never set here, so it stays false.
     */
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket initialize")
        listener.onIAPMarketInfo(notSupported(), null)
    }

    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket shopInfo")
        // Nothing is cached, so getProductInfo and getProductInfoByMarketPid always return null
        // for this market.
        listener.onIAPShopInfo(notSupported(), null, 0)
    }

    override fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")
        listener.onIAPPurchase(notSupported(), null, null)
    }

    override fun restore(listener: IAPV2Impl.InternalRestoreListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")
        listener.onIAPRestore(notSupported(), null, null, null, null)
    }

    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket balance")
        listener.onIAPBalance(notSupported(), 0)
    }

    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showPayment")
        listener.onIAPMarketInfo(notSupported(), null)
    }

    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPBalance(notSupported(), 0)
    }
}
