/*
 * Connects the shared in-app purchase layer to the IapPlugin billing SDK through a single lazily
 * created instance. initialize() asks the plugin for product info and caches it in
 * oneStoreProducts, which getShopInfo(), purchase completion and restore later match against by
 * market pid. A purchase sends a payment request, stores a successful receipt in
 * IAPImpl.TransactionInfo, reports it to the game server through IAPNetwork, and removes the entry
 * once the server marks it finished; restore() resends any entries still stored. The isPurchasing
 * flag is shared by purchase and restore so only one runs at a time, and each path that finishes
 * one clears it. Listener results for initialize and purchase are posted to the main looper, while
 * restore reports from its own worker thread.
 */
package com.galvivo.impl.iap.onestore;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Market adapter for the shared IAP layer; the balance, market selection and charge calls only
 * answer IAPMarketNotSupportedAPI (-2), while shop info and badge calls go to BaseMarketAPI
 * helpers.
 */
public class OneStore extends BaseMarketAPI {

    /**
     * Holds the one instance; getInstance() is not synchronized, and once it is set later calls
     * return it unchanged, ignoring the context and market they pass.
     */
    private static OneStore mOneStore = null;

    /**
     * Set on each initialize() from the configured zone and passed to both plugin requests to
     * choose "development" or "release" mode.
     */
    boolean isSdkDevelop = false;
    /**
     * Null until a product info response succeeds; each success replaces it with a fresh array in
     * the order the plugin listed the products.
     */
    OneStoreProduct[] oneStoreProducts;
    /**
     * True from the moment a payment request is sent, or a restore finds stored transactions,
     * until that flow reports its result; while true, purchase() and restore() reject with
     * IAPInProgressPurchasing (-3).
     */
    boolean isPurchasing = false;

    /**
     * Private so instances come only from getInstance(); context and market are fields inherited
     * from BaseMarketAPI.
     */
    private OneStore(Context context, IAPImpl.IAPMarket market) {
        Logger.v("[HiveIAP] create OneStore");
        this.context = context;
        this.market = market;
    }

    public static OneStore getInstance(Context context, IAPImpl.IAPMarket market) {
        Logger.v("[HiveIAP] OneStore getInstance");
        if (mOneStore == null) {
            mOneStore = new OneStore(context, market);
        }
        return mOneStore;
    }

    @Override
    public void initialize(IAP.IAPMarketInfoListener listener) {
        // Development mode is chosen for test zones so product and payment requests go to the
        // plugin's development environment.
        Logger.v("[HiveIAP] OneStore initialize");

        // 테스트 도메인
        switch (ConfigurationImpl.getInstance().getZone()) {
            // TEST and SANDBOX both select development mode; every other zone selects release.
            case TEST:
            case SANDBOX:
                isSdkDevelop = true;
                break;
            default:
                isSdkDevelop = false;
                break;
        }

        // Every result this method reports, success or failure, carries this one-element list
        // containing only ONESTORE.
        List<IAP.IAPType> iapTypeList = new ArrayList<>();
        iapTypeList.add(IAP.IAPType.ONESTORE);

        // With no market data the failure is reported at once on the caller's thread with -5;
        // otherwise the result arrives later, posted to the main looper by the product info
        // callback.
        if (market == null) {
            String str = "[HiveIAP] OneStore market data is nothing.";
            Logger.e(str);
            isInitialized = false;
            listener.onIAPMarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPFailMarketInitialize, str), iapTypeList);
        } else {
            // for debug
            for (String pid : market.marketPidList) {
                Logger.i("[HiveIAP] OneStore pid : " + pid);
            }
            // The same market app id identifies the app to the plugin here and again in every
            // payment request.
            oneStoreSendProductInfoRequest(market.marketAppId, isSdkDevelop, listener);
        }
    }

    @Override
    public void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener) {
        Logger.v("[HiveIAP] OneStore shopInfo");
        // Passes whatever array the last successful initialize() built, or null if none has
        // succeeded yet.
        internalShopInfo("OneStore", oneStoreProducts, locationCode, listener);
    }

    @Override
    public void purchase(String pid, IAPImpl.InternalPurchaseListener listener) {
        Logger.v("[HiveIAP] OneStore purchase");

        Handler handler = new Handler(Looper.getMainLooper());
        // A second purchase while a payment or restore is still running is refused without
        // touching the plugin.
        if (isPurchasing) {
            String str = "[HiveIAP] OneStore purchase error: now Purchasing!";
            Logger.e(str);
            IAPImpl.getInstance()
                    .onPurchaseFinish(new ResultAPI(-3, ResultAPI.Code.IAPInProgressPurchasing, str),
                            null,
                            listener);
        } else {

            String marketPid = null;
            // The game pid is mapped to the market pid through the inherited product lookup; a
            // missing product or an empty market pid both give IAPNeedShopInitialize (-1), because
            // the plugin can only be asked for a market pid.
            IAP.IAPProduct product = getProductInfo(pid);
            if (product != null) {
                marketPid = product.marketPid;
            }
            Logger.i("[HiveIAP] OneStore purchase marketPid: " + marketPid);
            if (TextUtils.isEmpty(marketPid)) {
                String str = "[HiveIAP] OneStore purchase error: need shop info for market pid";
                Logger.w(str + ": " + marketPid);
                IAPImpl.getInstance()
                        .onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPNeedShopInitialize, str),
                                null,
                                listener);
            } else {
                Logger.i("[HiveIAP] OneStore purchase");
                // Set before the asynchronous request so a second call during the plugin flow is
                // rejected; finishPurchaseTransaction() clears it when the flow reports.
                isPurchasing = true;
                oneStoreSendPaymentRequest(market.marketAppId,
                        pid,
                        marketPid,
                        listener.additionalInfo,
                        isSdkDevelop,
                        listener);
            }
        }
    }

    @Override
    public void restore(IAPImpl.InternalRestoreListener listener) {
        Logger.v("[HiveIAP] OneStore restore");

        if (isPurchasing) {
            String str = "[HiveIAP] OneStore restore error: now Purchasing!";
            Logger.e(str);
            IAPImpl.getInstance()
                    .onRestoreFinish(new ResultAPI(-3, ResultAPI.Code.IAPInProgressPurchasing, str),
                            null,
                            listener);
        } else {
            // isPurchasing is false on entry to this branch and is reused here as a found flag:
            // any stored transaction whose marketId is ONESTORE sets it, and it then blocks other
            // purchases until the worker thread finishes.
            for (IAPImpl.TransactionInfo.Transaction transaction : IAPImpl.TransactionInfo.get()) {
                if (transaction.marketId == IAP.IAPType.ONESTORE.getValue()) {
                    isPurchasing = true;
                }
            }

            if (isPurchasing) {
                // Stored transactions are resent on a background thread, so the listener is called
                // later and not from this call.
                finishRestoreTransaction(listener);
            } else {
                String str = "[HiveIAP] OneStore restore transaction is nothing";
                Logger.i(str);
                // No stored OneStore transaction means nothing to resend; this reports code 10,
                // IAPNothingToRestore, synchronously on the caller's thread.
                IAPImpl.getInstance()
                        .onRestoreFinish(new ResultAPI(10, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] OneStore restore HIVEIAP_RESTORE_NOT_OWNED"),
                                null,
                                listener);
            }
        }

    }

    @Override
    public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] OneStore balance");

        String str = "[HiveIAP] OneStore balance not supported api";
        Logger.w(str);
        // Balance is not available for this market, so a zero balance goes with the unsupported
        // result.
        listener.onIAPBalance(new ResultAPI(-2, ResultAPI.Code.IAPMarketNotSupportedAPI, str), 0);
    }

    @Override
    public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
        Logger.v("[HiveIAP] OneStore badge");
        // Badge data comes from the shared base implementation, tagged with this market's name.
        internalBadge("OneStore", locationCode, listener);
    }

    @Override
    public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] OneStore showPayment");

        String str = "[HiveIAP] OneStore showPayment not supported api";
        Logger.w(str);
        // The type list is null here, unlike initialize(), which always passes a list.
        listener.onIAPMarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPMarketNotSupportedAPI, str), null);
    }

    @Override
    public void showCharge(IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] OneStore showCharge");

        String str = "[HiveIAP] OneStore showCharge not supported api";
        Logger.w(str);
        listener.onIAPBalance(new ResultAPI(-2, ResultAPI.Code.IAPMarketNotSupportedAPI, str), 0);
    }

    @Override
    public void onDestroy(Activity activity) {
        Logger.v("[HiveIAP] OneStore destroy");

        // Resets both flags so a purchase or restore left running does not block the next call;
        // oneStoreProducts and the singleton instance are kept.
        isInitialized = false;
        isPurchasing = false;

        super.onDestroy(activity);
    }

    /**
     * Builds a plugin bound to the most recent activity, sends a product info command, and ends in
     * one of three ways: onResponse, onError, or an empty request id. Each way posts the listener
     * call to the main looper and then exits the plugin, printing any exception from exit()
     * instead of throwing it.
     */
    private void oneStoreSendProductInfoRequest(String marketAppId, boolean isStaging, IAP.IAPMarketInfoListener listener) {
        Logger.i("[HiveIAP] OneStoreActivity oneStoreSendProductInfoRequest - marketAppId: " + marketAppId + ", isStaging: " + isStaging);

        final List<IAP.IAPType> iapTypeList = new ArrayList<>();
        iapTypeList.add(IAP.IAPType.ONESTORE);

        final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(HiveActivity.getRecentActivity(), isStaging ? "development"
                : "release");

        // The plugin invokes this callback once the product info request completes, on whatever
        // thread it uses; the listener call inside is posted to the main looper.
        IapPlugin.RequestCallback requestProductInfoCallback = new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {
                Logger.i("[HiveIAP] OneStore requestCommand - request_product_info : onResponse()");

                ResultAPI result = null;
                Response response = null;

                Handler handler = new Handler(Looper.getMainLooper());
                // A null or zero-length body fails with -5 IAPOneStoreNetworkNullError before any
                // parsing.
                if (data == null || 0 == data.getContentLength()) {
                    String str = "[HiveIAP] OneStore onResponse() response data is null.";
                    Logger.w(str);
                    result = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreNetworkNullError, str);
                } else {
                    // The body text is converted into the plugin's Response object; a null result
                    // means the JSON could not be read.
                    response = ConverterFactory.getConverter().<Response>fromJson(data.getContentToString());
                    if (response == null) {
                        String str = "[HiveIAP] OneStore response is null.";
                        Logger.w(str);
                        result = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreNetworkInvalidError, str);
                    } else {
                        final List<Response.Product> productList;

                        StringBuffer sb = new StringBuffer("requestProductInfo - onResponse() From: \n----------\n");
                        sb.append(data.getContentToString()).append("\n----------\n").append("To:" + response.toString()).append("\n----------");
                        Logger.i("[HiveIAP] OneStore " + sb.toString());
                        String code = response.result.code;

                        // Only the "0000" code is treated as success; a null product list then
                        // gives -8 IAPOneStoreProductListEmpty, and any other code gives -8 with
                        // the code and message in the text.
                        if (TextUtils.equals("0000", code)) {
                            productList = response.result.product;

                            if (productList != null) {
                                String str = "[HiveIAP] OneStore initialize success";
                                Logger.d(str);
                                result = new ResultAPI(0, ResultAPI.Code.Success, str);
                            } else {
                                String str = "[HiveIAP] OneStore productList is null";
                                Logger.w(str);
                                result = new ResultAPI(-8, ResultAPI.Code.IAPOneStoreProductListEmpty, str);
                            }
                        } else {
                            String str = "[HiveIAP] OneStore requestProductInfo error: " + code + ", msg: " + response.result.message;
                            Logger.w(str);
                            result = new ResultAPI(-8, ResultAPI.Code.IAPOneStoreProductNetworkError, str);
                        }
                    }
                }

                // Every branch above assigns result, and success is only possible when response
                // and its product list are non-null. isInitialized is only set true here; a failed
                // response leaves its earlier value.
                if (result.isSuccess()) {

                    isInitialized = true;

                    // An empty but non-null list still counts as success and yields a zero-length
                    // array. For three products the array has length 3, filled at indices 0, 1 and
                    // 2 in list order.
                    final List<Response.Product> productList = response.result.product;

                    if (productList != null) {
                        oneStoreProducts = new OneStoreProduct[productList.size()];
                        int i = 0;
                        for (Response.Product item : productList) {
                            oneStoreProducts[i++] = new OneStoreProduct(item);
                        }
                    }
                }

                // Copied to a final local so the posted Runnable can read it.
                final ResultAPI api = result;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPMarketInfo(api, iapTypeList);
                    }
                });

                // exit() runs right after posting, so the listener may run on the main thread
                // after the plugin has already been released.
                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String identifier, String status, String msg) {
                // Failures reported by the plugin become -8 IAPOneStoreProductInfoError carrying
                // the identifier, status and message; isInitialized is not changed.
                Logger.w("[HiveIAP] OneStore requestProductInfo : onError() identifier: " + identifier + " code: " + status + " msg: " + msg);

                // request failure. a network problem, error code returned
                String str = "[HiveIAP] OneStore requestProductInfo : onError() identifier: " + identifier + " code: " + status + " msg: " + msg;
                final ResultAPI result = new ResultAPI(-8, ResultAPI.Code.IAPOneStoreProductInfoError, str);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPMarketInfo(result, iapTypeList);
                    }
                });

                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // FOREGROUND_IF_NEEDED is passed as the process type; the returned id only confirms the
        // request was accepted, while the product data comes through the callback.
        String requestId = oneStoreIapPlugin.sendCommandProductInfo(requestProductInfoCallback, ProcessType.FOREGROUND_IF_NEEDED, marketAppId);
        // 요청이 실패하면 예외 처리를 해야 합니다.
        if (TextUtils.isEmpty(requestId)) {
            // RequestId invalid. a problem with the data passed on
            String log = "[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid";
            Logger.w(log);
            // An empty id is treated as a send failure and reported as -5
            // IAPOneStoreInvalidRequestID, posted to the main looper like the callback results.
            final ResultAPI result = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreInvalidRequestID, log);
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIAPMarketInfo(result, iapTypeList);
                }
            });

            try {
                oneStoreIapPlugin.exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // request success. returned a request id.
            Logger.i("[HiveIAP] OneStore requestProductInfo - requestId : " + requestId);
        }
    }

    /**
     * Asks the plugin to pay for one market pid; gamePid and additionalInfo are not sent to the
     * plugin but are recorded in the Transaction that each outcome builds. Every outcome,
     * including an empty request id, ends in finishPurchaseTransaction() and then exits the
     * plugin.
     */
    private void oneStoreSendPaymentRequest(String marketAppId, final String gamePid, final String marketPid, final String additionalInfo, boolean isStaging, final IAPImpl.InternalPurchaseListener listener) {
        Logger.i("[HiveIAP] OneStoreActivity oneStoreSendPaymentRequest - marketAppId: " + marketAppId + ", marketPid: " + marketPid + ", additionalInfo: " + additionalInfo + ", isStaging: " + isStaging);

        // PaymentParams 생성
        PaymentParams paymentParams = new PaymentParams.Builder(marketAppId, marketPid).build();
        // A new plugin instance is created for each payment request and released in each outcome.
        final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(HiveActivity.getRecentActivity(), isStaging ? "development"
                : "release");

        IapPlugin.RequestCallback requestPaymentCallback = new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {
                Logger.i("[HiveIAP] OneStore requestPurchaseItem : onResponse");

                // 결제 요청에 대한 결과를 전달받습니다.

                ResultAPI result = null;
                String receipt = null;

                // A missing or empty body fails with -5 and leaves receipt null.
                if (data == null || data.getContentLength() <= 0) {
                    // response 가 none이거나 data가 없는 경우입니다.
                    Logger.w("[HiveIAP] OneStore onResponse() response data is null.");
                    result = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreNetworkNullError, "[HiveIAP] OneStore onResponse() response data is null.");
                } else {
                    Response response = ConverterFactory.getConverter().<Response>fromJson(data.getContentToString());

                    if (response == null) {
                        Logger.w("[HiveIAP] OneStore onResponse() invalid response data");
                        result = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreNetworkInvalidError, "[HiveIAP] OneStore onResponse() invalid response data");
                    } else {
                        StringBuffer sb = new StringBuffer("requestPurchaseItem - onResponse() From: \n----------\n");
                        sb.append(data.getContentToString()).append("\n----------\n").append("To:" + response.toString()).append("\n----------");
                        Logger.i("[HiveIAP] OneStore " + sb.toString());

                        String code = response.result.code;

                        // On the "0000" code the whole raw response body is kept as the receipt;
                        // finishPurchaseTransaction() and restore later parse it again to build
                        // the server payload.
                        if (TextUtils.equals("0000", code)) {
                            // 결제 요청에 성공한 경우입니다. 실제로 결제가 이루어졌는지 여부는
                            // 응답 정보를 서버로 전송하여 확인해야 합니다.

                            Logger.i("[HiveIAP] OneStore onResponse() response code success");
                            receipt = data.getContentToString();

                            result = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] OneStore purchase success");
                        } else if (TextUtils.equals("9100", code)
                                || TextUtils.equals("9200", code)
                                || TextUtils.equals("9300", code)
                                ) {
                            // Any of the three codes listed above maps to IAPCancelPayment (-6);
                            // every other non-success code maps to -8 IAPFailPayment with the code
                            // and message.
                            Logger.d("[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
                            result = new ResultAPI(-6, ResultAPI.Code.IAPCancelPayment, "[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
                        } else {
                            Logger.w("[HiveIAP] OneStore Failed to request to purchase a item");
                            result = new ResultAPI(-8, ResultAPI.Code.IAPFailPayment, "[HiveIAP] OneStore Failed to request to purchase a item: " + code + ", " + response.result.message);
                        }
                    }
                }

                // The Transaction is built for failures too, because finishPurchaseTransaction()
                // reads its pids and additionalInfo for the failure log.
                IAPImpl.TransactionInfo.Transaction transaction = new IAPImpl.TransactionInfo.Transaction();
                transaction.marketId = IAP.IAPType.ONESTORE.getValue();
                transaction.marketPid = marketPid;
                transaction.gamePid = gamePid;
                // The current server id is recorded with the purchase; restore sends it as
                // server_id when it resends the stored entry.
                transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                transaction.additionalInfo = additionalInfo;
                transaction.receipt = receipt;

                // Only a successful payment is stored, before the server is told; if the server
                // call never marks it finished, the entry remains and restore() later resends it.
                if (result.isSuccess()) {
                    IAPImpl.TransactionInfo.add(transaction);
                }

                finishPurchaseTransaction(result, transaction, listener);

                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String identifier, String status, String msg) {
                Logger.w("[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + identifier + " code: " + status + " msg: " + msg);

                ResultAPI result;
                // A "-101" status from the plugin is treated as a user cancel (-6); any other
                // status gives -8 IAPOneStorePurchaseError.
                if (TextUtils.equals("-101", status)) {
                    result = new ResultAPI(-6, ResultAPI.Code.IAPCancelPayment, "[HiveIAP] OneStore requestPurchaseItem - user cancel");
                } else {
                    // 결제 요청에 실패한 경우입니다. 실패 처리를 해야 합니다.
                    result = new ResultAPI(-8,
                            ResultAPI.Code.IAPOneStorePurchaseError,
                            "[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + identifier + " code: " + status + " msg: " + msg);
                }

                IAPImpl.TransactionInfo.Transaction transaction = new IAPImpl.TransactionInfo.Transaction();
                transaction.marketId = IAP.IAPType.ONESTORE.getValue();
                transaction.marketPid = marketPid;
                transaction.gamePid = gamePid;
                transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                transaction.additionalInfo = additionalInfo;
                // No receipt exists on the error path, and finishPurchaseTransaction() only reads
                // the receipt for successful results.
                transaction.receipt = null;

                if (result.isSuccess()) {
                    IAPImpl.TransactionInfo.add(transaction);
                }

                finishPurchaseTransaction(result, transaction, listener);

                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Only the market app id and market pid go to the plugin, through PaymentParams.
        String requestId = oneStoreIapPlugin.sendPaymentRequest(requestPaymentCallback, paymentParams);
        // 요청이 실패하면 예외 처리를 해야 합니다.
        if (TextUtils.isEmpty(requestId)) {
            String log = "[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid";
            Logger.w(log); // RequestId invalid. a problem with the data passed on
            final ResultAPI result = new ResultAPI(-5, ResultAPI.Code.IAPOneStoreInvalidRequestID, log);

            IAPImpl.TransactionInfo.Transaction transaction = new IAPImpl.TransactionInfo.Transaction();
            transaction.marketId = IAP.IAPType.ONESTORE.getValue();
            transaction.marketPid = marketPid;
            transaction.gamePid = gamePid;
            transaction.serverId = ConfigurationImpl.getInstance().getServerId();
            transaction.additionalInfo = additionalInfo;
            transaction.receipt = null;

            if (result.isSuccess()) {
                IAPImpl.TransactionInfo.add(transaction);
            }

            // With an empty request id the purchase finishes on the caller's thread;
            // finishPurchaseTransaction() still posts the listener call to the main looper.
            finishPurchaseTransaction(result, transaction, listener);

            try {
                oneStoreIapPlugin.exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // request success. returned a request id.
            Logger.i("[HiveIAP] OneStore requestPurchaseItem - requestId : " + requestId);
        }
    }

    /**
     * Failures send a log to the server and are reported at once; successes send the parsed
     * receipt and let the server's reply decide the final result. A non-null
     * finishPurchaseTransactionResult at the end means the result is posted now; null means the
     * network callback will post it.
     */
    private void finishPurchaseTransaction(ResultAPI result, IAPImpl.TransactionInfo.Transaction transaction, final IAPImpl.InternalPurchaseListener purchaseListener) {
        Logger.d("[HiveIAP] OneStore finish purchase transaction: " + result);

        Handler handler = new Handler(Looper.getMainLooper());
        ResultAPI finishPurchaseTransactionResult = null;

        // purchase fail log 전송
        if (result.isFailure()) {
            // The failure result is reported unchanged; the server's reply to the failure log is
            // only written to the log and never alters the outcome.
            finishPurchaseTransactionResult = result;

            try {
                JSONObject jsonPurchaseData = new JSONObject();
                // The failure log sends a JSON null receipt, market_purchase_status 0 and
                // request_type 1, the same request type as a successful purchase; restore uses 2.
                jsonPurchaseData.put("receipt", JSONObject.NULL);
                jsonPurchaseData.put("pid", transaction.gamePid);
                jsonPurchaseData.put("market_pid", transaction.marketPid);
                jsonPurchaseData.put("market_purchase_status", 0);
                jsonPurchaseData.put("market_fail_msg", result.getMessage());
                jsonPurchaseData.put("request_type", 1);
                // additionalinfo passes through IAPNetwork.checkNull before it is added to the
                // payload.
                jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(transaction.additionalInfo));

                IAPNetwork.getInstance().purchase(jsonPurchaseData, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
                        Logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
                    }
                });
            } catch (JSONException e) {
                Logger.w("[HiveIAP] OneStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
            }
        }
        // purchase success log 전송 (클라이언트 동작에 대해서는 결제 성공임)
        else {
            // transaction.receipt holds the raw body saved by the payment callback on success.
            final Response response = ConverterFactory.getConverter().fromJson(transaction.receipt);

            if (response == null) {
                Logger.w("[HiveIAP] OneStore invalid response data");

                // An unreadable receipt is reported as -5 IAPNetworkError, and the stored
                // Transaction stays in TransactionInfo for a later restore.
                finishPurchaseTransactionResult = new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "[HiveIAP] OneStore onResponse() invalid response data");
            } else {

                try {
                    // This object keeps the plugin result fields and the first product; the same
                    // string is later attached as the receipt of the matched cached product.
                    final JSONObject jsonOneStoreResult = new JSONObject();
                    jsonOneStoreResult.put("code", response.result.code);
                    jsonOneStoreResult.put("message", response.result.message);
                    jsonOneStoreResult.put("txid", response.result.txid);
                    jsonOneStoreResult.put("receipt", response.result.receipt);
                    jsonOneStoreResult.put("count", response.result.count);
                    // Only the first product of the response is used, both here and for market_pid
                    // below.
                    jsonOneStoreResult.put("product", new OneStoreProduct(response.result.product.get(0)).toJSONObject());

                    final JSONObject jsonOneStoreReceipt = new JSONObject();
                    jsonOneStoreReceipt.put("api_version", response.api_version);
                    jsonOneStoreReceipt.put("identifier", response.identifier);
                    jsonOneStoreReceipt.put("method", response.method);
                    jsonOneStoreReceipt.put("result", jsonOneStoreResult);

                    JSONObject jsonPurchaseData = new JSONObject();
                    jsonPurchaseData.put("receipt", jsonOneStoreReceipt);
                    jsonPurchaseData.put("pid", transaction.gamePid);
                    // On success market_pid comes from the response's product id, while the
                    // failure log uses the pid that was requested.
                    jsonPurchaseData.put("market_pid", response.result.product.get(0).id);
                    jsonPurchaseData.put("market_purchase_status", 1);
                    jsonPurchaseData.put("request_type", 1);
                    jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(transaction.additionalInfo));

                    IAPNetwork.getInstance().purchase(jsonPurchaseData, new IAPNetwork.OnRequestNetworkTaskListener() {
                        @Override
                        public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
                            Logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);

                            ResultAPI result = null;
                            IAPNetwork.ResponsePurchase responsePurchase = null;

                            // A null or unexpected reply becomes -10 IAPNeedRestore and leaves the
                            // Transaction stored, so restore() can resend it.
                            if (response == null) {
                                String str = "[HiveIAP] OneStore purchase onRequestNetworkTaskListener response null";
                                Logger.w(str);
                                result = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] OneStore purchase response error");
                            } else {
                                if (response instanceof IAPNetwork.ResponsePurchase) {
                                    responsePurchase = (IAPNetwork.ResponsePurchase) response;
                                    Logger.d("[HiveIAP] OneStore purchase REQUEST_PURCHASE was : " + responsePurchase.mResult);

                                    // The stored entry is removed only when the server says the
                                    // transaction is finished, matched by market id, market pid
                                    // and game pid; the server's own result is reported in either
                                    // case.
                                    if (responsePurchase.isTransactionFinish) {
                                        IAPImpl.TransactionInfo.remove(IAP.IAPType.ONESTORE.getValue(), transaction.marketPid, transaction.gamePid);
                                    }

                                    result = responsePurchase.mResult;
                                } else {
                                    String str = "[HiveIAP] OneStore REQUEST_PURCHASE ResponsePurchase instance error";
                                    Logger.w(str);
                                    result = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] OneStore ResponsePurchase instance error");
                                }
                            }

                            final ResultAPI api = result;
                            final IAPNetwork.ResponsePurchase purchase = responsePurchase;

                            // Uses the handler created in the enclosing method, so the listener
                            // runs on the main looper.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MarketProduct productResult = null;

                                    if (api.isSuccess()) {

                                        // The cached product is matched by the requested market
                                        // pid; with no match productResult stays null even on
                                        // success. setReceipt changes the shared cached product,
                                        // replacing any receipt a previous purchase set on it.
                                        for (OneStoreProduct product : oneStoreProducts) {
                                            if (TextUtils.equals(transaction.marketPid, product.getMarketPid())) {
                                                productResult = product;
                                                productResult.setReceipt(jsonOneStoreResult.toString());
                                                break;
                                            }
                                        }
                                    }

                                    // Cleared on the main thread immediately before the listener
                                    // runs, so the listener may start another purchase.
                                    isPurchasing = false;
                                    IAPImpl.getInstance().onPurchaseFinish(api, productResult, purchase, purchaseListener);
                                }
                            });
                        }
                    });
                } catch (JSONException e) {
                    String str = "[HiveIAP] OneStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString();
                    Logger.e(str);
                    // A JSON build failure after payment is reported as -10 IAPNeedRestore; the
                    // Transaction is still stored for restore.
                    finishPurchaseTransactionResult = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] OneStore purchase Error : " + e.toString());
                }
            }
        }

        // When this is null the server call is still pending, so isPurchasing stays true until the
        // network callback clears it.
        if (finishPurchaseTransactionResult != null) {
            isPurchasing = false;

            final ResultAPI handlerResult = finishPurchaseTransactionResult;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IAPImpl.getInstance().onPurchaseFinish(handlerResult, null, purchaseListener);
                }
            });
        }
    }

    /**
     * Runs on a new thread because purchaseSync blocks for each stored transaction. Each OneStore
     * entry is resent with request_type 2 and server_id, entries the server marks finished are
     * removed and collected, and one merged result is passed to onRestoreFinish directly on this
     * worker thread.
     */
    private void finishRestoreTransaction(final IAPImpl.InternalRestoreListener restoreListener) {
        Logger.d("[HiveIAP] OneStore finish restore transaction");

        (new Thread(new Runnable() {
            @Override
            public void run() {

                ResultAPI finishRestoreTransactionResult = null;
                List<IAPNetwork.ResponsePurchase> responsePurchaseList = null;
                // Filled only with finished transactions, in step with responsePurchaseList so
                // index i in both lists refers to the same purchase.
                List<IAPImpl.TransactionInfo.Transaction> transactionList = null;

                for (IAPImpl.TransactionInfo.Transaction transaction : IAPImpl.TransactionInfo.get()) {
                    if (transaction.marketId == IAP.IAPType.ONESTORE.getValue()) {

                        // The receipt is the raw payment body stored at purchase time.
                        final Response response = ConverterFactory.getConverter().fromJson(transaction.receipt);

                        if (response == null) {
                            Logger.w("[HiveIAP] OneStore invalid response data");

                            // An unreadable receipt records an error if no result was recorded yet,
                            // and moves on to the next transaction. A later transaction can still
                            // change the overall result.
                            if (finishRestoreTransactionResult == null) {
                                finishRestoreTransactionResult = new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "[HiveIAP] OneStore onResponse() invalid response data");
                            }
                            continue;
                        }

                        try {
                            final JSONObject jsonOneStoreResult = new JSONObject();
                            jsonOneStoreResult.put("code", response.result.code);
                            jsonOneStoreResult.put("message", response.result.message);
                            jsonOneStoreResult.put("txid", response.result.txid);
                            jsonOneStoreResult.put("receipt", response.result.receipt);
                            jsonOneStoreResult.put("count", response.result.count);
                            jsonOneStoreResult.put("product", new OneStoreProduct(response.result.product.get(0)).toJSONObject());

                            final JSONObject jsonOneStoreReceipt = new JSONObject();
                            jsonOneStoreReceipt.put("api_version", response.api_version);
                            jsonOneStoreReceipt.put("identifier", response.identifier);
                            jsonOneStoreReceipt.put("method", response.method);
                            jsonOneStoreReceipt.put("result", jsonOneStoreResult);

                            JSONObject jsonPurchaseData = new JSONObject();
                            jsonPurchaseData.put("receipt", jsonOneStoreReceipt);
                            jsonPurchaseData.put("pid", transaction.gamePid);
                            jsonPurchaseData.put("market_pid", response.result.product.get(0).id);
                            jsonPurchaseData.put("market_purchase_status", 1);
                            // request_type 2 marks a restore resend, where a purchase uses 1;
                            // server_id is the value recorded when the payment succeeded.
                            jsonPurchaseData.put("request_type", 2);
                            jsonPurchaseData.put("server_id", IAPNetwork.checkNull(transaction.serverId));
                            jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(transaction.additionalInfo));

                            IAPNetwork.ResponsePurchase responsePurchase = IAPNetwork.getInstance().purchaseSync(jsonPurchaseData);

                            Logger.i("[HiveIAP] OneStore restore REQUEST_PURCHASE was: " + responsePurchase);

                            // Unfinished transactions stay stored and will be sent again on the
                            // next restore.
                            if (responsePurchase.isTransactionFinish) {
                                IAPImpl.TransactionInfo.remove(transaction);

                                if (responsePurchaseList == null) {
                                    responsePurchaseList = new ArrayList<IAPNetwork.ResponsePurchase>();
                                    transactionList = new ArrayList<IAPImpl.TransactionInfo.Transaction>();
                                }

                                responsePurchaseList.add(responsePurchase);

                                // The signature field is reused to carry the result JSON string to
                                // the product matching below.
                                transaction.signature = jsonOneStoreResult.toString();
                                transactionList.add(transaction);
                            }

                            // Results merge by keeping the larger errorCode. Example: a first
                            // unreadable receipt records -5, then a server result with errorCode 0
                            // follows; 0 is larger than -5, so the merged result becomes 0.
                            if (finishRestoreTransactionResult == null) {
                                finishRestoreTransactionResult = responsePurchase.mResult;
                            } else {
                                if (finishRestoreTransactionResult.errorCode < responsePurchase.mResult.errorCode) {
                                    finishRestoreTransactionResult = responsePurchase.mResult;
                                }
                            }

                            Logger.i("[HiveIAP] OneStore restore finishRestoreTransactionResult : " + finishRestoreTransactionResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String log = "[HiveIAP] OneStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString();
                            Logger.e(log);
                            // Any exception while building or sending one transaction records
                            // IAPFailRestore if no result was recorded yet. The loop then continues
                            // with the next transaction.
                            if (finishRestoreTransactionResult == null) {
                                // The -8 IAPFailRestore result is only kept until a server result
                                // with a larger errorCode replaces it.
                                finishRestoreTransactionResult = new ResultAPI(-8, ResultAPI.Code.IAPFailRestore, log);
                            }
                        }
                    }
                }

                // A non-null list means at least one transaction was finished by the server, and
                // the merged result is reported with the products.
                if (responsePurchaseList != null) {
                    List<MarketProduct> marketProductList = new ArrayList<>();
                    List<IAP.IAPProduct> iapProductList = new ArrayList<>();
                    List<String> iapTransactionIdList = new ArrayList<>();
                    List<String> iapAdditionalInfoList = new ArrayList<>();

                    for (int i = 0; i < responsePurchaseList.size(); i++) {

                        // Finished transactions are matched to cached products by market pid; one
                        // with no match is left out of all four output arrays, so they keep equal
                        // lengths. Example: 3 finished and 2 matched gives arrays of length 2
                        // while the log line prints 3.
                        for (OneStoreProduct product : oneStoreProducts) {

                            if (TextUtils.equals(transactionList.get(i).marketPid, product.getMarketPid())) {
                                product.setReceipt(transactionList.get(i).signature);
                                marketProductList.add(product);
                                iapProductList.add(responsePurchaseList.get(i).mProduct);
                                iapTransactionIdList.add(responsePurchaseList.get(i).mIapTransactionId);
                                iapAdditionalInfoList.add(transactionList.get(i).additionalInfo);
                                break;
                            }
                        }
                    }

                    isPurchasing = false;
                    Logger.i("[HiveIAP] OneStore restore success: " + responsePurchaseList.size());
                    // Appends the matched product count to the merged result's message; that
                    // result object may be the one returned by the server call.
                    finishRestoreTransactionResult.setMessage(finishRestoreTransactionResult.getMessage() + " " + marketProductList.size());
                    IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult,
                            marketProductList.toArray(new MarketProduct[marketProductList.size()]),
                            iapProductList.toArray(new IAP.IAPProduct[iapProductList.size()]),
                            iapTransactionIdList.toArray(new String[iapTransactionIdList.size()]),
                            iapAdditionalInfoList.toArray(new String[iapAdditionalInfoList.size()]),
                            restoreListener);
                } else {
                    // No transaction was finished, but an error or a server result was recorded,
                    // so that result is reported with no products.
                    if (finishRestoreTransactionResult != null) {
                        isPurchasing = false;
                        Logger.w("[HiveIAP] OneStore restore error: " + finishRestoreTransactionResult);
                        IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, restoreListener);
                    } else {
                        // Reached only when the loop found no OneStore transaction to resend.
                        isPurchasing = false;
                        Logger.i("[HiveIAP] OneStore restore transaction is nothing.");
                        ResultAPI api = new ResultAPI(10, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] OneStore restore HIVEIAP_RESTORE_NOT_OWNED");
                        IAPImpl.getInstance().onRestoreFinish(api, null, restoreListener);
                    }
                }
            }
        })).start();
    }

}
