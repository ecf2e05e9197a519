/*
 * Builds and sends the in-app purchase server requests (market, shop, shop badge, purchase,
 * purchase check) and turns each JSON reply into a typed response object. Every request body
 * starts from basePostBody, which merges the caller's parameters with app, device and account
 * fields; the body then goes through HttpClient to the IAP URL from UrlManager. The Response base
 * constructor maps the server's numeric result to a ResultAPI, and each subclass reads its own
 * payload only when that result is a success. The asynchronous calls hand the response to the
 * listener through a Handler on the main looper, while purchaseSync returns it directly. The
 * market request first checks whether the Play Store billing service can be bound and sends that
 * flag in its body.
 */
package com.galvivo.impl.iap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance reached through getInstance; the constructor is private, so callers
 * cannot create others.
 */
public class IAPNetwork {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static IAPNetwork iapNetwork = new IAPNetwork();
    /**
     * Static and shared by every checkGoogleService call. Each call replaces it with a new
     * connection, and onServiceConnected reads this field rather than a local reference when it
     * unbinds.
     */
    private static ServiceConnection mServiceConn;

    public interface Gateway {
        /**
         * Each constant's string is written into the request body under the "api" key by
         * basePostBody, which tells the server which operation to run.
         */
        enum REQUEST_NETWORK_API {
            REQUEST_MARKET("market"),
            REQUEST_SHOP("shop"),
            REQUEST_SHOP_BADGE("shop_badge"),
            REQUEST_PURCHASE("purchase"),
            REQUEST_PURCHASE_CHECK("purchase_check");

            private String value;

            REQUEST_NETWORK_API(String s) {
                setValue(s);
            }

            public String getValue() {
                return this.value;
            }

            private void setValue(String value) {
                this.value = value;
            }
        }
    }

    public static IAPNetwork getInstance() {
        return iapNetwork;
    }

    private IAPNetwork() {

    }

    /**
     * Turns a null or empty string into JSONObject.NULL so the key is still sent, with an explicit
     * JSON null, instead of an empty string. Any non-empty value, including one that is only
     * spaces, passes through unchanged.
     */
    public static Object checkNull(String string) {
        if (TextUtils.isEmpty(string)) {
            return JSONObject.NULL;
        }
        return string;
    }

    //common parameters for all network api
    private static JSONObject basePostBody(Context context, Gateway.REQUEST_NETWORK_API requestCmd, JSONObject otherJsonParam) throws JSONException {
        // Builds the fields shared by every request. The caller's JSON is rebuilt from its text
        // into a new JSONObjectCI, so the object the caller passed in is not modified. The common
        // fields are written after that copy, so they overwrite any caller field of the same name,
        // such as "api" or "did". Throws JSONException, which every caller catches and reports as
        // an IAPNetworkJsonException result.
        Logger.i("[HiveIAPNetwork] basePostBody");

        // Properties are loaded on demand, so the first request on a fresh process may read them
        // here on the calling thread before "auth.did" can be read.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        String did = Property.getInstance().getValue("auth.did");

        String uid = null;
        String uidSessionKey = null;
        AuthV4Impl.AccountV4 accountv4 = AuthV4Impl.getAccountV4();

        // Without a signed-in account, uid and uidSessionKey stay null, and the account block
        // further down is skipped entirely, so those keys are absent rather than null.
        if (accountv4 != null) {
            uid = accountv4.uid;
        }

        if (accountv4 != null) {
            uidSessionKey = accountv4.uidSession;
        }

        JSONObjectCI dataJson;
        if (otherJsonParam != null) {
            dataJson = new JSONObjectCI(otherJsonParam.toString());
        } else {
            dataJson = new JSONObjectCI();
        }

        dataJson.put("api", requestCmd.getValue());
        // A selected market of 0 is sent as JSON null. Any other market id is sent as its number.
        dataJson.put("market_id", IAPImpl.getSelectedMarket() == 0 ? JSONObject.NULL : IAPImpl.getSelectedMarket());
        dataJson.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));
        dataJson.put("appversion", checkNull(Android.getAppVersion(context)));
        dataJson.put("did", checkNull(did));
        dataJson.put("country", checkNull(Android.getCountry()));
        dataJson.put("mcc", checkNull(Android.getMobileCountryCode(context)));
        dataJson.put("mnc", checkNull(Android.getMobileNetworkCode(context)));

        //nullable
        if (accountv4 != null) {
            // Account fields are sent only when an account exists. A missing uid or session value
            // inside an existing account still sends the key, with JSON null through checkNull.
            JSONObjectCI.KEY[] key = new JSONObjectCI.KEY[]{JSONObjectCI.KEY.VID};
            dataJson.put(key);
            dataJson.put("uid", checkNull(uid));
            dataJson.put("vid_sessionkey", checkNull(accountv4.accessToken));
            dataJson.put("uid_sessionkey", checkNull(uidSessionKey));
        }

        // isNull is true both when "server_id" is absent and when it holds JSON null. It is
        // rewritten only when a real value exists, and checkNull turns an empty string into JSON
        // null.
        if (otherJsonParam != null && !otherJsonParam.isNull("server_id")) {
            dataJson.put("server_id", checkNull(otherJsonParam.optString("server_id")));
        }

        // Added for the Android platform.
        dataJson.put("device_model", checkNull(Android.getDeviceModel())); // android 추가 파라메터
        dataJson.put("os_version", checkNull(Android.getOSVersion()));     // android 추가 파라메터
        dataJson.put("os_api_level", Android.getOSVersionCode());     // android 추가 파라메터
        // Fixed version number for the IAP server.
        dataJson.put("api_ver", 1);     // iap server 추가 파라메터
        return dataJson;
    }

    /**
     * Base reply wrapper. mResult is set by both constructors on every path, so subclasses can
     * read it right after super(). mJson is null when the object was built from a ResultAPI or
     * when the reply text could not be parsed.
     */
    public static class Response {

        public ResultAPI mResult;
        public String mOriginalJson;
        public JSONObject mJson;
        //popup data ---
        public String title;
        public String message;
        public String email;
        public String mdn;
        public String button;
        public int buttonAction;
        public String buttonUrl;
        public boolean isShowDialog = false;
        // ---

        public Response(ResultAPI apiResult) {
            // A null ResultAPI is replaced by a generic network error (-5, "bad response
            // content"). This is what happens when a callback had a response object whose content
            // was null, because then no failure result was created.
            if (apiResult == null) {
                mResult = new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "bad response content");
            } else {
                mResult = apiResult;
            }
        }

        /**
         * Parses the server reply text. Empty or null text is a network failure (-5). Text that is
         * not JSON, or that has no integer "result", is caught below as IAPResponseError (-5). In
         * the missing-result case mJson has already been assigned, so it stays non-null.
         */
        public Response(String jsonResponseInfo) {

            mOriginalJson = jsonResponseInfo;
            try {

                if (TextUtils.isEmpty(mOriginalJson)) {
                    mResult = new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "request network failed");
                } else {

                    mJson = new JSONObject(mOriginalJson);
                    int commonResult = mJson.getInt("result");
                    int hiveResult = 0;
                    ResultAPI.Code code = null;
                    // Maps the server result to the SDK code. For example, result 1000514 gives
                    // -13 with IAPPromoCodeNotMatchMarketPID, and an unlisted value such as 42
                    // gives -8 with IAPServerDefaultError. Codes 1000513 and 1000514 share -13 but
                    // keep distinct codes.
                    switch (commonResult) {
                        case 0: // 성공
                            hiveResult = 0;
                            code = ResultAPI.Code.Success;
                            break;
                        case 1000008: // 차단 유저
                            hiveResult = -12;
                            code = ResultAPI.Code.IAPBlockedUser;
                            break;
                        case 1000513:
                            hiveResult = -13;
                            code = ResultAPI.Code.IAPPromoCodeMatchMultiMarketPID;
                            break;
                        case 1000514: // pid가 쿠폰과 매칭되지 않음
                            hiveResult = -13;
                            code = ResultAPI.Code.IAPPromoCodeNotMatchMarketPID;
                            break;
                        case 1000515: // iap 쿠폰이 사용됨
                            hiveResult = -14;
                            code = ResultAPI.Code.IAPPromoCodeAlreadyUsed;
                            break;
                        case 1000516: // apple Receipt Validation error
                            hiveResult = -5;
                            code = ResultAPI.Code.IAPAppleReceiptNotConnected;
                            break;
                        default: // 그 외 모든 오류
                            hiveResult = -8;
                            code = ResultAPI.Code.IAPServerDefaultError;
                            break;
                    }

                    // Keeps the raw server number in the message. For example, result 1000008 with
                    // result_msg "blocked" gives "(1000008) blocked"; a missing result_msg leaves
                    // "(1000008) ".
                    String resultMessage = "(" + commonResult + ") " + mJson.optString("result_msg");
                    mResult = new ResultAPI(hiveResult, code, resultMessage);

                    // Popup parsing has its own try, so a malformed notice block only disables the
                    // dialog and keeps the result already computed.
                    try {
                        JSONObject popup_notice = mJson.optJSONObject("notice_msg_info");

                        if (popup_notice != null) {
                            title = popup_notice.optString("title");
                            message = popup_notice.optString("message");
                            email = popup_notice.optString("email");
                            mdn = popup_notice.optString("phone_number");
                            button = popup_notice.optString("btn_text");
                            // A missing btn_action defaults to 3. Every optString field that is
                            // missing becomes an empty string, not null.
                            buttonAction = popup_notice.optInt("btn_action", 3);
                            buttonUrl = popup_notice.optString("btn_redirect_url");
                            isShowDialog = true;
                        } else {
                            isShowDialog = false;
                        }
                    } catch (Exception exception) {
                        Logger.w("create Response Popup-data Exception: " + exception.toString() + ", original: " + jsonResponseInfo);
                        isShowDialog = false;
                    }
                }
            } catch (Exception exception) {
                Logger.w("create Response Exception: " + exception.toString() + ", original: " + jsonResponseInfo);
                mResult = new ResultAPI(-5, ResultAPI.Code.IAPResponseError, exception.toString());
            }
        }

        /**
         * Guards against a null mResult, although both constructors always assign one.
         */
        public boolean isSuccess() {
            if (mResult != null) {
                return mResult.isSuccess();
            }
            return false;
        }

        @Override
        public String toString() {
            return "Response Info: " + mResult
                    + "\nOriginal Message: " + mOriginalJson;
        }
    }


    private interface OnCheckGoogleServiceFinishedListener {
        void onCheckGoogleServiceFinishedListener(boolean isAvailable);
    }

    /**
     * Reports through the listener whether the Play Store billing service can be bound. Every
     * failure path (package missing, no matching service, bindService returning false, or an
     * exception) reports false synchronously on the calling thread. A successful bind reports true
     * later, from the service connection callback.
     */
    private static void checkGoogleService(Context context, OnCheckGoogleServiceFinishedListener listener) {
        Logger.i("[HiveIAPNetwork] checkGoogleService");

        PackageManager pm = context.getPackageManager();

        try {
            // Only the package's presence is tested; the returned info is unused.
            pm.getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {

            Logger.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending");
            listener.onCheckGoogleServiceFinishedListener(false);
            return;
        }

        // Created before the bind attempt so bindService has a connection to use. It is also
        // stored in the static field that onServiceConnected reads when it unbinds.
        mServiceConn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.w("[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected");
                listener.onCheckGoogleServiceFinishedListener(false);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.i("[HiveIAPNetwork] CheckGoogleService, onServiceConnected");
                // The listener runs before the unbind, so the availability result is delivered
                // even if unbinding throws. The connection exists only as a probe and is released
                // right after the first successful connect.
                listener.onCheckGoogleServiceFinishedListener(true);

                if (mServiceConn != null) {
                    context.unbindService(mServiceConn);
                }
            }
        };

        try {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // The bind is attempted only when at least one service answers this intent inside the
            // Play Store package. An empty list reports false without binding.
            List<ResolveInfo> list = context.getPackageManager().queryIntentServices(serviceIntent, 0);
            if (!list.isEmpty()) {
                if (!context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
                    Logger.w("[HiveIAPNetwork] CheckGoogleService, bindService failed. Connection is not made.");
                    listener.onCheckGoogleServiceFinishedListener(false);
                }
            } else {
                Logger.w("[HiveIAPNetwork] CheckGoogleService, No matching google services");
                listener.onCheckGoogleServiceFinishedListener(false);
            }
        } catch (Exception exception) {
            Logger.w("[HiveIAPNetwork] CheckGoogleService, query google services exception");
            listener.onCheckGoogleServiceFinishedListener(false);
        }
    }

    /**
     * Callback for the asynchronous requests. It receives the request kind and the matching
     * Response subclass, which the caller casts as needed.
     */
    public interface OnRequestNetworkTaskListener {
        void onRequestNetworkTaskListener(Gateway.REQUEST_NETWORK_API requestAPI, Response response);
    }

    /**
     * Market-list reply. mMarket_list and mMarketSelectUrl are filled only when the base result is
     * a success.
     */
    public static class ResponseMarket extends Response {

        public IAPImpl.IAPMarket[] mMarket_list;
        public String mMarketSelectUrl;

        public ResponseMarket(ResultAPI apiResult) {
            super(apiResult);
        }

        public ResponseMarket(String jsonResponseInfo) {
            super(jsonResponseInfo);

            // A success result only comes from the parsing path, so mJson is non-null here.
            if (mResult.isSuccess()) {
                try {
                    // A missing "market_list" turns the reply into a failure (-8,
                    // IAPInitializeMarketListIsEmpty). A present but empty array stays a success
                    // with a zero-length array. Each element is read as a string and passed to
                    // IAPMarket, and a non-string element throws into the catch below.
                    JSONArray list = mJson.optJSONArray("market_list");
                    if (list != null) {
                        mMarket_list = new IAPImpl.IAPMarket[list.length()];
                        for (int i = 0; i < list.length(); i++) {
                            mMarket_list[i] = new IAPImpl.IAPMarket(list.getString(i));
                        }
                    } else {
                        mResult = new ResultAPI(-8, ResultAPI.Code.IAPInitializeMarketListIsEmpty, "market list is empty");
                    }

                    // Read even when the market list is missing; an absent key gives an empty
                    // string.
                    mMarketSelectUrl = mJson.optString("market_select_url");
                } catch (Exception exception) {
                    Logger.w("create ResponseMarket Exception: " + exception.toString() + ", original: " + jsonResponseInfo);
                    mResult = new ResultAPI(-5, ResultAPI.Code.IAPResponseError, exception.toString());
                }
            }
        }
    }

    /**
     * Shop reply. A success without a "shop" object becomes a -8 failure, so a successful
     * ResponseShop always has mShop set.
     */
    public static class ResponseShop extends Response {

        public IAP.IAPShop mShop;

        public ResponseShop(ResultAPI apiResult) {
            super(apiResult);
        }

        public ResponseShop(String jsonResponseInfo) {
            super(jsonResponseInfo);
            if (mResult.isSuccess()) {
                try {
                    //노출할 상품이 없으면 shop obj는 없음
                    JSONObject iapShopObj = mJson.optJSONObject("shop");
                    if (iapShopObj != null) {
                        mShop = new IAP.IAPShop(iapShopObj.toString());
                    } else {
                        mResult = new ResultAPI(-8, ResultAPI.Code.IAPNetworkError, "shop info is empty");
                    }
                } catch (Exception exception) {
                    Logger.w("create ResponseShop Exception: " + exception.toString() + ", original: " + jsonResponseInfo);
                    mResult = new ResultAPI(-5, ResultAPI.Code.IAPResponseError, exception.toString());
                }
            }
        }
    }

    /**
     * Badge reply. The badge comes from the same "shop" key as the shop reply, and its absence
     * becomes a -8 failure.
     */
    public static class ResponseShopBadge extends Response {

        public IAP.IAPBadge mBadge;

        public ResponseShopBadge(ResultAPI apiResult) {
            super(apiResult);
        }

        public ResponseShopBadge(String jsonResponseInfo) {
            super(jsonResponseInfo);
            if (mResult.isSuccess()) {
                try {
                    //노출할 배지가 없으면 shop obj는 없음
                    JSONObject iapBadgeObj = mJson.optJSONObject("shop");
                    if (iapBadgeObj != null) {
                        mBadge = new IAP.IAPBadge(iapBadgeObj.toString());
                    } else {
                        mResult = new ResultAPI(-8, ResultAPI.Code.IAPNetworkError, "badge info is empty");
                    }
                } catch (Exception exception) {
                    Logger.w("create ResponseShopBadge Exception: " + exception.toString() + ", original: " + jsonResponseInfo);
                    mResult = new ResultAPI(-5, ResultAPI.Code.IAPResponseError, exception.toString());
                }
            }
        }
    }

    /**
     * Purchase reply. A success may still have mProduct null when "product" is absent.
     * mIapTransactionId is an empty string when "hiveiap_transaction_id" is missing.
     */
    public static class ResponsePurchase extends Response {

        public IAP.IAPProduct mProduct;
        public String mIapTransactionId;
        public boolean isTransactionFinish;

        public ResponsePurchase(ResultAPI apiResult) {
            super(apiResult);
        }

        public ResponsePurchase(String jsonResponseInfo) {
            super(jsonResponseInfo);

            if (mResult.isSuccess()) {
                try {
                    JSONObject product = mJson.optJSONObject("product");
                    if (product != null) {
                        mProduct = new IAP.IAPProduct(product.toString());
                    }
                    mIapTransactionId = mJson.optString("hiveiap_transaction_id");
                } catch (Exception exception) {
                    Logger.w("create ResponsePurchase Exception: " + exception.toString() + ", original: " + jsonResponseInfo);
                    mResult = new ResultAPI(-5, ResultAPI.Code.IAPResponseError, exception.toString());
                }
            }

            // Checked even when the result is a failure, because a failed reply that parsed still
            // decides the finish flag. For example, a blocked-user reply (-12) with is_restore "N"
            // sets it true, while a failed reply with is_restore "Y" leaves it false unless
            // errorCode is 0. When mJson is null (no text, unparsable text, or the ResultAPI
            // constructor), it keeps its default of false.
            if (mJson != null) {
                //is_restore 값이 N이거나, 결과 성공일때는 트랜잭션 finish 해야 함
                isTransactionFinish = TextUtils.equals(mJson.optString("is_restore"), "N") || mResult.errorCode == 0;
            }
        }

        @Override
        public String toString() {
            return super.toString()
                    + "\n    isTransactionFinish: " + isTransactionFinish
                    + "\n";
        }
    }

    /**
     * Purchase-check reply. It adds nothing to the base parsing, so callers read only the result
     * and popup fields.
     */
    public static class ResponsePurchaseCheck extends Response {

        public ResponsePurchaseCheck(ResultAPI apiResult) {
            super(apiResult);
        }

        public ResponsePurchaseCheck(String jsonResponseInfo) {
            super(jsonResponseInfo);
        }
    }

    /**
     * Requests the market list. A null listener makes the call return with only a warning, so no
     * callback ever arrives. The availability check and the request run off the calling thread,
     * and every outcome is posted to the main looper, so the listener always runs on the main
     * thread.
     */
    public void market(final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_MARKET;
        // Random number from 0 to 99998, used only to tie together the log lines and error
        // messages of one request.
        final int requestCode = new Random().nextInt(99999);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request is sent only after the availability result arrives. That result may
                // come from this new thread (failure paths) or from the service connection
                // callback (successful bind), so the body building and the HTTP call can run on
                // either.
                checkGoogleService(context, new OnCheckGoogleServiceFinishedListener() {
                    @Override
                    public void onCheckGoogleServiceFinishedListener(boolean isAvailable) {

                        try {
                            JSONObject requestJson = basePostBody(context, requestCmd, null);
                            // Sends the probe result, with a fixed false for the iOS flag, since
                            // this code runs only on Android.
                            requestJson.put("google_service_available", isAvailable);
                            requestJson.put("ios_service_available", false);

                            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
                            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
                            httpClient.requestHttp(requestJson, new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {

                                    String content = null;
                                    ResultAPI responseFail = null;

                                    // Unlike the other asynchronous requests, market checks the
                                    // HTTP result first, and a failed request becomes a -5
                                    // IAPNetworkError that carries the HTTP result text.
                                    if (resultApi.isSuccess()) {
                                        if (httpClientResponse != null) {
                                            content = httpClientResponse.content;
                                        } else {
                                            Logger.w("[HiveIAPNetwork] [" + requestCode + "] httpClientResponse is null");
                                            responseFail = new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "[HiveIAPNetwork] [" + requestCode + "] httpClientResponse is null");
                                        }

                                        final ResponseMarket responseMarket;

                                        // If the response object exists but its content is null,
                                        // responseFail is still null, and ResponseMarket(null)
                                        // falls back to the "bad response content" error in the
                                        // base constructor.
                                        if (content != null) {
                                            responseMarket = new ResponseMarket(content);
                                        } else {
                                            responseMarket = new ResponseMarket(responseFail);
                                        }

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onRequestNetworkTaskListener(requestCmd, responseMarket);
                                            }
                                        });
                                    } else {
                                        Logger.w("[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET" + " : bad response" + resultApi.toString());
                                        final ResponseMarket responseMarket = new ResponseMarket(
                                                new ResultAPI(
                                                        -5,
                                                        ResultAPI.Code.IAPNetworkError,
                                                        "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET" + " : bad response" + resultApi.toString()));

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onRequestNetworkTaskListener(requestCmd, responseMarket);
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // A failure while building the body is still delivered through the
                            // main-thread handler, so the listener sees one callback on every
                            // path.
                            Logger.w("[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET JSONException: " + e.toString());
                            final ResponseMarket responseMarket = new ResponseMarket(
                                    new ResultAPI(
                                            -1,
                                            ResultAPI.Code.IAPNetworkJsonException,
                                            "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET JSONException: " + e.toString()));

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onRequestNetworkTaskListener(requestCmd, responseMarket);
                                }
                            });
                        }
                    }
                });
            }
        })
                .start();
    }

    /**
     * Requests the shop contents. Unlike market, the body is built and the request is started on
     * the calling thread. The caller's requestJson is not modified, because basePostBody works on
     * a rebuilt copy.
     */
    public void shop(JSONObject requestJson, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_SHOP;
        final int requestCode = new Random().nextInt(99999);
        try {
            requestJson = basePostBody(context, requestCmd, requestJson);

            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
            httpClient.requestHttp(requestJson, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {

                    String content = null;
                    ResultAPI responseFail = null;

                    // The HTTP result itself is not checked here; only a missing response object
                    // counts as failure. Any non-null content, even from a failed request, goes
                    // through ResponseShop parsing, where empty text becomes "request network
                    // failed".
                    if (httpClientResponse != null) {
                        content = httpClientResponse.content;
                    } else {
                        Logger.w("[HiveIAPNetwork] [" + requestCode + "] bad response");
                        responseFail = new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "bad response");
                    }

                    final ResponseShop responseShop;

                    if (content != null) {
                        responseShop = new ResponseShop(content);
                    } else {
                        responseShop = new ResponseShop(responseFail);
                    }

                    // Posting to the main looper delivers the callback on the main thread whatever
                    // thread HttpClient calls back on.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(requestCmd, responseShop);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            Logger.w("[HiveIAPNetwork] [" + requestCode + "] REQUEST_SHOP JSONException: " + e.toString());
            final ResponseShop responseShop = new ResponseShop(
                    new ResultAPI(
                            -1,
                            ResultAPI.Code.IAPNetworkJsonException,
                            "[HiveIAPNetwork] [" + requestCode + "] REQUEST_SHOP JSONException: " + e.toString()));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestNetworkTaskListener(requestCmd, responseShop);
                }
            });
        }
    }

    /**
     * Requests the shop badge. It follows the same flow as shop, with the same null-listener
     * return and main-thread delivery.
     */
    public void shopBadge(JSONObject requestJson, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_SHOP_BADGE;
        final int requestCode = new Random().nextInt(99999);
        try {
            requestJson = basePostBody(context, requestCmd, requestJson);

            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
            httpClient.requestHttp(requestJson, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {

                    String content = null;
                    ResultAPI responseFail = null;

                    // Only a missing response object is a failure here. Content from a failed HTTP
                    // request is still parsed.
                    if (httpClientResponse != null) {
                        content = httpClientResponse.content;
                    } else {
                        Logger.w("[HiveIAPNetwork] [" + requestCode + "] bad response");
                        responseFail = new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "bad response");
                    }

                    final ResponseShopBadge responseShopBadge;

                    if (content != null) {
                        responseShopBadge = new ResponseShopBadge(content);
                    } else {
                        responseShopBadge = new ResponseShopBadge(responseFail);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(requestCmd, responseShopBadge);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            Logger.w("[HiveIAPNetwork] [" + requestCode + "] REQUEST_SHOP_BADGE JSONException: " + e.toString());
            final ResponseShopBadge responseShopBadge = new ResponseShopBadge(
                    new ResultAPI(
                            -1,
                            ResultAPI.Code.IAPNetworkJsonException,
                            "[HiveIAPNetwork] [" + requestCode + "] REQUEST_SHOP_BADGE JSONException: " + e.toString()));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestNetworkTaskListener(requestCmd, responseShopBadge);
                }
            });
        }
    }

    /**
     * Sends a purchase request asynchronously. It follows the same flow as shop and delivers a
     * ResponsePurchase on the main thread.
     */
    public void purchase(JSONObject requestJson, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE;
        final int requestCode = new Random().nextInt(99999);
        try {
            requestJson = basePostBody(context, requestCmd, requestJson);

            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
            httpClient.requestHttp(requestJson, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {

                    String content = null;
                    ResultAPI responseFail = null;

                    // The HTTP result is ignored, as in shop. A present response with null content
                    // ends as "bad response content" through the base constructor.
                    if (httpClientResponse != null) {
                        content = httpClientResponse.content;
                    } else {
                        Logger.w("[HiveIAPNetwork] [" + requestCode + "] bad response");
                        responseFail = new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "bad response");
                    }

                    final ResponsePurchase responsePurchase;

                    if (content != null) {
                        responsePurchase = new ResponsePurchase(content);
                    } else {
                        responsePurchase = new ResponsePurchase(responseFail);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(requestCmd, responsePurchase);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            Logger.w("[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE JSONException: " + e.toString());
            final ResponsePurchase responsePurchase = new ResponsePurchase(
                    new ResultAPI(
                            -1,
                            ResultAPI.Code.IAPNetworkJsonException,
                            "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE JSONException: " + e.toString()));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestNetworkTaskListener(requestCmd, responsePurchase);
                }
            });
        }
    }

    /**
     * Blocking form of purchase. It runs on the calling thread, with no handler and no listener,
     * and returns the response directly. Every path assigns responsePurchase, so the result is
     * never null unless an exception other than JSONException escapes.
     */
    public ResponsePurchase purchaseSync(JSONObject requestJson) {

        ResponsePurchase responsePurchase;
        String content = null;
        ResultAPI responseFail = null;

        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE;
        final int requestCode = new Random().nextInt(99999);

        try {
            requestJson = basePostBody(context, requestCmd, requestJson);

            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
            // Passing a null listener makes the call return its response here, and this method
            // uses that return value.
            HttpClient.HttpClientResponse httpClientResponse = httpClient.requestHttp(requestJson, null);

            // Stricter than the asynchronous purchase: the response must exist and its own
            // resultApi must be a success. Otherwise the -5 message embeds the response's string
            // form, which is "null" when there is none.
            if (httpClientResponse != null && httpClientResponse.resultApi.isSuccess()) {
                content = httpClientResponse.content;
            } else {
                Logger.w("[HiveIAPNetwork] [" + requestCode + "] bad response : " + httpClientResponse);
                responseFail = new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "bad response : " + httpClientResponse);
            }

            if (content != null) {
                responsePurchase = new ResponsePurchase(content);
            } else {
                responsePurchase = new ResponsePurchase(responseFail);
            }
        } catch (JSONException e) {
            Logger.w("[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE JSONException: " + e.toString());
            responsePurchase = new ResponsePurchase(
                    new ResultAPI(
                            -1,
                            ResultAPI.Code.IAPNetworkJsonException,
                            "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE JSONException: " + e.toString()));
        }

        return responsePurchase;
    }

    /**
     * Sends a purchase-check request. It follows the same flow as shop, and the listener receives
     * a ResponsePurchaseCheck whose result is the only payload.
     */
    public void purchaseCheck(JSONObject requestJson, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestCmd = Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK;
        final int requestCode = new Random().nextInt(99999);
        try {
            requestJson = basePostBody(context, requestCmd, requestJson);

            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
            httpClient.requestHttp(requestJson, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {

                    String content = null;
                    ResultAPI responseFail = null;

                    // Only a missing response object is a failure here. Content from a failed HTTP
                    // request is still parsed by the base constructor.
                    if (httpClientResponse != null) {
                        content = httpClientResponse.content;
                    } else {
                        Logger.w("[HiveIAPNetwork] [" + requestCode + "] bad response");
                        responseFail = new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "bad response");
                    }

                    final ResponsePurchaseCheck responsePurchaseCheck;

                    if (content != null) {
                        responsePurchaseCheck = new ResponsePurchaseCheck(content);
                    } else {
                        responsePurchaseCheck = new ResponsePurchaseCheck(responseFail);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(requestCmd, responsePurchaseCheck);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // A body-building failure is reported as -1 IAPNetworkJsonException and still reaches
            // the listener on the main thread.
            Logger.w("[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE_CHECK JSONException: " + e.toString());
            final ResponsePurchaseCheck responsePurchaseCheck = new ResponsePurchaseCheck(
                    new ResultAPI(
                            -1,
                            ResultAPI.Code.IAPNetworkJsonException,
                            "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE_CHECK JSONException: " + e.toString()));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestNetworkTaskListener(requestCmd, responsePurchaseCheck);
                }
            });
        }
    }
}
