/*
 * Routes in-app purchase calls from the game to one of several store backends, kept in a sparse
 * array keyed by IAPType value. initialize asks the server for the market list and picks
 * selectedMarket, either the only market, a match for the stored property, or a later choice made
 * on a web selection page. It then starts each listed store and reports once all of them have
 * answered. Shop, purchase, restore, badge, balance and charge calls pass the shared checks in
 * checkParams and forward to the store at selectedMarket, so initialize must succeed first.
 * Purchase and restore results return through onPurchaseFinish and onRestoreFinish, which log
 * revenue and post listener calls to the main thread, and TransactionInfo keeps stored
 * transactions in Property.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galvivo.Configuration;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPDialog;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.IAPWebViewDialog;
import com.galvivo.impl.iap.MarketProduct;
import com.galvivo.impl.iap.NotSupportMarket;
import com.galvivo.impl.iap.google.PlayStore;
import com.galvivo.impl.iap.lebi.LebiStore;
import com.galvivo.impl.iap.onestore.OneStore;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton front end that itself extends BaseMarketAPI, so it offers the same calls as each store
 * it dispatches to; the isInitialized flag and context it reads are inherited from that base
 * class.
 */
public class IAPImpl extends BaseMarketAPI {

    /**
     * One entry of the server's market list: the store type, its app id, the market product ids,
     * and the raw JSON it was parsed from.
     */
    public static class IAPMarket {
        public IAP.IAPType iapType;
        public String marketAppId;
        public List<String> marketPidList;
        public String originalJson;

        /**
         * Leaves every field null; callers assign them directly.
         */
        public IAPMarket() {
        }

        public IAPMarket(IAP.IAPType iapType, String marketAppId,
                         List<String> marketPidList, String originalJson) {
            this.iapType = iapType;
            this.marketAppId = marketAppId;
            this.marketPidList = marketPidList;
            this.originalJson = originalJson;
        }

        /**
         * Parses a server entry with keys market_id, market_app_id and market_pid_list. It throws
         * JSONException when the text is null or empty, when market_id is missing or maps to no
         * type, or when market_pid_list is absent, so an entry built here always has a type and a
         * pid list.
         */
        public IAPMarket(String jsonMarketInfo) throws JSONException {
            if (TextUtils.isEmpty(jsonMarketInfo)) {
                throw new JSONException("jsonMarketInfo is null");
            }

            originalJson = jsonMarketInfo;

            // Convert to JSONObject.
            JSONObject jsonObject = new JSONObject(originalJson);

            // Get market id.
            int marketId = jsonObject.getInt("market_id");
            iapType = IAPMarket.marketIdToIAPType(marketId);
            if (iapType == null) {
                throw new JSONException("jsonMarketInfo - market_id is not IAPType");
            }

            // Get market app id.
            marketAppId = jsonObject.optString("market_app_id");

            // Create market pid list.
            JSONArray marketPidArray = jsonObject.optJSONArray("market_pid_list");
            marketPidList = createMarketPidList(marketPidArray);
        }

        /**
         * Copies each element as a string into a list presized to the array length, keeping server
         * order. A missing array is an error, while an empty array gives an empty list.
         */
        List<String> createMarketPidList(JSONArray array) throws JSONException {
            if (array == null) {
                throw new JSONException("Invalid market pid list");
            }

            int length = array.length();
            List<String> pList = new ArrayList<String>(length);
            for (int index = 0; index < length; index++) {
                pList.add(new String(array.getString(index)));
            }
            return pList;
        }

        /**
         * Builds a JSON view for logging, using camel-case keys that differ from the server keys
         * the parsing constructor reads. marketId holds the IAPType itself, not the number. A
         * JSONException is swallowed and leaves the object with whatever keys were already put.
         */
        public JSONObject toJson() {
            JSONObject resJsonObject = new JSONObject();
            try {
                resJsonObject.put("marketId", iapType);
                resJsonObject.put("marketAppId", marketAppId);
                resJsonObject.put("marketPidList", marketPidList);
                resJsonObject.put("originalJson", originalJson);
            } catch (JSONException e) {
            }
            return resJsonObject;
        }

        /**
         * Maps the server's numeric id to a store type: 1 Apple App Store, 2 Google Play, 3 Lebi,
         * 4 ONE store. Any other value gives null, which the parsing constructor turns into a
         * JSONException. It is also applied elsewhere to selectedMarket, which holds an
         * IAPType.getValue().
         */
        public static IAP.IAPType marketIdToIAPType(int marketId) {
            IAP.IAPType iapType = null;
            switch(marketId) {
                case 1: iapType = IAP.IAPType.APPLE_APPSTORE;
                    break;
                case 2: iapType = IAP.IAPType.GOOGLE_PLAYSTORE;
                    break;
                case 3: iapType = IAP.IAPType.HIVE_LEBI;
                    break;
                case 4: iapType = IAP.IAPType.ONESTORE;
                    break;
                default:
                    break;
            }
            return iapType;
        }

        /**
         * Prefixes the toJson text with the class label and ends with a newline, so each entry
         * logs on its own line.
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("IAPMarket");
            sb.append(" ");
            sb.append(toJson().toString());
            sb.append("\n");
            return sb.toString();
        }
    }

    /**
     * Created lazily. volatile lets the double-checked locking in getInstance hand other threads a
     * fully constructed instance.
     */
    private static volatile IAPImpl mHiveIAP = null;
    /**
     * getValue() of the store that forwarded calls use, or 0 when none is chosen; each forwarding
     * entry point tests for 0 before indexing markets. It is static, set by initialize and by the
     * selection page, and cleared in onDestroy.
     */
    static int selectedMarket = 0;

    /**
     * Store implementations keyed by IAPType.getValue(). The constructor fills each type with
     * NotSupportMarket, and initialize replaces the Play, ONE store and Lebi entries when the
     * server lists them.
     */
    SparseArray<BaseMarketAPI> markets = new SparseArray<BaseMarketAPI>();
    /**
     * Address of the web market selection page from the market response. A non-empty value makes
     * showMarketSelection open the page even when a market was already chosen.
     */
    String marketSelectUrl = null;
    /**
     * True after onPause and false after onResume.
     */
    boolean isPause = false;

    // api singleton
    private IAPImpl(Context context) {
        Logger.v("[HiveIAP] create HiveIAP");
        this.context = context;

        // Pre-filling each type means markets.get for any IAPType value returns a store object,
        // not null, even before initialize runs.
        for (IAP.IAPType iapType : IAP.IAPType.values()) {
            markets.put(iapType.getValue(), NotSupportMarket.getInstance());
        }
    }

    /**
     * The unsynchronized read skips the lock once the instance exists; the second check inside the
     * lock stops two racing threads from each creating one. The context is whatever
     * Configuration.getContext() returns at the first call, and later calls keep it.
     */
    public static IAPImpl getInstance() {
        if (mHiveIAP == null) {
            synchronized (IAPImpl.class) {
                if (mHiveIAP == null) {
                    mHiveIAP = new IAPImpl(Configuration.getContext());
                }
            }
        }
        return mHiveIAP;
    }

    /**
     * Fetches the market list, chooses selectedMarket, then initializes each listed store and
     * reports one combined result once every store has answered. Listener calls are posted to the
     * main looper. A null listener makes the call return after logging, and either the Auth or the
     * AuthV4 module must be set up first.
     */
    @Override
    public void initialize(final IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] initialize");

        // Created before any branch so that each result, including those from the network
        // callback, is posted to the main thread whichever thread runs the callback.
        final Handler handler = new Handler(Looper.getMainLooper());

        if (listener == null) {
            Logger.e("[HiveIAP] OnMarketListener is null");
            return;
        }

        // Fails only when neither auth module is ready; either one alone is enough to continue.
        if (AuthImpl.getInstance().getIsInitialize() == false && AuthV4Impl.getInstance().isSetup() == false) {
            isInitialized = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.e("[HiveIAP] initialize : need auth initialize");
                    listener.onIAPMarketInfo(new ResultAPI(-7, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] initialize : need auth initialize"), null);
                }
            });
            return;
        }

        // Request the market list from the server.
        IAPNetwork.getInstance().market(new IAPNetwork.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(final IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, final IAPNetwork.Response response) {
                Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response);

                // A null response is treated as a network error.
                if (response == null) {
                    isInitialized = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.w("[HiveIAP] onMarketListener: initialize response error");
                            listener.onIAPMarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "[HiveIAP] initialize response error"), null);
                        }
                    });

                } else if (response.isSuccess()) {
                    // A successful response of any other type falls to the else branch and is
                    // reported as a network error.
                    if (response instanceof IAPNetwork.ResponseMarket) {

                        final IAPNetwork.ResponseMarket responseMarket = (IAPNetwork.ResponseMarket) response;

                        // No market to initialize: report the failure right away.
                        if (responseMarket.mMarket_list.length == 0) {
                            isInitialized = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.w("[HiveIAP] onMarketListener: initialize response: empty market list");
                                    listener.onIAPMarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "[HiveIAP] ResponseMarket market initialize error"), null);
                                }
                            });
                            return;
                        }

                        if (responseMarket.mMarket_list.length == 1) {
                            // There is only one market.
                            // In this case, don't matter to market id is related with market property.
                            Logger.i("[HiveIAP] Market list length: " + 1);
                            selectedMarket = responseMarket.mMarket_list[0].iapType.getValue();

                        } else {
                            // There are many markets.
                            // In this case, market id must be related with market property.

                            // 1. Load market property.
                            if (Property.getInstance().isLoaded() == false) {
                                Property.getInstance().loadProperties(context);
                            }
                            // Example: the property "4" with a server list holding markets 2 and 4
                            // makes selectedMarket 4. A missing, non-numeric or unlisted value
                            // leaves no match, so selectedMarket ends as 0 and getShopInfo later
                            // opens the selection page.
                            String selectedMarketProperty = Property.getInstance().getValue("iap.selected_market");

                            int tempSelectedMarket = 0;
                            if (!TextUtils.isEmpty(selectedMarketProperty)) {
                                try {
                                    tempSelectedMarket = Integer.parseInt(selectedMarketProperty);
                                } catch (NumberFormatException e) {
                                }
                            }

                            // 2. Match market id with market property.
                            for (IAPMarket market : responseMarket.mMarket_list) {
                                if (market.iapType.getValue() == tempSelectedMarket) {
                                    selectedMarket = tempSelectedMarket;
                                    Logger.d("[HiveIAP] match with selected market property.");
                                    break;
                                } else {
                                    selectedMarket = 0;
                                }
                            }

                            // 3. If market id and market property are not matched,
                            if (selectedMarket == 0) {
                                Logger.d("[HiveIAP] mismatch between response market ids and selected market property.");
                            }
                        }

                        Logger.i("[HiveIAP] selectedMarket: " + selectedMarket);

                        // Check market select page.
                        marketSelectUrl = responseMarket.mMarketSelectUrl;
                        Logger.i("[HiveIAP] marketSelectUrl: " + marketSelectUrl);


                        // Shared by every store's initialize call. It counts answers, collects the
                        // types of the stores that succeeded, and posts one combined result when
                        // the count reaches the number of listed markets. It is synchronized
                        // because stores may answer on different threads, and the counter alone
                        // decides completion, so each store must call it exactly once.
                        IAP.IAPMarketInfoListener innerMarketListener = new IAP.IAPMarketInfoListener() {
                            int initializedMarketCount = 0;
                            ArrayList<IAP.IAPType> marketIds = new ArrayList<IAP.IAPType>();

                            @Override
                            public synchronized void onIAPMarketInfo(final ResultAPI result, final List<IAP.IAPType> marketId) {
                                Logger.i("[HiveIAP] onMarketListener: " + result + ", market: " + marketId);

                                initializedMarketCount++;

                                if (result.isSuccess()) {
                                    // On success a store passes a list whose first item is its own
                                    // type; failures are counted but not collected.
                                    marketIds.add(marketId.get(0));
                                }

                                // Completion compares against the server list length, so the
                                // combined result is posted even when some stores fail.
                                if (initializedMarketCount == responseMarket.mMarket_list.length) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Example: with Play and ONE store listed and only
                                            // Play succeeding, case 1 makes Play the selected
                                            // market whatever the property said. If both succeed,
                                            // the default case keeps selectedMarket as chosen
                                            // above, which may be 0. If none succeeds, a network
                                            // error is reported.
                                            List<IAP.IAPType> successMarketIds = new ArrayList<IAP.IAPType>(marketIds.size());

                                            // Save market id only when success.
                                            switch (marketIds.size()) {
                                                case 0: {
                                                    isInitialized = false;
                                                    Logger.d("[HiveIAP] onMarketListener: initialize response: market initialize error");
                                                    listener.onIAPMarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "[HiveIAP] ResponseMarket market initialize error"), null);
                                                }
                                                break;

                                                case 1: {
                                                    selectedMarket = marketIds.get(0).getValue();
                                                    successMarketIds.add(0, marketIds.get(0));
                                                    isInitialized = true;

                                                    Logger.d("[HiveIAP] onMarketListener: initialize response: success, market: " + selectedMarket);
                                                    listener.onIAPMarketInfo(new ResultAPI(0, ResultAPI.Code.Success, "success"), successMarketIds);
                                                }
                                                break;

                                                default: {
                                                    int index = 0;
                                                    for (IAP.IAPType id : marketIds) {
                                                        // Keeps arrival order, which is the order in which
                                                        // the stores finished, not the server order.
                                                        successMarketIds.add(index++, id);
                                                    }
                                                    isInitialized = true;
                                                    Logger.d("[HiveIAP] onMarketListener: initialize response: success");
                                                    listener.onIAPMarketInfo(new ResultAPI(0, ResultAPI.Code.Success, "success"), successMarketIds);
                                                }
                                                break;
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Loop to get market information.
                        for (IAPMarket market_element : responseMarket.mMarket_list) {
                            Logger.i("[HiveIAP] Market: " + market_element);

                            // Initialize each market.
                            switch (market_element.iapType) {
                                case GOOGLE_PLAYSTORE: {
                                    PlayStore playStore = PlayStore.getInstance(context, market_element);
                                    markets.put(IAP.IAPType.GOOGLE_PLAYSTORE.getValue(), playStore);
                                    playStore.initialize(innerMarketListener); // <=== initialize PlayStore
                                }
                                break;
                                case ONESTORE: {
                                    OneStore oneStore = OneStore.getInstance(context, market_element);
                                    markets.put(IAP.IAPType.ONESTORE.getValue(), oneStore);
                                    oneStore.initialize(innerMarketListener); // <=== initialize OneStore
                                }
                                break;
                                case HIVE_LEBI: {
                                    LebiStore lebiStore = LebiStore.getInstance(context, market_element);
                                    markets.put(IAP.IAPType.HIVE_LEBI.getValue(), lebiStore);
                                    lebiStore.initialize(innerMarketListener); // <=== initialize LebiStore
                                }
                                break;

                                // Types with no case here, such as the Apple App Store, get
                                // NotSupportMarket and are counted at once as failures, so the
                                // completion count still reaches the list length.
                                default: {
                                    // Unsupported market.
                                    markets.put(market_element.iapType.getValue(), NotSupportMarket.getInstance());
                                    List<IAP.IAPType> successMarketIds = new ArrayList<IAP.IAPType>();
                                    successMarketIds.add(market_element.iapType);
                                    innerMarketListener.onIAPMarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] initialize not supported market"), successMarketIds);
                                }

                                break;
                            }
                        }
                    } else {
                        isInitialized = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error");
                                listener.onIAPMarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "[HiveIAP] ResponseMarket instance error"), null);
                            }
                        });
                    }
                } else {
                    //응답은 있지만 오류.
                    isInitialized = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error " + response.mResult);
                            // The server's own ResultAPI is passed through unchanged.
                            listener.onIAPMarketInfo(response.mResult, null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getShopInfo(String locationCode, final IAP.IAPShopInfoListener listener) {
        Logger.v("[HiveIAP] shopInfo locationCode: " + locationCode);

        final Handler handler = new Handler(Looper.getMainLooper());

        final ResultAPI checkParamResult = checkParams("shopInfo", listener);
        if (checkParamResult.isFailure()) {
            // Posts only when the listener exists, since a null listener is itself the failure
            // being reported.
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPShopInfo(checkParamResult, null, 0);
                    }
                });
            }
            return;
        }

        if (TextUtils.isEmpty(locationCode)) {
            Logger.e("[HiveIAP] shopInfo locationCode is empty");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIAPShopInfo(
                            new ResultAPI(-1, ResultAPI.Code.IAPInvalidParamLocationCode, "[HiveIAP] shopInfo need locationCode"),
                            null, 0);
                }
            });
            return;
        }

        // Locale.US keeps the conversion independent of device locales with special casing rules;
        // for example "kr" becomes "KR".
        final String fLocationCode = locationCode.toUpperCase(Locale.US);

        // Unlike purchase, shop info lets the user pick a store first when none is selected.
        if (selectedMarket == 0) {
            Logger.v("[HiveIAP] no selected market");
            showMarketSelection(new IAP.IAPMarketInfoListener() {
                @Override
                public void onIAPMarketInfo(final ResultAPI result, List<IAP.IAPType> iapTypeList) {
                    // Market selected.
                    if (result.isSuccess()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads selectedMarket at run time, after showMarketSelection has
                                // set it from the user's choice or from the automatic selection.
                                markets.get(selectedMarket).getShopInfo(fLocationCode, listener);
                            }
                        });

                    } else {
                        Logger.e("[HiveIAP] shopInfo showPayment failed");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPShopInfo(result, null, 0);
                            }
                        });
                    }
                }
            });

        } else {
            // Market selected, process call this api.
            markets.get(selectedMarket).getShopInfo(fLocationCode, listener);
        }
    }

    /**
     * Wraps the plain listener so the shared purchase path reports a product and transaction id
     * without additional info.
     */
    public synchronized void purchase(String pid, IAP.IAPPurchaseListener listener) {
        InternalPurchaseListener internalListener = new InternalPurchaseListener(listener);
        purchase(pid, internalListener);
    }

    /**
     * additionalInfo travels inside the wrapper, and the receipt listener gets it back in an
     * IAPReceipt.
     */
    public synchronized void purchase(String pid, String additionalInfo, IAP.IAPPurchaseReceiptListener listener) {
        InternalPurchaseListener internalListener = new InternalPurchaseListener(additionalInfo, listener);
        purchase(pid, internalListener);
    }

    @Override
    public synchronized void purchase(final String pid, final InternalPurchaseListener listener) {
        Logger.v("[HiveIAP] purchase pid: " + pid + ", additionalInfo: " + (listener != null ? listener.additionalInfo : null));

        ResultAPI checkParamResult = checkParams("purchase", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                onPurchaseFinish(checkParamResult, null, listener);
            }
            return;
        }

        if (TextUtils.isEmpty(pid)) {
            Logger.e("[HiveIAP] purchase pid is empty");
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPInvalidParamEmptyMarketPID, "[HiveIAP] purchase need pid"),
                    null, listener);
            return;
        }

        // checkParams passes when selectedMarket is 0, so this separate check is needed before
        // markets is indexed.
        if (selectedMarket == 0) {
            Logger.w("[HiveIAP] purchase no selected market");
            onPurchaseFinish(new ResultAPI(-8, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] purchase need initialize, shop or showPayment API"),
                    null, listener);
            return;
        }

        // The product comes from the selected store's cache; a pid the store holds no product for
        // gives null and IAPEmptyProduct.
        IAP.IAPProduct gameProduct = markets.get(selectedMarket).getProductInfo(pid);
        if (gameProduct == null) {
            Logger.e("[HiveIAP] purchase check error: need shop info for pid: " + pid);
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPEmptyProduct, "[HiveIAP] purchase check error: need shop info for pid: " + pid),
                    null, listener);
            return;
        }

        JSONObject jsonPurchaseCheckData = new JSONObject();
        try {
            jsonPurchaseCheckData.put("pid", pid);
            jsonPurchaseCheckData.put("price", gameProduct.price);
            jsonPurchaseCheckData.put("currency", gameProduct.currency);
        } catch (JSONException e) {
            Logger.e("[HiveIAP] purchase pid error");
            onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPPurchaseParamJsonException, "[HiveIAP] purchase pid error: " + pid),
                    null, listener);
            return;
        }

        IAPNetwork.getInstance().purchaseCheck(jsonPurchaseCheckData, new IAPNetwork.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(final IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, final IAPNetwork.Response response) {
                Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: " + response);

                if (response == null) {
                    onPurchaseFinish(new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "[HiveIAP] purchase state response error"),
                            null, listener);
                } else if (response.isSuccess()) {
                    if (response instanceof IAPNetwork.ResponsePurchaseCheck) {
                        IAPNetwork.ResponsePurchaseCheck responsePurchaseCheck = (IAPNetwork.ResponsePurchaseCheck) response;
                        Logger.d("[HiveIAP] purchase REQUEST_PURCHASE_CHECK was successful. " + responsePurchaseCheck.mResult);

                        // Check transaction.
                        if (TransactionInfo.isContains(selectedMarket, null, pid)) {
                            Logger.i("[HiveIAP] purchase transaction market id: " + IAPMarket.marketIdToIAPType(selectedMarket));
                            onPurchaseFinish(new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] purchase need restore, market id: " + IAPMarket.marketIdToIAPType(selectedMarket)),
                                    null, listener);
                        } else {
                            markets.get(selectedMarket).purchase(pid, listener);
                        }
                    } else {
                        Logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK ResponsePurchaseCheck instance error");
                        onPurchaseFinish(new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "[HiveIAP] ResponsePurchaseCheck instance error"),
                                null, listener);
                    }
                } else {
                    Logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: " + response.mResult);
                    onPurchaseFinish(response.mResult, null, listener);
                }
            }
        });

    }

    /**
     * The plain and receipt variants both wrap into InternalRestoreListener and share one restore
     * path.
     */
    public synchronized void restore(IAP.IAPRestoreListener listener) {
        InternalRestoreListener internalListener = new InternalRestoreListener(listener);
        restore(internalListener);
    }

    public synchronized void restoreRecipt(IAP.IAPRestoreReceiptListener listener) {
        InternalRestoreListener internalListener = new InternalRestoreListener(listener);
        restore(internalListener);
    }


    @Override
    public synchronized void restore(InternalRestoreListener listener) {
        Logger.v("[HiveIAP] restore");

        ResultAPI checkParamResult = checkParams("restore", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                onRestoreFinish(checkParamResult, null, listener);
            }
            return;
        }

        if (selectedMarket == 0) {
            Logger.w("[HiveIAP] purchase no selected market");
            onRestoreFinish(new ResultAPI(-8, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] restore need initialize, shop or showPayment API"),
                    null, listener);
            return;
        }

        markets.get(selectedMarket).restore(listener);
    }

    @Override
    public void getBadgeInfo(String locationCode, final IAP.IAPBadgeInfoListener listener) {
        Logger.v("[HiveIAP] badge locationCode: " + locationCode);

        ResultAPI checkParamResult = checkParams("badge", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                listener.onIAPBadge(checkParamResult, null);
            }
            return;
        }

        if (TextUtils.isEmpty(locationCode)) {
            Logger.e("[HiveIAP] badge locationCode is empty");
            listener.onIAPBadge(new ResultAPI(-1, ResultAPI.Code.IAPInvalidParamLocationCode, "[HiveIAP] badge need locationCode"), null);
            return;
        }

        if (selectedMarket == 0) {
            Logger.w("[HiveIAP] badge no selected market");
            listener.onIAPBadge(new ResultAPI(-8, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] badge need initialize, shop or showPayment API"), null);
            return;
        }

        markets.get(selectedMarket).getBadgeInfo(locationCode, listener);
    }

    @Override
    public void showMarketSelection(final IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] showMarketSelection");
        if (listener == null) {
            Logger.e("[HiveIAP] showMarketSelection listener is null");
            return;
        }

        if (isInitialized() == false) {
            Logger.e("[HiveIAP] showMarketSelection need initialize");
            listener.onIAPMarketInfo(new ResultAPI(-7, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] showPayment need initialize"), null);
            return;
        }

        // If user selected market.
        if (selectedMarket != 0 && TextUtils.isEmpty(marketSelectUrl)) {
            Logger.i("[HiveIAP] showPayment auto selected: " + selectedMarket);
            List<IAP.IAPType> integerArray = new ArrayList<IAP.IAPType>();
            integerArray.add(IAPMarket.marketIdToIAPType(selectedMarket));
            listener.onIAPMarketInfo(new ResultAPI(0, ResultAPI.Code.Success, "success"), integerArray);

        } else {

            String gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
            String language = Android.getLanguage();

            // A JSONException only leaves params partly filled; the dialog still opens with
            // whatever was put.
            JSONObject params = new JSONObject();
            try {
                params.put("game_language", TextUtils.isEmpty(gameLanguage) ? "" : gameLanguage);
                params.put("language", TextUtils.isEmpty(language) ? "" : language);
            } catch (JSONException e) {
                Logger.w("[HiveIAP] showPayment create param failed, json exception. : " + e.toString());
            }

            String postData = params.toString();

            final Handler handler = new Handler(Looper.getMainLooper());

            // Posts postData to marketSelectUrl; the callback below treats a null finishing URL as
            // a failure.
            IAPWebViewDialog iapWebViewDialog = new IAPWebViewDialog(IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, marketSelectUrl, postData, new IAPWebViewDialog.IAPWebViewDialogListener() {

                @Override
                public void onWebViewFinish(final String url) {
                    if (url != null) {
                        try {
                            Uri uri = Uri.parse(url);

                            if (TextUtils.equals("c2s", uri.getScheme()) && TextUtils.equals("marketSelectResult", uri.getHost())) {
                                String queryParameterName = uri.getQueryParameter("result");
                                Logger.d("[HiveIAP] HiveIAPActivity queryParameterName : " + queryParameterName);

                                ResultAPI tempResultAPI = null;
                                IAP.IAPType tempIAPType = null;

                                if(TextUtils.equals("apple", queryParameterName)){
                                    tempResultAPI = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: apple");
                                    tempIAPType = IAP.IAPType.APPLE_APPSTORE;

                                } else if (TextUtils.equals("google", queryParameterName)) {
                                    tempResultAPI = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: google");
                                    tempIAPType = IAP.IAPType.GOOGLE_PLAYSTORE;

                                } else if (TextUtils.equals("lebi", queryParameterName)) {
                                    tempResultAPI = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: lebi");
                                    tempIAPType = IAP.IAPType.HIVE_LEBI;

                                }  else if(TextUtils.equals("onestore", queryParameterName)) {
                                    tempResultAPI = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: onestore");
                                    tempIAPType = IAP.IAPType.ONESTORE;

                                } else {
                                    // Any other name, including a missing parameter, fails with
                                    // IAPFailPayment and an empty market list.
                                    tempResultAPI = new ResultAPI(-8, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: " + queryParameterName);
                                }

                                final ResultAPI finalResultAPI = tempResultAPI;
                                List<IAP.IAPType> marketIds = new ArrayList<>();
                                if (finalResultAPI.isSuccess() && tempIAPType != null) {
                                    marketIds.add(tempIAPType);
                                    // Sets the shared static directly, so later calls route to the
                                    // chosen store without another initialize.
                                    IAPImpl.selectedMarket = marketIds.get(0).getValue();

                                    // Loads the properties first if needed, then writes them
                                    // explicitly only when the property store does not save on its
                                    // own.
                                    if (Property.getInstance().isLoaded() == false) {
                                        Property.getInstance().loadProperties(context);
                                    }

                                    Property.getInstance().setValue("iap.selected_market", String.valueOf(IAPImpl.selectedMarket));

                                    if (Property.getInstance().isAutosave() == false) {
                                        Property.getInstance().writeProperties(context);
                                    }
                                }
                                final List<IAP.IAPType> finalMarketIds = marketIds;

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onIAPMarketInfo(finalResultAPI, finalMarketIds);
                                    }
                                });
                            }

                        } catch (final Exception e) {
                            Logger.w("[HiveIAP] HiveIAPActivity url scheme error: " + e.toString());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onIAPMarketInfo(new ResultAPI(-8, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: " + e.toString()), null);
                                }
                            });
                        }
                    } else {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPMarketInfo(new ResultAPI(-8, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme is null"), null);
                            }
                        });
                    }
                }
            });

            iapWebViewDialog.show();
        }
    }

    @Override
    public void getBalanceInfo(final IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] getBalanceInfo");

        ResultAPI checkParamResult = checkParams("balance", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                listener.onIAPBalance(checkParamResult, 0);
            }
            return;
        }

        if (selectedMarket == 0) {
            Logger.w("[HiveIAP] balance no selected market");
            listener.onIAPBalance(new ResultAPI(-8, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] badge need initialize, shop or showPayment API"), 0);
            return;
        }

        markets.get(selectedMarket).getBalanceInfo(listener);
    }

    @Override
    public void showCharge(final IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] showCharge");

        ResultAPI checkParamResult = checkParams("showCharge", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                listener.onIAPBalance(checkParamResult, 0);
            }
            return;
        }

        if (selectedMarket == 0) {
            Logger.w("[HiveIAP] showCharge no selected market");
            listener.onIAPBalance(new ResultAPI(-8, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
            return;
        }

        markets.get(selectedMarket).showCharge(listener);
    }

    /**
     * Sends one revenue event per non-null product, mapping the store's market pid back to the
     * game pid through the selected store. A missing selected market or an unknown market pid
     * returns from the method at that product, so later products in the same call are not sent.
     */
    private void sendIapAnalyticsLog(MarketProduct... marketProducts) {
        for(MarketProduct marketProduct : marketProducts) {
            if (null == marketProduct) {
                continue;
            }

            String marketPid = marketProduct.getMarketPid();

            if (selectedMarket == 0) {
                Logger.e("[HiveIAP] sendIapAnalyticsLog no selected market");
                return;
            }
            IAP.IAPProduct iapProduct = markets.get(selectedMarket).getProductInfoByMarketPid(marketPid);
            if (null == iapProduct || TextUtils.isEmpty(iapProduct.gamePid)) {
                Logger.e("[HiveIAP] Not found game pid for market pid:" + marketPid);
                return;
            }

            String gamePid = iapProduct.gamePid;

            AnalyticsImpl.AnalyticsRevenue analyticsRevenue = new AnalyticsImpl.AnalyticsRevenue();
            // Price to micros, rounded. Example: 1.5 becomes 1500000, and 1.99 becomes 1990000
            // despite binary floating-point error.
            analyticsRevenue.amountMicros = Math.round((double) marketProduct.getMarketPrice() * (double) 1000000L);
            analyticsRevenue.currency = marketProduct.getMarketCurrency();
            analyticsRevenue.description = marketProduct.getMarketDescription();
            // Formatted in the US locale, for example "1.5", which AnalyticsRevenue parses in the
            // same locale whatever the device setting.
            analyticsRevenue.price = NumberFormat.getInstance(Locale.US).format(marketProduct.getMarketPrice());
            // Example: currency USD and price "1.5" give "USD 1.5".
            analyticsRevenue.formattedString = String.format("%s %s", analyticsRevenue.currency, analyticsRevenue.price);
            analyticsRevenue.itemCount = 1;
            analyticsRevenue.pid = gamePid;
            analyticsRevenue.title = marketProduct.getMarketTitle();

            // Set the reference id from the receipt.
            try {
                // orderId takes precedence over purchaseToken, which takes precedence over txid. A
                // receipt that is not JSON leaves refId unset, and the event is still sent.
                JSONObject jsonObject = new JSONObject(marketProduct.getReceipt());
                if (jsonObject.has("orderId")) {
                    analyticsRevenue.refId = jsonObject.optString("orderId");
                } else if (jsonObject.has("purchaseToken")) {
                    analyticsRevenue.refId = jsonObject.optString("purchaseToken");
                } else if (jsonObject.has("txid")) {
                    analyticsRevenue.refId = jsonObject.optString("txid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AnalyticsImpl.getInstance().sendRevenueEvent(analyticsRevenue);
        }
    }

    /**
     * Variant with no server purchase response, so no dialog is shown and the listener gets a null
     * product and transaction id.
     */
    public void onPurchaseFinish(final ResultAPI result, final MarketProduct marketProduct, final InternalPurchaseListener listener) {
        onPurchaseFinish(result, marketProduct, null, listener);
    }

    /**
     * Sends analytics only for a successful result that has a product. Then, on the main thread,
     * it either shows an IAPDialog and calls the listener when the dialog is dismissed, or calls
     * the listener at once. The product and transaction id come from the server response, not from
     * the market product.
     */
    public void onPurchaseFinish(
            final ResultAPI result,
            final MarketProduct marketProduct,
            final IAPNetwork.ResponsePurchase response,
            final InternalPurchaseListener listener) {

        Logger.v("[HiveIAP] onPurchaseFinish \n"
                + "ResultAPI: " + result + "\n"
                + "MarketProduct: " + marketProduct + "\n"
                + "ResponsePurchase: " + response + "\n"
        );

        if (result.isSuccess() && marketProduct != null) {
            sendIapAnalyticsLog(marketProduct);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Calling the listener from onDismiss makes it run only after the user closes the
                // dialog.
                if (response != null && response.isShowDialog) {
                    IAPDialog dialog = new IAPDialog(context, response, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (listener != null) {
                                listener.onIAPPurchase(result, response.mProduct, response.mIapTransactionId);
                            }
                        }
                    });
                    dialog.show();

                } else {
                    if (listener != null) {
                        IAP.IAPProduct iapProduct = (response != null) ? response.mProduct : null;
                        String transactionId = (response != null) ? response.mIapTransactionId : null;
                        listener.onIAPPurchase(result, iapProduct, transactionId);
                    }
                }
            }
        });
    }

    /**
     * Variant without game products, transaction ids or additional info; a receipt listener then
     * gets a null receipt array.
     */
    public void onRestoreFinish(final ResultAPI result, MarketProduct[] marketProductList,
                                final InternalRestoreListener listener) {
        onRestoreFinish(result, marketProductList, null, null, null, listener);
    }

    /**
     * Logs analytics first for a successful restore, then posts the listener call to the main
     * thread with every array passed unchanged.
     */
    public void onRestoreFinish(final ResultAPI result, final MarketProduct[] marketProductList,
                                final IAP.IAPProduct[] iapProductList, final String[] iapTransactionIdList,
                                final String[] additionalInfoList, final InternalRestoreListener listener) {
        Logger.v("[HiveIAP] onRestoreFinish: " + result);

        if (result.isSuccess() && marketProductList != null) {
            sendIapAnalyticsLog(marketProductList);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIAPRestore(result, marketProductList, iapProductList, iapTransactionIdList, additionalInfoList);
                }
            }
        });
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        Logger.v("[HiveIAP] resume");

        isPause = false;

        if (isInitialized()) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);
                if (market != null) {
                    market.onResume(activity);
                }
            }
        } else {
            Logger.w("[HiveIAP] resume, not initialized");
        }
    }

    @Override
    public void onPause(Activity activity) {
        Logger.v("[HiveIAP] pause");

        isPause = true;

        if (isInitialized()) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);
                if (market != null) {
                    market.onPause(activity);
                }
            }
        } else {
            Logger.w("[HiveIAP] pause, not initialized");
        }

        super.onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Logger.v("[HiveIAP] destroy");

        for (int i = 0; i < markets.size(); i++) {
            BaseMarketAPI market = markets.valueAt(i);
            if (market != null) {
                market.onDestroy(activity);
            }
        }
        selectedMarket = 0;
        isInitialized = false;

        super.onDestroy(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.v("[HiveIAP] onActivityResult");

        if (isInitialized()) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);
                if (market != null) {
                    market.onActivityResult(activity, requestCode, resultCode, data);
                }
            }
        } else {
            Logger.w("[HiveIAP] onActivityResult, not initialized");
        }

        super.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * 0 means no market has been chosen.
     */
    public static int getSelectedMarket() {
        return selectedMarket;
    }



    //=============================================================================
    //===   Internal Functions
    //=============================================================================

    private ResultAPI checkParams(String apiName, Object param) {

        // Runs the checks shared by the public calls in a fixed order: non-null listener,
        // initialized, logged-in account, then readiness of the selected store. It returns the
        // first failure or a success result. The store check is skipped when selectedMarket is 0,
        // which each caller handles itself.
        Logger.i("[HiveIAP] checkParams: " + apiName);

        if (param == null) {
            String message = "[HiveIAP] " + apiName + " listener is null";
            Logger.e(message);
            return new ResultAPI(-1, ResultAPI.Code.IAPNotInitialize, message);
        }

        if (isInitialized() == false) {
            String message = "[HiveIAP] " + apiName + " need initialize";
            Logger.e(message);
            return new ResultAPI(-7, ResultAPI.Code.IAPNotInitialize, message);
        }

        if(AuthImpl.getInstance().getAccount() == null) {
            String message = "[HiveIAP] " + apiName + " need login";
            Logger.e(message);
            return new ResultAPI(-9, ResultAPI.Code.IAPNeedLogin, message);
        }

        if (selectedMarket != 0) {
            BaseMarketAPI market = markets.get(selectedMarket);
            if (market == null || market.isInitialized() == false) {
                String message = "[HiveIAP] " + apiName + " need market initialize";
                Logger.e(message);
                return new ResultAPI(-7, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] " + apiName + " need initialize");
            }
        }

        return new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] success");

    }





    /**
     * Process-wide list of purchase transactions stored in the iap.purchase_transaction_info
     * property. It is loaded lazily on first use and written back after each change, and every
     * member is static, so all callers share one list.
     */
    public static class TransactionInfo extends DataModel {

        public static class Transaction extends DataModel implements Serializable {
            /**
             * A fixed serialVersionUID keeps stored lists readable across builds as long as the
             * fields stay compatible.
             */
            private static final long serialVersionUID = 324897349L;

            public int marketId;
            public String marketPid;
            public String gamePid;
            public String receipt;
            public String signature;
            public String additionalInfo;
            public String serverId;

            /**
             * Two transactions match when the market id is equal and either the market pid or the
             * game pid is equal, with two nulls counting as equal. Example: a stored {2, "m1",
             * "g1"} matches a lookup {2, null, "g1"} through the game pid.
             */
            @Override
            public boolean equals(Object object) {
                boolean result = false;
                if (object instanceof Transaction) {
                    Transaction data = (Transaction) object;
                    if (marketId == data.marketId) {
                        if (TextUtils.equals(marketPid, data.marketPid) || TextUtils.equals(gamePid, data.gamePid)) {
                            result = true;
                        }
                    }
                }
                return result;
            }
        }

        /**
         * Null until the first access triggers load.
         */
        static ArrayList<Transaction> transactions = null;


        /**
         * Returns the live list, not a copy, loading it first if needed.
         */
        public static ArrayList<Transaction> get() {
            if (transactions == null) {
                load();
            }
            return transactions;
        }

        /**
         * Appends a non-null transaction and saves. A null argument still saves the unchanged
         * list.
         */
        public static void add(Transaction transaction) {
            if (transactions == null) {
                load();
            }

            if (transaction != null) {
                transactions.add(transaction);
            }

            TransactionInfo.save();
        }

        /**
         * Builds a probe and relies on Transaction.equals through ArrayList.contains.
         */
        public static boolean isContains(int marketId, String marketPid, String gamePid) {
            Transaction data = new Transaction();
            data.marketId = marketId;
            data.marketPid = marketPid;
            data.gamePid = gamePid;

            if (transactions == null) {
                load();
            }
            return transactions.contains(data);
        }

        /**
         * ArrayList.remove drops only the first entry that equals the argument; the list is saved
         * only when something was removed.
         */
        public static void remove(Transaction transaction) {
            if (transactions == null) {
                load();
            }
            if (transactions.remove(transaction)) {
                save();
            }
        }

        /**
         * Same as the other remove, with the probe built from the three keys, so one call removes
         * at most one match.
         */
        public static void remove(int marketId, String marketPid, String gamePid) {
            Transaction data = new Transaction();
            data.marketId = marketId;
            data.marketPid = marketPid;
            data.gamePid = gamePid;

            if (transactions == null) {
                load();
            }
            if (transactions.remove(data) == true) {
                save();
            }
        }

        /**
         * Writes only a non-empty encoding and returns the encoding it produced.
         */
        private static String save() {
            String encodedStr = Android.serialize(transactions);
            if (TextUtils.isEmpty(encodedStr) == false) {
                Property.getInstance().setValue("iap.purchase_transaction_info", encodedStr);
                Property.getInstance().writeProperties();
            }
            return encodedStr;
        }

        /**
         * An absent value gives an empty list. A value that throws while being deserialized is
         * also replaced by an empty list rather than surfacing the exception.
         */
        private static ArrayList<Transaction> load() {
            String encodedStr = Property.getInstance().getValue("iap.purchase_transaction_info");

            if (TextUtils.isEmpty(encodedStr)) {
                transactions = new ArrayList<Transaction>();

            } else {
                try {
                    transactions = (ArrayList<Transaction>) Android.deserialize(encodedStr);
                } catch (Exception e) {
                    transactions = new ArrayList<Transaction>();
                }
            }

            return transactions;
        }
    }

    // Receipt listener, containing more data than legacy listener.
    public class InternalRestoreListener {
        /**
         * The private constructors set exactly one of these two listeners and leave the other
         * null.
         */
        public final IAP.IAPRestoreListener iapRestoreListener;
        public final IAP.IAPRestoreReceiptListener iapRestoreReceiptListener;

        private InternalRestoreListener(IAP.IAPRestoreListener iapRestoreListener) {
            this.iapRestoreListener = iapRestoreListener;
            this.iapRestoreReceiptListener = null;
        }

        private InternalRestoreListener(IAP.IAPRestoreReceiptListener iapRestoreReceiptListener) {
            this.iapRestoreListener = null;
            this.iapRestoreReceiptListener = iapRestoreReceiptListener;
        }

        /**
         * The plain listener gets the products and transaction ids. The receipt listener gets one
         * IAPReceipt per product, built from the same index of the three arrays, so the id and
         * info arrays must be at least as long as the product array.
         */
        public void onIAPRestore(ResultAPI result, MarketProduct[] marketProductList,
                                 IAP.IAPProduct[] iapProductList, String[] iapTransactionIdList, String[] additionalInfoList){
            if (iapRestoreListener != null) {
                iapRestoreListener.onIAPRestore(result, iapProductList, iapTransactionIdList);
            } else if (iapRestoreReceiptListener != null) {
                IAP.IAPReceipt[] iapReceiptList = null;
                if (iapProductList != null) {
                    iapReceiptList = new IAP.IAPReceipt[iapProductList.length];
                    for (int i = 0; i < iapReceiptList.length; i++) {
                        iapReceiptList[i] = new IAP.IAPReceipt(iapProductList[i], iapTransactionIdList[i], additionalInfoList[i]);
                    }
                }
                iapRestoreReceiptListener.onIAPRestoreReceipt(result, iapReceiptList);
            }
        }
    }

    // Receipt listener, containing more data than legacy listener.
    public class InternalPurchaseListener {
        /**
         * The constructors set exactly one listener; additionalInfo is set only together with the
         * receipt listener.
         */
        public final IAP.IAPPurchaseListener iapPurchaseListener;
        public final IAP.IAPPurchaseReceiptListener iapPurchaseReceiptListener;
        public final String additionalInfo;

        private InternalPurchaseListener(IAP.IAPPurchaseListener iapPurchaseListener) {
            this.iapPurchaseListener = iapPurchaseListener;
            this.iapPurchaseReceiptListener = null;
            this.additionalInfo = null;
        }

        private InternalPurchaseListener(String additionalInfo, IAP.IAPPurchaseReceiptListener iapPurchaseReceiptListener) {
            this.iapPurchaseListener = null;
            this.iapPurchaseReceiptListener = iapPurchaseReceiptListener;
            this.additionalInfo = additionalInfo;
        }

        /**
         * The plain listener receives the raw values; the receipt listener gets them bundled with
         * the additionalInfo given at purchase time.
         */
        public void onIAPPurchase(ResultAPI result, IAP.IAPProduct iapProduct, String iapTransactionId) {
            if (iapPurchaseListener != null) {
                iapPurchaseListener.onIAPPurchase(result, iapProduct, iapTransactionId);
            } else if (iapPurchaseReceiptListener != null) {
                IAP.IAPReceipt iapReceipt = new IAP.IAPReceipt(iapProduct, iapTransactionId, additionalInfo);
                iapPurchaseReceiptListener.onIAPPurchaseReceipt(result, iapReceipt);
            }
        }
    }
}
