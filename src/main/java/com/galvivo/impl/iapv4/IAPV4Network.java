/*
 * Talks to the IAP server to get market and product lists, and queues purchase-stage requests.
 * basePostBody builds the request body shared by every request method from stored properties, the
 * signed-in account and device data. market and product send that body through HttpClient, wrap
 * the reply in ResponseMarket or ResponseProduct, and post it to the caller's listener on the main
 * thread. market first probes the Play Store billing service on a worker thread and adds the
 * answer to the body. purchase sends nothing itself and hands the body to IAPV4LogSender.
 */
package com.galvivo.impl.iapv4;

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
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPV4Network {
    /**
     * Created eagerly when the class loads; the private constructor means getInstance always
     * returns this one object.
     */
    private static IAPV4Network mInstance = new IAPV4Network();

    public static IAPV4Network getInstance() {
        return mInstance;
    }

    private IAPV4Network() {
    }

    /**
     * Callback for checkGoogleService; available is true only when binding the billing service
     * actually connected.
     */
    private interface OnCheckGoogleServiceFinishedListener {
        void onCheckGoogleServiceFinishedListener(boolean available);
    }

    /**
     * Turns null or empty strings into JSONObject.NULL so the body carries an explicit JSON null
     * rather than an empty string; e.g. an empty country yields "country": null.
     */
    public static Object checkNull(String input) {
        return TextUtils.isEmpty(input) ? JSONObject.NULL : input;
    }

    /**
     * Builds the fields common to every request. When options is given, it is copied through its
     * JSON text so the caller's object is left untouched, and the standard fields are then written
     * on top of the copy. A JSONException from the copy or any put propagates, and each caller
     * turns it into a failure response or a log line.
     */
    private static JSONObject basePostBody(Context context, Gateway.REQUEST_NETWORK_API requestCmd, JSONObject options) throws JSONException {
        Logger.i("[HiveIAPNetwork] basePostBody");
        // Properties are loaded lazily so auth.did can be read even if nothing has loaded them
        // yet.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        String did = Property.getInstance().getValue("auth.did");

        // With no account (not signed in), uid, vid and both session keys are left out of the body
        // entirely instead of being sent as null.
        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();

        String uid = null;
        if (account != null) {
            uid = account.uid;
        }

        String uidSession = null;
        if (account != null) {
            uidSession = account.uidSession;
        }

        JSONObjectCI jsonObject;
        if (options != null) {
            jsonObject = new JSONObjectCI(options.toString());
        } else {
            jsonObject = new JSONObjectCI();
        }
        jsonObject.put("api", requestCmd.getValue());
        // A selected market of 0 is sent as null; any other id is sent as a number.
        jsonObject.put("market_id", IAPV4Impl.getSelectedMarket() == 0 ? JSONObject.NULL : IAPV4Impl.getSelectedMarket());
        jsonObject.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));
        jsonObject.put("appversion", checkNull(Android.getAppVersion(context)));
        jsonObject.put("did", checkNull(did));
        jsonObject.put("country", checkNull(Android.getCountry()));
        jsonObject.put("mcc", checkNull(Android.getMobileCountryCode(context)));
        jsonObject.put("mnc", checkNull(Android.getMobileNetworkCode(context)));
        if (account != null) {
            JSONObjectCI.KEY[] vid_key = new JSONObjectCI.KEY[]{JSONObjectCI.KEY.VID};
            jsonObject.put(vid_key);
            jsonObject.put("uid", checkNull(uid));
            jsonObject.put("vid_sessionkey", checkNull(account.accessToken));
            jsonObject.put("uid_sessionkey", checkNull(uidSession));
        }
        // A non-null server_id from options is passed through checkNull again, so an empty string
        // becomes null; a missing or null server_id is left as it was copied.
        if (options != null) {
            if (!options.isNull("server_id")) {
                jsonObject.put("server_id", checkNull(options.optString("server_id")));
            }
        }
        jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
        jsonObject.put("os_version", checkNull(Android.getOSVersion()));
        // The API level is written as a number and is not passed through checkNull.
        jsonObject.put("os_api_level", Android.getOSVersionCode());
        jsonObject.put("api_ver", 1);
        return jsonObject;
    }

    /**
     * Result of one IAP server call. mResult holds the outcome, mJson the parsed reply when
     * parsing got that far, and the remaining fields describe a notice popup the server may
     * attach.
     */
    public static class Response {
        public String mOriginalJson;
        public ResultAPI mResult;
        public JSONObject mJson;
        public boolean isShowDialog = false;
        public String title, message, email, mdn, button, buttonUrl;
        public int buttonAction;

        /**
         * Used when there is no reply body to parse; a null result becomes -5 IAPV4NetworkError
         * "bad response content", so mResult is always set.
         */
        public Response(ResultAPI returnValue) {
            if (returnValue == null) {
                mResult = new ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, "bad response content");
            } else {
                mResult = returnValue;
            }
        }

        /**
         * Parses a raw reply. An empty body gives -5 "request network failed". Any parse problem,
         * including bad JSON, is caught at the end and gives -5 IAPV4ResponseError.
         */
        public Response(String resultInfo) {
            mOriginalJson = resultInfo;
            try {
                if (TextUtils.isEmpty(mOriginalJson)) {
                    mResult = new ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, "request network failed");
                } else {
                    mJson = new JSONObject(mOriginalJson);
                    // getInt throws when "result" is missing or not a number; the outer catch
                    // turns that into IAPV4ResponseError.
                    int server_result = mJson.getInt("result");
                    int hiveResult;
                    ResultAPI.Code hiveResultCode;
                    // Only server result 0 counts as success. Any other code becomes -8
                    // CommonUnknown, with the server code kept in the message; e.g. result 7 with
                    // result_msg "fail" gives "(7) fail".
                    switch (server_result) {
                        case 0:
                            hiveResult = 0;
                            hiveResultCode = ResultAPI.Code.Success;
                            break;
                        default:
                            hiveResult = -8;
                            hiveResultCode = ResultAPI.Code.CommonUnknown;
                            break;
                    }
                    mResult = new ResultAPI(hiveResult, hiveResultCode, "(" + server_result + ") " + mJson.optString("result_msg"));
                    try {
                        // isShowDialog becomes true only when notice_msg_info is an object.
                        // btn_action defaults to 3 when absent. A failure here clears the dialog
                        // flag but keeps the server result already set.
                        JSONObject jsonPopupData = mJson.optJSONObject("notice_msg_info");
                        if (jsonPopupData != null) {
                            title = jsonPopupData.optString("title");
                            message = jsonPopupData.optString("message");
                            email = jsonPopupData.optString("email");
                            mdn = jsonPopupData.optString("phone_number");
                            button = jsonPopupData.optString("btn_text");
                            buttonAction = jsonPopupData.optInt("btn_action", 3);
                            buttonUrl = jsonPopupData.optString("btn_redirect_url");
                            isShowDialog = true;
                        } else {
                            isShowDialog = false;
                        }
                    } catch (Exception e) {
                        Logger.w("create Response Popup-data Exception: " + e.toString() + ", original: " + resultInfo);
                        isShowDialog = false;
                    }
                }
            } catch (Exception e) {
                Logger.w("create Response Exception: " + e.toString() + ", original: " + resultInfo);
                mResult = new ResultAPI(-5, ResultAPI.Code.IAPV4ResponseError, e.toString());
            }
        }

        /**
         * A null mResult counts as failure.
         */
        public boolean isSuccess() {
            return mResult != null ? mResult.isSuccess() : false;
        }

        @Override
        public String toString() {
            return "Response Info: " + mResult + "\n" + "Original Message: " + mOriginalJson;
        }
    }

    /**
     * Adds the market list and selection URL; these are parsed only when the base reply was a
     * success.
     */
    public static class ResponseMarket extends Response {
        public IAPV4Impl.IAPV4Market[] mMarket_list;
        public String mMarketSelectUrl;

        public ResponseMarket(ResultAPI returnValue) {
            super(returnValue);
        }

        public ResponseMarket(String resultInfo) {
            super(resultInfo);
            // mJson is non-null here, because success is possible only after the body parsed.
            if (mResult.isSuccess()) {
                try {
                    JSONArray jsonMarketList = mJson.optJSONArray("market_list");

                    // A missing market_list turns success into -8 IAPV4EmptyMarketList, while an
                    // empty array stays a success with a zero-length mMarket_list.
                    if (jsonMarketList != null) {
                        mMarket_list = new IAPV4Impl.IAPV4Market[jsonMarketList.length()];

                        for (int i = 0; i < jsonMarketList.length(); ++i) {
                            // Each entry is passed to IAPV4Market in its string form.
                            mMarket_list[i] = new IAPV4Impl.IAPV4Market(jsonMarketList.getString(i));
                        }
                    } else {
                        mResult = new ResultAPI(-8, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty");
                    }

                    // Read even when the list was missing; optString yields an empty string when
                    // the key is absent.
                    mMarketSelectUrl = mJson.optString("market_select_url");
                } catch (Exception e) {
                    Logger.w("create ResponseMarket Exception: " + e.toString() + ", original: " + resultInfo);
                    mResult = new ResultAPI(-5, ResultAPI.Code.IAPV4ResponseError, e.toString());
                }
            }
        }
    }

    /**
     * Adds the product list; it is parsed only when the base reply was a success.
     */
    public static class ResponseProduct extends Response {
        public List<IAPV4.IAPV4Product> productList;

        public ResponseProduct(ResultAPI returnValue) {
            super(returnValue);
        }

        public ResponseProduct(String resultInfo) {
            super(resultInfo);
            if (mResult.isSuccess()) {
                try {
                    JSONArray jsonProductList = mJson.optJSONArray("product_list");

                    // A missing product_list becomes -8 IAPV4EmptyProductList; an empty array
                    // stays a success with an empty list.
                    if (jsonProductList == null) {
                        mResult = new ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList, "product info is empty");
                    } else {
                        int size = jsonProductList.length();
                        productList = new ArrayList<>(size);

                        for (int i = 0; i < size; ++i) {
                            // Every element must be a JSON object. Otherwise getJSONObject throws,
                            // the whole response becomes -5 IAPV4ResponseError, and productList
                            // keeps only the items added before the bad one.
                            productList.add(new IAPV4.IAPV4Product(jsonProductList.getJSONObject(i).toString()));
                        }
                    }
                } catch (Exception e) {
                    Logger.w("create ResponseShop Exception: " + e.toString() + ", original: " + resultInfo);
                    mResult = new ResultAPI(-5, ResultAPI.Code.IAPV4ResponseError, e.toString());
                }
            }
        }
    }

    /**
     * Both market and product call this on the main thread, passing the request enum so one
     * listener can tell which call answered.
     */
    public interface OnRequestNetworkTaskListener {
        void onRequestNetworkTaskListener(Gateway.REQUEST_NETWORK_API requestCmd, Response response);
    }

    /**
     * Requests the market list. A null listener makes the call return silently. Every outcome,
     * including network and JSON failures, reaches the listener exactly once through the
     * main-thread handler.
     */
    public void market(final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }
        // Posting through the main looper means the listener runs on the main thread, whichever
        // thread the HTTP or service callback arrives on.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestCode = Gateway.REQUEST_NETWORK_API.REQUEST_MARKET;
        // Random tag from 0 to 99998 used only to link the log lines of one request; two requests
        // can share a tag.
        final int requestLocalSeq = new Random().nextInt(99999);
        // The Google check and the request body build run on a new thread, off the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkGoogleService(context, new OnCheckGoogleServiceFinishedListener() {
                    @Override
                    public void onCheckGoogleServiceFinishedListener(final boolean available) {
                        try {
                            JSONObject body = basePostBody(context, requestCode, null);
                            // These availability flags are sent only with the market request.
                            body.put("google_service_available", available);
                            body.put("ios_service_available", false);

                            Logger.i("[HiveIAPNetwork] [" + requestLocalSeq + "] internalRequestNetwork");
                            HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4));
                            client.requestHttp(body, new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI returnValue, HttpClient.HttpClientResponse res) {
                                    ResultAPI result = null;
                                    String content = null;
                                    // A transport failure posts an error at once. A success with a
                                    // null res yields -5. Otherwise content is parsed. If
                                    // res.content itself is null, content and result are both
                                    // null, and ResponseMarket(null) yields "bad response
                                    // content".
                                    if (returnValue.isSuccess()) {
                                        if (res != null) {
                                            content = res.content;
                                        } else {
                                            Logger.w("[HiveIAPNetwork] [" + requestLocalSeq + "] httpClientResponse is null");
                                            result = new ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, "[HiveIAPNetwork] [" + requestLocalSeq + "] httpClientResponse is null");
                                        }
                                    } else {
                                        Logger.w("[HiveIAPNetwork] [" + requestLocalSeq + "] REQUEST_MARKET : bad response" + returnValue.toString());
                                        final ResponseMarket responseMarket = new ResponseMarket(new ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, "[HiveIAPNetwork] [" + requestLocalSeq + "] REQUEST_MARKET : bad response" + returnValue.toString()));
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onRequestNetworkTaskListener(requestCode, responseMarket);
                                            }
                                        });
                                        // Without this return, the shared post below would call
                                        // the listener a second time.
                                        return;
                                    }
                                    ResponseMarket responseMarket = content != null ? new ResponseMarket(content) : new ResponseMarket(result);
                                    final ResponseMarket response = responseMarket;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onRequestNetworkTaskListener(requestCode, response);
                                        }
                                    });
                                }
                            });
                        } catch (JSONException e) {
                            Logger.w("[HiveIAPNetwork] [" + requestLocalSeq + "] REQUEST_MARKET JSONException: " + e.toString());
                            final ResponseMarket responseMarket = new ResponseMarket(new ResultAPI(-1, ResultAPI.Code.IAPV4RequestMarketJsonException, "[HiveIAPNetwork] [" + requestLocalSeq + "] REQUEST_MARKET JSONException: " + e.toString()));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onRequestNetworkTaskListener(requestCode, responseMarket);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Requests the product list with options merged into the body. Unlike market, it builds the
     * body on the caller's thread and does no Google check. The listener still runs on the main
     * thread.
     */
    public void product(final JSONObject options, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestCode = Gateway.REQUEST_NETWORK_API.REQUEST_PRODUCT;
        final int requestLocalSeq = new Random().nextInt(99999);
        try {
            JSONObject body = basePostBody(context, requestCode, options);
            Logger.i("[HiveIAPNetwork] [" + requestLocalSeq + "] internalRequestNetwork");
            HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4));
            client.requestHttp(body, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI returnValue, HttpClient.HttpClientResponse res) {
                    ResultAPI result = null;
                    String content = null;
                    // returnValue is not consulted here; only res decides. A null res gives -5
                    // "bad response", and a res with null content gives "bad response content".
                    if (res != null) {
                        content = res.content;
                    } else {
                        Logger.w("[HiveIAPNetwork] [" + requestLocalSeq + "] bad response");
                        result = new ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, "bad response");
                    }
                    ResponseProduct responseProduct = content != null ? new ResponseProduct(content) : new ResponseProduct(result);
                    final ResponseProduct response = responseProduct;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(requestCode, response);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            Logger.w("[HiveIAPNetwork] [" + requestLocalSeq + "] REQUEST_PRODUCT JSONException: " + e.toString());
            final ResponseProduct response = new ResponseProduct(new ResultAPI(-1, ResultAPI.Code.IAPV4RequestProductJsonException, "[HiveIAPNetwork] [" + requestLocalSeq + "] REQUEST_PRODUCT JSONException: " + e.toString()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestNetworkTaskListener(requestCode, response);
                }
            });
        }
    }

    /**
     * Fire-and-forget: requestCode selects the api value, nothing is returned to the caller, and a
     * body-building failure is only logged.
     */
    public void purchase(Gateway.REQUEST_NETWORK_API requestCode, JSONObject param) {
        final Context context = Configuration.getContext();
        try {
            JSONObject body = basePostBody(context, requestCode, param);
            // 요청 본문을 로그 전송 큐에 넣는다.
            IAPV4LogSender.getInstance().offer(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4), body.toString());
        } catch (JSONException e) {
            Logger.w("[HiveIAPNetwork] " + requestCode + " JSONException: " + e.toString());
        }
    }

    /**
     * Static, so onServiceConnected can unbind the connection; each check replaces it with a new
     * one.
     */
    private static ServiceConnection mServiceConn;

    /**
     * Reports true only from onServiceConnected. Every other path reports false synchronously on
     * the calling thread, before this method returns.
     */
    private static void checkGoogleService(final Context context, final OnCheckGoogleServiceFinishedListener listener) {
        Logger.i("[HiveIAPNetwork] checkGoogleService");
        PackageManager pm = context.getPackageManager();

        try {
            // If the Play Store package is absent, the check reports false without trying to bind.
            pm.getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending");
            listener.onCheckGoogleServiceFinishedListener(false);
            return;
        }

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.w("[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected");
                listener.onCheckGoogleServiceFinishedListener(false);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.i("[HiveIAPNetwork] CheckGoogleService, onServiceConnected");
                // The listener is told before unbinding; the connection is released right after it
                // connects, since only reachability is needed.
                listener.onCheckGoogleServiceFinishedListener(true);
                if (mServiceConn != null) {
                    context.unbindService(mServiceConn);
                }

            }
        };

        try {
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");

            // Querying first avoids binding an intent that nothing resolves; an empty result
            // reports false.
            List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(intent, 0);

            if (!intentServices.isEmpty()) {
                boolean bindService = context.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
                // When bindService returns false, no connect callback will follow, so false is
                // reported here.
                if (!bindService) {
                    Logger.w("[HiveIAPNetwork] CheckGoogleService, bindService failed. Connection is not made.");
                    listener.onCheckGoogleServiceFinishedListener(false);
                }
            } else {
                Logger.w("[HiveIAPNetwork] CheckGoogleService, No matching google services");
                listener.onCheckGoogleServiceFinishedListener(false);
            }
        } catch (Exception e) {
            Logger.w("[HiveIAPNetwork] CheckGoogleService, query google services exception");
            listener.onCheckGoogleServiceFinishedListener(false);
        }
    }

    /**
     * Each constant's value string is what basePostBody sends as the "api" field.
     */
    public interface Gateway {
        public static enum REQUEST_NETWORK_API {
            REQUEST_MARKET("market"), // 마켓 리스트를 요청한다.
            REQUEST_PRODUCT("product"), // 상품 리스트를 서버에 요청한다.
            /**
             * These three are sent through purchase, with the caller choosing the constant.
             */
            REQUEST_PRE_PURCHASE("pre-purchase"),
            REQUEST_PURCHASE("purchase"),
            REQUEST_POST_PURCHASE("post-purchase");

            private String value;

            private REQUEST_NETWORK_API(String value) {
                setValue(value);
            }

            public String getValue() {
                return value;
            }

            private void setValue(String value) {
                this.value = value;
            }
        }
    }
}
