/*
 * Answers every market operation with a not-supported result. Each override logs a warning, then
 * calls its listener at once, on the caller's thread, with a NOT_SUPPORTED ResultAPI carrying the
 * IAPV4NotSupportedMarket code. No state is kept, so the calls may come in any order. Data
 * arguments come back as null or 0. The transaction-finish calls are the exception: they echo the
 * identifiers they were given.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object NotSupportMarket : BaseMarketAPI() {
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket initialize")

        listener.onIAPV4MarketInfo(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            null)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket shopInfo")

        // The product list is null and the trailing numeric argument is 0.
        listener.onIAPV4ProductInfo(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            null, 0)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")

        listener.onIAPV4Purchase(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            null)
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")

        listener.onIAPV4Restore(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            null)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionFinish")

        listener.onIAPV4TransactionFinish(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            marketPid)
    }

    /**
     * Builds one not-supported result per identifier, so results line up with marketPidList by
     * index; three ids give three results.
     */
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionMultiFinish")
        val resultList = ArrayList<ResultAPI>()
        if (marketPidList.isNotEmpty()) {
            // size is the last index, and the loop below includes it; inside this non-empty branch
            // the >= 0 check always holds.
            val size = marketPidList.size - 1
            if (size >= 0) {
                var i = 0
                while (i <= size) {
                    resultList.add(
                        ResultAPI(
                            ResultAPI.NOT_SUPPORTED,
                            ResultAPI.Code.IAPV4NotSupportedMarket,
                            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
                        )
                    )
                    i += 1
                }
            }
        } else {
            // An empty list still produces a single result, so the listener never receives an
            // empty result list.
            resultList.add(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.IAPV4NotSupportedMarket,
                    "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
                )
            )
        }
        // The caller's list is passed back unchanged, so for empty input the listener gets one
        // result against zero identifiers.
        listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }

    /**
     * The balance is reported as 0 together with the failure.
     */
    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket balance")

        listener.onIAPV4Balance(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            0)
    }

    /**
     * Answers through the market-info listener in the same way as marketConnect.
     */
    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showPayment")

        listener.onIAPV4MarketInfo(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            null)
    }

    /**
     * Answers through the balance listener with 0, the same as getBalanceInfo.
     */
    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showCharge")

        listener.onIAPV4Balance(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
            0)
    }
}
