/*
 * Market implementation used when no supported market is available: each operation logs a warning
 * and at once calls its listener with -2 IAPV4NotSupportedMarket and empty data (null, 0 or the
 * transaction info passed in). Nothing runs in the background, so every callback happens on the
 * caller's thread before the method returns.
 */
package com.galvivo.impl.iapv4;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;

import java.util.ArrayList;
import java.util.List;

public class NotSupportMarket extends BaseMarketAPI {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NotSupportMarket mInstance = null;

    public static NotSupportMarket getInstance() {
        if (mInstance == null) {
            mInstance = new NotSupportMarket();
        }
        return mInstance;
    }

    private NotSupportMarket() {
    }

    @Override
    public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket initialize");
        listener.onIAPV4MarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void getProductInfo(final IAPV4.IAPV4ProductInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket shopInfo");
        // Passes a null product list, and 0 as the last argument.
        listener.onIAPV4ProductInfo(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0);
    }

    @Override
    public void purchase(String productId, String info, IAPV4.IAPV4PurchaseListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket purchase");
        listener.onIAPV4Purchase(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void restore(IAPV4.IAPV4RestoreListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket restore");
        listener.onIAPV4Restore(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void transactionFinish(String marketTransactionInfo, IAPV4.IAPV4TransactionFinishListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket transactionFinish");
        // The given transaction info is echoed back unchanged.
        listener.onIAPV4TransacionFinish(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), marketTransactionInfo);
    }

    @Override
    public void transactionMultiFinish(final List<String> marketTransactionInfoList, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket transactionMultiFinish");
        List<ResultAPI> resultAPIList = new ArrayList<>();
        // One failure per transaction info, e.g. three infos give three results. A null or empty
        // list still gets a single result, so the listener never receives an empty result list;
        // the input list is passed back as is, even if null.
        if (marketTransactionInfoList != null && marketTransactionInfoList.size() > 0) {
            for (int i = 0; i < marketTransactionInfoList.size(); i++) {
                resultAPIList.add(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"));
            }
        } else {
            resultAPIList.add(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"));
        }
        listener.onIAPV4TransacionMultiFinish(resultAPIList, marketTransactionInfoList);
    }

    @Override
    public void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket balance");
        // The balance is always reported as 0.
        listener.onIAPV4Balance(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }

    @Override
    public void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket showPayment");
        listener.onIAPV4MarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void showCharge(IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket showCharge");
        // Reports through the balance listener with a 0 balance, the same as getBalanceInfo.
        listener.onIAPV4Balance(new ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }
}
