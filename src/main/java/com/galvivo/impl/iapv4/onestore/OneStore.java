/*
 * Connects the IAP v4 layer to the OneStore billing plugin: it loads the store's product list,
 * runs one purchase at a time, and settles or restores purchases from a persisted transaction
 * store. marketConnect sends a product-info request whose callback fills oneStoreProducts and sets
 * isInitialized, and getProductInfo passes that array on. A purchase sets isPurchasing and sends a
 * payment request, and on success the callback saves the raw response JSON as a transaction before
 * reporting through IAPV4Impl. transactionFinish and transactionMultiFinish later re-parse that
 * JSON into receipts and delete the stored entries, while restore reads the same entries without
 * deleting them. Plugin-level result codes are renamed to IAPV4 codes with localized messages
 * before most results reach the listeners.
 */
package com.galvivo.impl.iapv4.onestore;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.onestore.OneStoreProduct;
import com.galvivo.impl.iapv4.BaseMarketAPI;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;

public class OneStore extends BaseMarketAPI {
    /**
     * The single shared instance is created on the first getInstance call and never replaced, so
     * the context and market passed to later calls are ignored.
     */
    private static OneStore mOneStore = null;

    /**
     * Chosen in marketConnect from the configured zone and reused by purchase, so both requests
     * use the same plugin mode: true selects "development" and false selects "release".
     */
    boolean isSdkDevelop = false;
    /**
     * Busy flag that guards purchase and restore. It is set when a payment request starts or when
     * restore finds stored OneStore entries. finishPurchaseTransaction, both finish methods,
     * finishRestoreTransaction and onDestroy clear it.
     */
    boolean isPurchasing = false;
    /**
     * Only a successful product-info response fills this, with one entry per returned product in
     * response order. It stays null until then, and a later successful connect replaces the whole
     * array.
     */
    OneStoreProduct[] oneStoreProducts;


    private OneStore(Context context, IAPV4Impl.IAPV4Market market) {
        Logger.v("[HiveIAP] create OneStore");
        this.context = context;
        this.market = market;
    }

    public static OneStore getInstance(Context context, IAPV4Impl.IAPV4Market market) {
        Logger.v("[HiveIAP] OneStore getInstance");

        // There is no locking around this null check; the instance is simply created on first use.
        if (mOneStore == null)
            mOneStore = new OneStore(context, market);
        return mOneStore;
    }

    @Override
    public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
        Logger.v("[HiveIAP] OneStore marketConnect");

        // TEST and SANDBOX zones use the plugin's development mode; every other zone uses release.
        switch (ConfigurationImpl.getInstance().getZone()) {
            case TEST:
            case SANDBOX:
                isSdkDevelop = true;
                break;
            default:
                isSdkDevelop = false;
                break;
        }
        // Both reply paths report this single-element list holding ONESTORE.
        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<>();
        iapTypeList.add(IAPV4.IAPV4Type.ONESTORE);

        // Without market data there is no app id to query. The listener is therefore answered at
        // once on the calling thread and isInitialized is cleared, while the normal path answers
        // later from the plugin callback on the main thread.
        if (market == null) {
            String msg = "[HiveIAP] OneStore market data is nothing.";
            Logger.e(msg);
            isInitialized = false;
            listener.onIAPV4MarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, msg), iapTypeList);
        } else {
            // The pid list is only logged here. The request asks by app id, and the product list
            // that comes back decides what is known.
            for (String pid : market.marketPidList) {
                Logger.i("[HiveIAP] OneStore pid : " + pid);
            }
            oneStoreSendProductInfoRequest(market.marketAppId, isSdkDevelop, listener);
        }

    }

    @Override
    public void getProductInfo(final IAPV4.IAPV4ProductInfoListener listener) {
        Logger.v("[HiveIAP] OneStore shopInfo");
        // Hands the current array to the inherited helper; before a successful marketConnect the
        // array is still null.
        internalProductInfo("OneStore", oneStoreProducts, listener);
    }

    @Override
    public void purchase(final String marketPid, final String additionalInfo, final IAPV4.IAPV4PurchaseListener listener) {
        Logger.v("[HiveIAP] OneStore purchase");

        Handler h = new Handler(Looper.getMainLooper());
        // Only one purchase or restore may be in flight. A second call gets
        // IAPV4InProgressPurchasing through onPurchaseFinish and leaves the flag as it is.
        if (isPurchasing) {
            String msg = "[HiveIAP] OneStore purchase error: now Purchasing!";
            Logger.e(msg);
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, msg), null, listener);
            return;
        }

        // The product lookup is inherited. A null result fails the call with
        // IAPV4NeedMarketConnect before the flag is set, so the plugin is never contacted for an
        // unknown pid.
        final IAPV4.IAPV4Product product = getProductInfo(marketPid);
        if (product == null) {
            String msg = "[HiveIAP] OneStore purchase error: " + "need product info for market pid: " + marketPid;
            Logger.w(msg);
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] OneStore purchase error: " + "need product info for market pid"), null, listener);
            return;
        }

        Logger.i("[HiveIAP] OneStore purchase");
        // Set before sending, so a purchase or restore that arrives while the request is open is
        // rejected. Each of the three reporting paths in oneStoreSendPaymentRequest ends in
        // finishPurchaseTransaction, which clears the flag again.
        isPurchasing = true;
        oneStoreSendPaymentRequest(market.marketAppId, marketPid, additionalInfo, isSdkDevelop, listener);

    }

    @Override
    public void restore(final IAPV4.IAPV4RestoreListener listener) {
        Logger.v("[HiveIAP] OneStore restore");

        if (isPurchasing) {
            String msg = "[HiveIAP] OneStore restore error: now Purchasing!";
            Logger.e(msg);
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, msg), null, listener);
            return;
        }

        // Any stored OneStore transaction means there is something to restore
        List<IAPV4Impl.TransactionInfo.Transaction> transactionList = IAPV4Impl.TransactionInfo.get();
        // isPurchasing doubles as a found flag here. It becomes true if at least one stored entry
        // carries the OneStore market id, and it stays set until finishRestoreTransaction clears
        // it.
        for (IAPV4Impl.TransactionInfo.Transaction transaction : transactionList) {
            if (transaction.marketId == IAPV4.IAPV4Type.ONESTORE.getValue()) {
                isPurchasing = true;
            }
        }

        // Finding entries does not guarantee receipts. finishRestoreTransaction still skips every
        // entry whose JSON fails to parse and can end with nothing to restore.
        if (isPurchasing) {
            finishRestoreTransaction(listener);
        } else {
            String msg = "[HiveIAP] OneStore restore transaction is nothing";
            Logger.i(msg);
            // Reached when no OneStore entries are stored; the listener gets code 10 with
            // IAPV4NothingToRestore and a null receipt list.
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] OneStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener);
        }
    }

    @Override
    public void transactionFinish(final String marketPid, final IAPV4.IAPV4TransactionFinishListener listener) {
        Logger.v("[HiveIAP] OneStore transactionFinish : " + marketPid);

        String strResult;
        IAPV4.IAPV4ReceiptOneStore receipt = null;
        ResultAPI apiResult;

        // Looks up the stored entry by market id and pid. Only successful payments are stored, and
        // finishing removes them, so a pid that was cancelled, failed or already finished yields
        // null.
        IAPV4Impl.TransactionInfo.Transaction transaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.ONESTORE.getValue(), marketPid);

        if (transaction != null) {
            Response purchaseInfo = null;
            try {
                // The receipt field holds the raw response JSON saved by the payment callback. A
                // parse exception is logged and then treated like a null result.
                purchaseInfo = ConverterFactory.getConverter().fromJson(transaction.receipt);
            } catch (Exception e) {
                Logger.w("[HiveIAP] OneStore invalid transaction data: " + e.toString());
            }
            if (purchaseInfo == null) {
                strResult = "[HiveIAP] OneStore invalid response data";
                Logger.w("[HiveIAP] OneStore invalid transaction data");

                apiResult = new ResultAPI(-8, ResultAPI.Code.IAPV4OneStoreFinishFail, strResult);
            } else {
                Logger.d("[HiveIAP] OneStore transaction consume : " + transaction);
                apiResult = new ResultAPI();
                receipt = new IAPV4.IAPV4ReceiptOneStore(getProductInfo(transaction.marketPid), transaction.additionalInfo, transaction.purchaseVid, purchaseInfo);
            }

            // The entry is deleted whether or not its JSON parsed, so a bad receipt is not picked
            // up again by a later finish or restore.
            IAPV4Impl.TransactionInfo.remove(transaction);
        } else {
            Logger.w("[HiveIAP] OneStore transactionFinish consume - not owned purchase item : " + marketPid);
            strResult = "[HiveIAP] OneStore transactionFinish - not owned purchase item : " + marketPid;

            apiResult = new ResultAPI(-8, ResultAPI.Code.IAPV4OneStoreFinishFail, strResult);
        }

        // Cleared on every path, success or failure, before the result is reported.
        isPurchasing = false;
        IAPV4Impl.getInstance().onTransactionFinish(apiResult, marketPid, receipt, listener);
    }

    @Override
    public void transactionMultiFinish(final List<String> marketPidList, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
        Logger.v("[HiveIAP] OneStore transactionMultiFinish");

        List<ResultAPI> apiResultList = new ArrayList<>();
        List<IAPV4.IAPV4Receipt> receiptList = new ArrayList<>();

        // Each pid is settled the same way as in transactionFinish and independently of the
        // others, so a failure for one pid does not stop the loop.
        for(String marketPid : marketPidList) {
            Logger.v("[HiveIAP] OneStore transactionMultiFinish : " + marketPid);

            String strResult;
            IAPV4.IAPV4ReceiptOneStore receipt = null;
            ResultAPI apiResult = null;

            IAPV4Impl.TransactionInfo.Transaction transaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.ONESTORE.getValue(), marketPid);

            if (transaction != null) {
                Response purchaseInfo = null;
                try {
                    purchaseInfo = ConverterFactory.getConverter().fromJson(transaction.receipt);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] OneStore invalid transaction data: " + e.toString());
                }
                if (purchaseInfo == null) {
                    strResult = "[HiveIAP] OneStore invalid response data";
                    Logger.w("[HiveIAP] OneStore invalid transaction data");

                    apiResult = new ResultAPI(-8, ResultAPI.Code.IAPV4OneStoreFinishFail, strResult);

                } else {
                    Logger.d("[HiveIAP] OneStore transaction consume : " + transaction);
                    apiResult = new ResultAPI();
                    receipt = new IAPV4.IAPV4ReceiptOneStore(getProductInfo(transaction.marketPid), transaction.additionalInfo, transaction.purchaseVid, purchaseInfo);
                }

                IAPV4Impl.TransactionInfo.remove(transaction);
            } else {
                Logger.w("[HiveIAP] OneStore transactionFinish consume - not owned purchase item : " + marketPid);
                strResult = "[HiveIAP] OneStore transactionFinish - not owned purchase item : " + marketPid;

                apiResult = new ResultAPI(-8, ResultAPI.Code.IAPV4OneStoreFinishFail, strResult);
            }

            // Both lists get one element per pid, including null receipts for failures, so index i
            // of each list matches index i of marketPidList. For example, pids [a, b] with only a
            // stored give results [success, IAPV4OneStoreFinishFail] and receipts [receipt, null].
            // A pid listed twice fails the second time because the first pass removed its entry,
            // and an empty pid list reports two empty lists.
            apiResultList.add(apiResult);
            receiptList.add(receipt);
        }

        isPurchasing = false;
        IAPV4Impl.getInstance().onTransactionMultiFinish(apiResultList, marketPidList, receiptList, listener);
    }

    /**
     * Balance, market selection and charge screens are not offered for this market. These three
     * methods answer synchronously with IAPV4MarketNotSupportedAPI and a zero balance or a null
     * type list.
     */
    @Override
    public void getBalanceInfo(final IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] OneStore balance");
        Logger.w("[HiveIAP] OneStore balance not supported api");
        listener.onIAPV4Balance(new ResultAPI(-2, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] OneStore balance not supported api"), 0);
    }


    @Override
    public void showMarketSelection(final IAPV4.IAPV4MarketInfoListener listener) {
        Logger.v("[HiveIAP] OneStore showPayment");
        Logger.w("[HiveIAP] OneStore showPayment not supported api");
        listener.onIAPV4MarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] OneStore showPayment not supported api"), null);
    }

    @Override
    public void showCharge(final IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] OneStore showCharge");
        Logger.w("[HiveIAP] OneStore showCharge not supported api");
        listener.onIAPV4Balance(new ResultAPI(-2, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] OneStore showCharge not supported api"), 0);
    }


    @Override
    public void onDestroy(Activity acts) {
        Logger.v("[HiveIAP] OneStore destroy");

        // Both flags are reset before the base class cleanup, so an unfinished purchase no longer
        // blocks purchase or restore.
        isInitialized = false;
        isPurchasing = false;

        super.onDestroy(acts);

    }


    /**
     * Sends one product-info request through a freshly obtained plugin. Each of its three
     * reporting paths (onResponse, onError and the empty request id) posts the listener call to
     * the main looper and then calls exit on the plugin.
     */
    private void oneStoreSendProductInfoRequest(final String marketAppId, boolean isStaging, final IAPV4.IAPV4MarketInfoListener listener) {
        Logger.i("[HiveIAP] OneStoreActivity oneStoreSendProductInfoRequest - marketAppId: " + marketAppId + ", isStaging: " + isStaging);

        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
        iapTypeList.add(IAPV4.IAPV4Type.ONESTORE);

        // The plugin mode follows isStaging, which marketConnect passes in from isSdkDevelop; the
        // plugin is obtained from the most recent activity.
        final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(HiveActivity.getRecentActivity(), isStaging ? "development" : "release");
        final IapPlugin.RequestCallback requestProductInfoCallback = new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(final IapResponse response) {
                Logger.i("[HiveIAP] OneStore requestCommand - request_product_info : onResponse()");
                ResultAPI resultApi = null;
                Response contentData = null;

                // A null response or a zero content length is a network-null failure. Otherwise
                // the body is parsed and its result code decides the outcome.
                if (response == null || response.getContentLength() == 0) {
                    String message = "[HiveIAP] OneStore onResponse() response data is null.";
                    Logger.w(message);
                    resultApi = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreNetworkNullError, message);
                } else {
                    Response data = ConverterFactory.getConverter().fromJson(response.getContentToString());
                    // An unparseable body leaves data null and is reported as an invalid-network
                    // result rather than a product error.
                    if(data == null){
                        String message = "[HiveIAP] OneStore response is null.";
                        Logger.w(message);
                        resultApi = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreNetworkInvalidError, message);
                    } else {
                        StringBuffer sb = new StringBuffer();
                        sb.append("requestProductInfo - onResponse() From: ")
                                .append("\n")
                                .append("----------")
                                .append("\n")
                                .append(response.getContentToString()).append("\n")
                                .append("----------")
                                .append("\n")
                                .append("To:" + data.toString()).append("\n")
                                .append("----------");
                        Logger.i("[HiveIAP] OneStore " + sb.toString());

                        // Only result code "0000" with a non-null product list counts as success.
                        // contentData is assigned only in that case, and that is why the later
                        // contentData access runs only on success.
                        if (TextUtils.equals("0000", data.result.code)) {
                            List<Response.Product> productList = data.result.product;
                            if(productList != null) {
                                String message = "[HiveIAP] OneStore initialize success";
                                Logger.d(message);
                                contentData = data;
                                resultApi = new ResultAPI(0, ResultAPI.Code.Success, message);
                            }else{
                                String message = "[HiveIAP] OneStore productList is null";
                                Logger.w(message);
                                resultApi = new ResultAPI(-8, ResultAPI.Code.IAPOneStoreProductListEmpty, message);
                            }
                        } else {
                            String message = "[HiveIAP] OneStore requestProductInfo error: "
                                    + data.result.code + ", msg: " + data.result.message;
                            Logger.w(message);
                            resultApi = new ResultAPI(-8, ResultAPI.Code.IAPOneStoreProductNetworkError, message);
                        }
                    }
                }

                // Converts plugin-level codes to IAPV4 codes and swaps in a localized message.
                // Success passes through unchanged, so the check below still sees it.
                oneStoreIAPV4ErrorCodeConvert(resultApi);

                // On success isInitialized is set and oneStoreProducts is rebuilt; for example, a
                // response with three products yields a three-element array in the same order.
                if(resultApi.isSuccess()){
                    isInitialized = true;
                    List<Response.Product> productList = contentData.result.product;
                    if(productList != null) {
                        oneStoreProducts = new OneStoreProduct[productList.size()];
                        int i = 0;
                        for(Response.Product product : productList){
                            oneStoreProducts[i++] = new OneStoreProduct(product);
                        }
                    }
                }

                final ResultAPI api = resultApi;
                // The listener call is posted to the main looper, so it runs on the main thread
                // after this callback returns, whatever thread the plugin used.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPV4MarketInfo(api, iapTypeList);
                    }
                });
                // The plugin is released after every response. A failure while exiting is only
                // printed, because the result is already queued.
                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String identifier, String errorCode, String errorMessage) {
                Logger.w("[HiveIAP] OneStore requestProductInfo : onError() identifier: " + identifier + " code: " + errorCode + " msg: " + errorMessage);
                // The identifier, code and message from the plugin are folded into the result
                // message for the listener.
                final ResultAPI api = new ResultAPI(-8, ResultAPI.Code.IAPOneStoreProductInfoError, "[HiveIAP] OneStore requestProductInfo : onError() identifier: " + identifier + " code: " + errorCode + " msg: " + errorMessage);
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPV4MarketInfo(api, iapTypeList);
                    }
                });
                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        String requesId = oneStoreIapPlugin.sendCommandProductInfo(requestProductInfoCallback, ProcessType.FOREGROUND_IF_NEEDED, marketAppId);
        // An empty request id is treated as an immediate failure. The listener is still answered
        // on the main thread and the plugin released, just as in the callbacks.
        if (TextUtils.isEmpty(requesId)) {
            Logger.w("[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid");
            final ResultAPI api = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreInvalidRequestID, "[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid");
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIAPV4MarketInfo(api, iapTypeList);
                }
            });
            try {
                oneStoreIapPlugin.exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.i("[HiveIAP] OneStore requestProductInfo - requestId : " + requesId);
        }
    }

    /**
     * Sends one payment request for marketPid. Every reporting path (success, user cancel,
     * failure, plugin error or empty request id) builds a transaction record and ends in
     * finishPurchaseTransaction, which clears isPurchasing and reports through onPurchaseFinish.
     */
    private void oneStoreSendPaymentRequest(final String marketAppId, final String marketPid, final String additionalInfo, boolean isStaging, final IAPV4.IAPV4PurchaseListener listener) {
        Logger.i("[HiveIAP] OneStoreActivity oneStoreSendPaymentRequest" +
                " - marketAppId: " + marketAppId +
                ", marketPid: " + marketPid +
                ", additionalInfo: " + additionalInfo +
                ", isStaging: " + isStaging);

        // Only the app id and pid go to the plugin. additionalInfo is not part of the request and
        // travels only in the local transaction record.
        PaymentParams paymentParams = new PaymentParams.Builder(marketAppId, marketPid).build();

        final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(HiveActivity.getRecentActivity(), isStaging ? "development" : "release");
        final IapPlugin.RequestCallback requestPaymentCallback = new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(final IapResponse response) {
                Logger.i("[HiveIAP] OneStore requestPurchaseItem : onResponse");

                ResultAPI resultApi = null;
                String responseData = null;

                if (response == null || response.getContentLength() <= 0) {
                    Logger.w("[HiveIAP] OneStore onResponse() response data is null.");
                    resultApi = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreNetworkNullError, "[HiveIAP] OneStore onResponse() response data is null.");
                } else {
                    // As in the product request, a body that fails to parse is reported as an
                    // invalid-network result.
                    Response responseInfo = ConverterFactory.getConverter().fromJson(response.getContentToString());

                    if (responseInfo == null) {
                        final String message = "[HiveIAP] OneStore onResponse() invalid response data";
                        Logger.w(message);
                        resultApi = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreNetworkInvalidError, message);
                    } else {
                        StringBuffer sb = new StringBuffer();
                        sb.append("requestPurchaseItem - onResponse() From: ")
                                .append("\n")
                                .append("----------")
                                .append("\n")
                                .append(response.getContentToString()).append("\n")
                                .append("----------")
                                .append("\n")
                                .append("To:" + responseInfo.toString()).append("\n")
                                .append("----------");
                        Logger.i("[HiveIAP] OneStore " + sb.toString());

                        // Code "0000" is success and keeps the raw body as responseData. Codes
                        // "9100", "9200" and "9300" are reported as a user cancel, and any other
                        // code is a payment failure that carries the code and message.
                        if (TextUtils.equals("0000", responseInfo.result.code)) {
                            String message = "[HiveIAP] OneStore onResponse() response code success";
                            Logger.i(message);
                            responseData = response.getContentToString();
                            resultApi = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] OneStore purchase success");
                        } else if (TextUtils.equals("9100", responseInfo.result.code) || TextUtils.equals("9200", responseInfo.result.code) || TextUtils.equals("9300", responseInfo.result.code)) {
                            String message = "[HiveIAP] OneStore Failed to request to purchase a item - user cancel";
                            Logger.d(message);
                            resultApi = new ResultAPI(-6, ResultAPI.Code.IAPCancelPayment, message);
                        } else {
                            String message = "[HiveIAP] OneStore Failed to request to purchase a item: " + responseInfo.result.code + ", " + responseInfo.result.message;
                            Logger.w("[HiveIAP] OneStore Failed to request to purchase a item");
                            resultApi = new ResultAPI(-8, ResultAPI.Code.IAPFailPayment, message);
                        }
                    }
                }

                // A record is built for every response so finishPurchaseTransaction can attach the
                // pid, additionalInfo and purchasing vid to the receipt. Its receipt stays null
                // unless the code was success.
                IAPV4Impl.TransactionInfo.Transaction transaction = new IAPV4Impl.TransactionInfo.Transaction();
                transaction.marketId = IAPV4.IAPV4Type.ONESTORE.getValue();
                transaction.marketPid = marketPid;
                transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                transaction.additionalInfo = additionalInfo;
                // The vid is read when this callback runs.
                transaction.purchaseVid = AuthV4Impl.getInstance().getAccountV4().vid;
                transaction.receipt = responseData;

                // Only successful payments are persisted, and this happens before the listener is
                // told. transactionFinish and restore later turn that stored entry into a receipt,
                // and it stays until a finish removes it.
                if(resultApi.isSuccess()){
                    IAPV4Impl.TransactionInfo.add(transaction);
                }
                // Reporting happens before exit. finishPurchaseTransaction calls onPurchaseFinish
                // directly, on this callback's thread, without posting to the main looper as the
                // product request does.
                finishPurchaseTransaction(resultApi, transaction, listener);


                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String identifier, String errorCode, String errorMessage) {
                Logger.w("[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + identifier + " code: " + errorCode + " msg: " + errorMessage);
                ResultAPI resultApi = null;

                // "-101" is reported when the user cancels
                if (TextUtils.equals("-101", errorCode)) {
                    String message = "[HiveIAP] OneStore requestPurchaseItem - user cancel";
                    resultApi = new ResultAPI(-6, ResultAPI.Code.IAPCancelPayment, message);
                } else {
                    final String message = "[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + identifier + " code: " + errorCode + " msg: " + errorMessage;
                    resultApi = new ResultAPI(-8, ResultAPI.Code.IAPOneStorePurchaseError, message);
                }

                // No receipt is stored for plugin errors, so this purchase leaves nothing to
                // finish or restore.
                IAPV4Impl.TransactionInfo.Transaction transaction = new IAPV4Impl.TransactionInfo.Transaction();
                transaction.marketId = IAPV4.IAPV4Type.ONESTORE.getValue();
                transaction.marketPid = marketPid;
                transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                transaction.additionalInfo = additionalInfo;
                transaction.purchaseVid = AuthV4Impl.getInstance().getAccountV4().vid;
                transaction.receipt = null;

                finishPurchaseTransaction(resultApi, transaction, listener);


                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        String requestId = oneStoreIapPlugin.sendPaymentRequest(requestPaymentCallback, paymentParams);

        // An empty request id is treated as an immediate failure: the same kind of record is built
        // without a receipt, the result is reported, and then the plugin is released.
        if (TextUtils.isEmpty(requestId)) {
            Logger.w("[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid");

            ResultAPI api = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreInvalidRequestID, "[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid");

            IAPV4Impl.TransactionInfo.Transaction transaction = new IAPV4Impl.TransactionInfo.Transaction();
            transaction.marketId = IAPV4.IAPV4Type.ONESTORE.getValue();
            transaction.marketPid = marketPid;
            transaction.serverId = ConfigurationImpl.getInstance().getServerId();
            transaction.additionalInfo = additionalInfo;
            transaction.purchaseVid = AuthV4Impl.getInstance().getAccountV4().vid;
            transaction.receipt = null;

            finishPurchaseTransaction(api, transaction, listener);

            try {
                oneStoreIapPlugin.exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.i("[HiveIAP] OneStore requestPurchaseItem - requestId : " + requestId);
        }

    }

    /**
     * Converts the code first, then turns a success into a receipt by re-parsing the stored JSON,
     * with the product looked up by pid. If that JSON does not parse, a new
     * IAPV4OneStoreFinishFail result replaces the original and the receipt stays null, while the
     * stored entry remains for a later finish. Either way isPurchasing is cleared before
     * onPurchaseFinish.
     */
    private void finishPurchaseTransaction(ResultAPI resultAPI, IAPV4Impl.TransactionInfo.Transaction transaction, IAPV4.IAPV4PurchaseListener purchaseListener){
        Logger.d("[HiveIAP] OneStore finish purchase transaction: " + resultAPI);

        IAPV4.IAPV4ReceiptOneStore receipt = null;
        // api is the same object as resultAPI, so the conversion below changes the value later
        // passed on unless that value is replaced.
        final ResultAPI api = resultAPI;
        oneStoreIAPV4ErrorCodeConvert(api);
        if(api.isSuccess()){
            Response responseInfo = ConverterFactory.getConverter().fromJson(transaction.receipt);
            if(responseInfo == null){
                Logger.w("[HiveIAP] OneStore invalid response data");
                resultAPI  = new ResultAPI(-8, ResultAPI.Code.IAPV4OneStoreFinishFail, "[HiveIAP] OneStore onResponse() invalid response data");
            } else {
                receipt = new IAPV4.IAPV4ReceiptOneStore(getProductInfo(transaction.marketPid), transaction.additionalInfo, transaction.purchaseVid, responseInfo);
            }
        }

        isPurchasing = false;
        IAPV4Impl.getInstance().onPurchaseFinish(resultAPI, receipt, purchaseListener);
    }

    /**
     * Collects a receipt for each stored OneStore entry whose JSON parses. Entries are read but
     * not removed, so a restore can be repeated, and they remain until transactionFinish or
     * transactionMultiFinish removes them.
     */
    private void finishRestoreTransaction(IAPV4.IAPV4RestoreListener restoreListener){
        Logger.d("[HiveIAP] OneStore finish restore transaction");

        List<IAPV4.IAPV4Receipt> iapv4ReceiptOneStoreList = new ArrayList<>();
        List<IAPV4Impl.TransactionInfo.Transaction> transactionList = IAPV4Impl.TransactionInfo.get();
        for(IAPV4Impl.TransactionInfo.Transaction transaction : transactionList){
            if(transaction.marketId == IAPV4.IAPV4Type.ONESTORE.getValue()) {
                Response purchaseInfo = null;
                try {
                    purchaseInfo = ConverterFactory.getConverter().fromJson(transaction.receipt);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] OneStore invalid response data: " + e.toString());
                }
                // Unparseable entries are skipped and left in storage; they drop out of this
                // result only.
                if(purchaseInfo == null){
                    Logger.w("[HiveIAP] OneStore invalid response data");
                    continue;
                }
                IAPV4.IAPV4ReceiptOneStore receipt = new IAPV4.IAPV4ReceiptOneStore(getProductInfo(transaction.marketPid), transaction.additionalInfo, transaction.purchaseVid, purchaseInfo);
                iapv4ReceiptOneStoreList.add(receipt);
            }
        }


        // An empty list, for example when every entry failed to parse, gives code 10 with
        // IAPV4NothingToRestore and a null receipt list.
        if ((iapv4ReceiptOneStoreList == null) || iapv4ReceiptOneStoreList.isEmpty()) {
            String message = "[HiveIAP] OneStore restore not owned.";
            Logger.i(message);
            isPurchasing = false;
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] OneStore restore not owned"), null, restoreListener);
        } else {
            isPurchasing = false;
            String message = "[HiveIAP] OneStore restore success: " + iapv4ReceiptOneStoreList.size();
            Logger.i(message);
            // For example, two parseable OneStore entries give the message ending in "restore
            // success: 2" together with both receipts.
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(0, ResultAPI.Code.Success, message), iapv4ReceiptOneStoreList, restoreListener);
        }
    }

    /**
     * Rewrites the code in place from the older IAP names to the matching IAPV4 names, then
     * replaces the message with the localized string keyed by the new code. Any code not listed,
     * Success included, returns early and keeps both its code and its message. Callers depend on
     * this mutation: they pass the object in and read its code afterwards.
     */
    private void oneStoreIAPV4ErrorCodeConvert( ResultAPI resultAPI){
        Logger.w("[HiveIAP] oneStoreIAPV4ErrorCodeConvert" + resultAPI.toString());
        switch (resultAPI.code){
            case IAPNeedRestore:
                resultAPI.code = ResultAPI.Code.IAPV4NeedRestore;
                break;
            case IAPCancelPayment:
                resultAPI.code = ResultAPI.Code.IAPV4CancelPayment;
                break;
            case IAPFailPayment:
                resultAPI.code = ResultAPI.Code.IAPV4FailPayment;
                break;
            case IAPOneStoreProductListEmpty:
                resultAPI.code = ResultAPI.Code.IAPV4OneStoreProductListEmpty;
                break;
            case IAPOneStoreProductNetworkError:
                resultAPI.code = ResultAPI.Code.IAPV4OneStoreProductNetworkError;
                break;
            case IAPOneStoreProductInfoError:
                resultAPI.code = ResultAPI.Code.IAPV4OneStoreProductInfoError;
                break;
            case IAPOneStoreInvalidRequestID:
                resultAPI.code = ResultAPI.Code.IAPV4OneStoreInvalidRequestID;
                break;
            case IAPOneStorePurchaseError:
                resultAPI.code = ResultAPI.Code.IAPV4OneStorePurchaseError;
                break;
            case IAPOneStoreNetworkNullError:
                resultAPI.code = ResultAPI.Code.IAPV4OneStoreNetworkNullError;
                break;
            case IAPOneStoreNetworkInvalidError:
                resultAPI.code = ResultAPI.Code.IAPV4OneStoreNetworkInvalidError;
                break;
            default:
                return;
        }

        resultAPI.setMessage(Resource.getString(Configuration.getContext(), resultAPI.code.getKey()));

    }
}
