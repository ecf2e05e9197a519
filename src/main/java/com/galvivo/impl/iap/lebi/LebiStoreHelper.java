/*
 * Runs calls against a store's HTTP API to list items, buy an item, look up an order and read a
 * balance, and also returns a charge page URL. Each public operation starts its own worker thread,
 * which calls internalRequestNetwork. That method has basePostBody build the fields (protocol,
 * account sessions, device id, per-protocol extras, then an MD5 sign), and has post send them as a
 * form-encoded POST, returning the raw JSON text. The worker reads result_code. Only 200 counts as
 * success: the matching JSON section is wrapped and passed to the listener on the main thread.
 * Every other outcome delivers an error ResultAPI with null data, so each call gets exactly one
 * callback.
 */
package com.galvivo.impl.iap.lebi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.iap.IAPException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests share no state except the application context. Every call makes its own Handler and
 * Thread, so calls may overlap, and their callbacks arrive in completion order, not call order.
 */
public class LebiStoreHelper {

    public interface OnLebiStoreInitializeListener {
        /**
         * LebiStoreHelper 초기화 리스너 콜백 함수
         * <p>
         * 정상 시에는 LebiList 가 반환되고,
         * 비정상 시에는 오류 정보에 대한 ResultAPI 내용과 null 값
         *
         * @param result ResultAPI 성공 여부 결과 및 오류 정보
         * @param list   Lebi 목록에 대한 정보
         */
        void onLebiStoreInitializeListener(ResultAPI result, LebiStoreItemList list);
    }

    public interface OnLebiStorePurchaseListener {
        /**
         * LebiStoreHelper 구매 요청 리스너 콜백 함수
         * <p>
         * 정상 시에는 구매 정보인 LebiStorePurchaseInfo 반환
         * 비정상 시에는 오류 정보에 대한 ResultAPI 내용과 LebiStorePurchaseInfo 는 null 값
         *
         * @param result       ResultAPI 성공 여부 결과 및 오류 정보
         * @param pid          구매할 아이템ID
         * @param marketPid    구매할 아이템ID (레비스토어)
         * @param info         사용자가 임의로 추가하는 정보
         * @param purchaseInfo 구매 정보
         */
        void onLebiStorePurchaseListener(ResultAPI result, String pid, String marketPid, String info,
                                         LebiStorePurchaseInfo purchaseInfo);
    }

    public interface OnLebiStoreVerifyOrderListener {
        /**
         * LebiStoreHelper 주문 조회 요청 리스너 콜백 함수
         * <p>
         * 정상 시에는 LebiStorePurchaseInfo 반환
         * 비정상 시에는 오류 정보에 대한 ResultAPI 내용과 LebiStorePurchaseInfo 는 null 값
         *
         * @param result       ResultAPI 성공 여부 결과 및 오류 정보
         * @param purchaseInfo 주문 정보
         */
        void onLebiStoreVerifyOrderListener(ResultAPI result, LebiStorePurchaseInfo purchaseInfo);
    }

    public interface OnLebiStoreBalanceListener {
        /**
         * LebiStoreHelper 잔액 조회 요청 리스너 콜백 함수
         * <p>
         * 정상 시에는 LebiStoreBalance 반환
         * 비정상 시에는 오류 정보에 대한 ResultAPI 내용과 LebiStoreBalance 는 null 값
         *
         * @param result ResultAPI 성공 여부 결과 및 오류 정보
         * @param lebi   잔액에 대한 정보
         */
        void onLebiStoreBalanceListener(ResultAPI result, LebiStoreBalance lebi);
    }

    /**
     * Each constant's text is sent as the protocol field and, because it goes into params before
     * signing, is also part of the signed input.
     */
    private enum REQUEST_LEBISTORE_NETWORK_API {
        REQUEST_LEBISTORE_API_INITIALIZE("item_info"),
        REQUEST_LEBISTORE_API_PURCHASE("purchase"),
        REQUEST_LEBISTORE_API_BALANCE("balance_inquiry"),
        REQUEST_LEBISTORE_API_VERIFYORDER("VerifyOrder"),
        ;

        private String value;

        REQUEST_LEBISTORE_NETWORK_API(String value) {
            setValue(value);
        }

        public String getValue() {
            return value;
        }

        private void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Holds the application context rather than the caller's, so the helper does not keep an
     * Activity alive; it is read only when basePostBody must load Property.
     */
    Context context;

    /**
     * LebiStoreHelper 생성자
     *
     * @param context LebiStoreHelper 를 생성한 컨텍스트
     */
    public LebiStoreHelper(Context context) {
        // A null context throws NullPointerException here, before anything is stored.
        this.context = context.getApplicationContext();
    }

    /**
     * LebiStore API 로 아이템 목록 호출
     *
     * @param listener 응답으로 호출될 리스너
     */
    public void initialize(final OnLebiStoreInitializeListener listener) {
        Logger.v("[LebiStoreHelper] initialize");

        // Bound to the main looper, so the listener always runs on the UI thread, whichever thread
        // called initialize.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Network I/O runs on a new thread because Android forbids it on the main thread; a thread
        // is created per call and never reused.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result_response = null;
                ResultAPI result = null;

                try {
                    // Passing null lets basePostBody create the parameter map; initialize adds no
                    // fields of its own beyond what basePostBody adds for this protocol.
                    result_response = internalRequestNetwork(REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_INITIALIZE, null);
                } catch (IAPException e) {
                    result = e.getIAPResult();
                }

                // A non-null result here means the request failed before any response text
                // existed, so parsing is skipped and the shared failure post at the end reports
                // it.
                if (result != null) {
                    Logger.w("[LebiStoreHelper] initialize failed: " + result);
                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(result_response);
                        // getInt throws JSONException when result_code is missing or not numeric,
                        // which ends in the catch below with code -5.
                        final int resultCode = jsonResponse.getInt("result_code");
                        // Fallback message example: a body with result_code 500 and no result_msg
                        // yields "[LebiStoreHelper] initialize failed. Code: 500".
                        final String resultMsg = jsonResponse.optString("result_msg", "[LebiStoreHelper] initialize failed. Code: " + resultCode);
                        if (resultCode == 200) {
                            JSONArray jsonItemlist = jsonResponse.getJSONArray("itemlist");
                            // The item array is turned back into text and parsed again by
                            // LebiStoreItemList; a missing itemlist key throws JSONException and
                            // is reported as -5.
                            final LebiStoreItemList itemList = new LebiStoreItemList(jsonItemlist.toString());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onLebiStoreInitializeListener(new ResultAPI(0, ResultAPI.Code.Success, resultMsg), itemList);
                                }
                            });
                            // Returning here keeps the success path from falling through to the
                            // failure post below, so the listener is called exactly once.
                            return;
                        } else {
                            Logger.w("[LebiStoreHelper] initialize failed: " + resultCode);
                            // Any server result_code other than 200 is reported as -8, carrying
                            // the server's message or the fallback built above.
                            result = new ResultAPI(-8, ResultAPI.Code.IAPLebiInitializeNetworkError, resultMsg);
                        }
                    } catch (JSONException e) {
                        Logger.w("[LebiStoreHelper] initialize failed: " + e.toString());
                        result = new ResultAPI(-5, ResultAPI.Code.IAPLebiInitializeJsonException, "[LebiStoreHelper] initialize failed: " + e.toString());
                    }
                }

                // result is reassigned above, and an anonymous Runnable can only capture a final
                // or effectively final local, so it is copied here first.
                final ResultAPI handlerResult = result;  // 반드시 필요
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.w("[LebiStoreHelper] initialize result: " + String.valueOf(handlerResult));
                        listener.onLebiStoreInitializeListener(handlerResult, null);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * LebiStore API 로 구매 요청
     *
     * @param pid      사용자가 정의한 아이템ID (게임에서 사용하는 아이템 ID)
     * @param marketPid   아이템ID (레비스토어)
     * @param info     사용자가 정의한 추가 정보
     * @param listener 응답으로 호출될 리스너
     */
    public void purchase(final String pid, final String marketPid, final String info, final OnLebiStorePurchaseListener listener) {
        Logger.v("[LebiStoreHelper] purchase");

        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result_response = null;
                ResultAPI result = null;

                Map<String, String> params = new HashMap<String, String>();
                // marketPid is the only field the caller supplies to a purchase; pid and info
                // never leave the device and are only echoed back in the callback.
                params.put("billitemid", marketPid);

                try {
                    result_response = internalRequestNetwork(REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_PURCHASE, params);
                } catch (IAPException e) {
                    result = e.getIAPResult();
                }

                if (result != null) {
                    Logger.w("[LebiStoreHelper] purchase failed: " + result);
                } else {
                    try {
                        // result_response is non-null whenever result is null, because post throws
                        // rather than return null content.
                        JSONObject jsonResponse = new JSONObject(result_response);
                        final int resultCode = jsonResponse.getInt("result_code");
                        final String resultMsg = jsonResponse.optString("result_msg", "[LebiStoreHelper] purchase failed. Code: " + resultCode);
                        if (resultCode == 200) {
                                JSONObject jsonPurchaseInfo = jsonResponse.getJSONObject("purchase_info");
                                // Built from the purchase_info object only; other top-level
                                // response fields are not passed on.
                                final LebiStorePurchaseInfo purchaseInfo = new LebiStorePurchaseInfo(jsonPurchaseInfo.toString());

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.d("[LebiStoreHelper] LebiStoreHelper purchase successful");
                                        listener.onLebiStorePurchaseListener(new ResultAPI(0, ResultAPI.Code.Success, resultMsg), pid, marketPid, info, purchaseInfo);
                                    }
                                });
                            return;
                        } else {
                            Logger.w("[LebiStoreHelper] purchase failed: " + resultCode);
                            result = new ResultAPI(-8, ResultAPI.Code.IAPLebiPurchaseNetworkError, resultMsg);
                        }
                    } catch (JSONException e) {
                        Logger.w("[LebiStoreHelper] purchase failed: " + e.toString());
                        result = new ResultAPI(-5, ResultAPI.Code.IAPLebiPurchaseJsonException, "[LebiStoreHelper] purchase failed: " + e.toString());
                    }
                }

                final ResultAPI handlerResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.w("[LebiStoreHelper] purchase result: " + String.valueOf(handlerResult));
                        // pid, marketPid and info are echoed back unchanged on failure too, so the
                        // caller can match the error to its request.
                        listener.onLebiStorePurchaseListener(handlerResult, pid, marketPid, info,null);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * 주문 이력 조회
     *
     * @param tradeno  주문번호
     * @param listener 응답으로 호출될 리스너
     */
    public void verifyOrder(final long tradeno, final OnLebiStoreVerifyOrderListener listener) {
        Logger.v("[LebiStoreHelper] verifyOrder");

        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result_response = null;
                // Declared final and assigned only on the 200 path, so the success Runnable can
                // capture it.
                final LebiStorePurchaseInfo purchaseInfo;
                ResultAPI result = null;

                Map<String, String> params = new HashMap<String, String>();
                // The order number is sent as its decimal text, for example 1024 becomes "1024".
                params.put("tradeno", String.valueOf(tradeno));

                try {
                    result_response = internalRequestNetwork(REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_VERIFYORDER, params);
                } catch (IAPException e) {
                    result = e.getIAPResult();
                }

                if (result != null) {
                    Logger.w("[LebiStoreHelper] verifyOrder failed: " + result);
                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(result_response);
                        final int resultCode = jsonResponse.getInt("result_code");
                        final String resultMsg = jsonResponse.optString("result_msg", "[LebiStoreHelper] verifyOrder failed. Code: " + resultCode);
                        if (resultCode == 200) {
                                JSONObject orderInfo = jsonResponse.getJSONObject("orderInfo");
                                // The order is read from the orderInfo key and parsed into the
                                // same LebiStorePurchaseInfo type a purchase returns.
                                purchaseInfo = new LebiStorePurchaseInfo(orderInfo.toString());

                                Logger.d("[LebiStoreHelper] verifyOrder successful");

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onLebiStoreVerifyOrderListener(new ResultAPI(0, ResultAPI.Code.Success, resultMsg), purchaseInfo);
                                    }
                                });
                                return;
                        } else {
                            Logger.w("[LebiStoreHelper] verifyOrder failed: " + resultCode);
                            // Any result_code other than 200 is reported as -8 with the
                            // verify-order network error code.
                            result = new ResultAPI(-8, ResultAPI.Code.IAPLebiVerifyOrderNetworkError, resultMsg);
                        }
                    } catch (JSONException e) {
                        Logger.w("[LebiStoreHelper] verifyOrder failed: " + e.toString());
                        result = new ResultAPI(-5, ResultAPI.Code.IAPLebiVerifyOrderJsonException, "[LebiStoreHelper] purchase failed: " + e.toString());
                    }
                }

                final ResultAPI handlerResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.w("[LebiStoreHelper] verifyOrder result: " + String.valueOf(handlerResult));
                        listener.onLebiStoreVerifyOrderListener(handlerResult, null);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * 잔액 조회
     * <p>
     * Lebi 잔액 조회
     * </p>
     *
     * @param listener 응답으로 호출될 리스너
     */
    public void balance(final OnLebiStoreBalanceListener listener) {
        Logger.v("[LebiStoreHelper] balance");

        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result_response = null;
                final LebiStoreBalance lebiBalance;
                ResultAPI result = null;

                // An empty map, not null, is passed; basePostBody fills it, so this has the same
                // effect as null.
                Map<String, String> params = new HashMap<String, String>();

                try {
                    result_response = internalRequestNetwork(REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BALANCE, params);
                } catch (IAPException e) {
                    result = e.getIAPResult();
                }

                if (result != null) {
                    Logger.w("[LebiStoreHelper] balance failed: " + result);
                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(result_response);
                        final int resultCode = jsonResponse.getInt("result_code");
                        final String resultMsg = jsonResponse.optString("result_msg", "[LebiStoreHelper] balance failed. Code: " + resultCode);
                        if (resultCode == 200) {
                            JSONObject balanceInfo = jsonResponse.getJSONObject("balance");
                            // The balance object is parsed as text; a missing balance key throws
                            // JSONException and becomes -5.
                            lebiBalance = new LebiStoreBalance(balanceInfo.toString());

                            Logger.d("[LebiStoreHelper] LebiBalance: " + lebiBalance);
                            Logger.d("[LebiStoreHelper] LebiStoreHelper balance successful");

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onLebiStoreBalanceListener(new ResultAPI(0, ResultAPI.Code.Success, resultMsg), lebiBalance);
                                }
                            });
                            return;
                        } else {
                            Logger.w("[LebiStoreHelper] balance failed: " + resultCode);
                            // Same rule as the other calls: only result_code 200 is a success, and
                            // anything else is -8.
                            result = new ResultAPI(-8, ResultAPI.Code.IAPLebiBalanceNetworkError, resultMsg);
                        }
                    } catch (JSONException e) {
                        Logger.w("[LebiStoreHelper] balance failed: " + e.toString());
                        result = new ResultAPI(-5, ResultAPI.Code.IAPLebiBalanceParamJsonException, "[LebiStoreHelper] balance failed: " + e.toString());
                    }
                }

                final ResultAPI handlerResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.w("[LebiStoreHelper] balance result: " + String.valueOf(handlerResult));
                        listener.onLebiStoreBalanceListener(handlerResult, null);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * 잔액 충전 URL 을 반환
     * <p>
     * Lebi 잔액 충전 url 을 반환
     * </p>
     *
     * @return 레비 잔액 충전 URL
     */
    public String getChargeUrl() {
        // No network call: returns whatever UrlManager holds for IAP_LEBI_WEB, synchronously on
        // the calling thread.
        String lebiUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_WEB);
        return lebiUrl;
    }

    /**
     * LebiStore API 요청
     *
     * @param requestType 레비스토어 프로토콜 값
     * @param params      프로토콜 별 파라미터
     * @throws IAPException LebiStore API 요청 시 에러 정보
     */
    private String internalRequestNetwork(REQUEST_LEBISTORE_NETWORK_API requestType, Map<String, String> params) throws IAPException {
        Logger.i("[LebiStoreHelper] internalRequestNetwork: " + requestType + ", params: " + params);

        ResultAPI result = null;
        String result_response = null;

        try {
            // Building the body and sending it sit in one try, so a failure in either step is
            // mapped to a ResultAPI below.
            result_response = post(basePostBody(requestType, params));
        } catch (JSONException e) {
            Logger.w("[LebiStoreHelper] post JSONException: " + e.toString());
            // Error code mapping: JSON or argument problems give -1, I/O failures give -5, and any
            // other exception gives -99 CommonUnknown.
            result = new ResultAPI(-1, ResultAPI.Code.IAPLebiInternalRequestException, e.toString());
        } catch (IllegalArgumentException e) {
            Logger.w("[LebiStoreHelper] post IllegalArgumentException: " + e.toString());
            result = new ResultAPI(-1, ResultAPI.Code.IAPLebiInternalRequestException, e.toString());
        } catch (IOException e) {
            Logger.w("[LebiStoreHelper] post IOException: " + e.toString());
            result = new ResultAPI(-5, ResultAPI.Code.IAPLebiInternalRequestException, e.toString());
        } catch (Exception e) {
            Logger.w("[LebiStoreHelper] post Exception: " + e.toString());
            result = new ResultAPI(-99, ResultAPI.Code.CommonUnknown, e.toString());
        }

        // Every failure leaves through IAPException, so each caller has a single catch and reads
        // the details with getIAPResult.
        if (result != null) {
            throw new IAPException(result);
        }

        return result_response;
    }

    /**
     * LebiStore API 호출에 필요한 기본 파라미터
     *
     * @throws UnsupportedEncodingException, Exception 에러 정보
     */
    private Map<String, String> basePostBody(REQUEST_LEBISTORE_NETWORK_API requestType, Map<String, String> params) throws UnsupportedEncodingException, Exception {
        Logger.i("[LebiStoreHelper] basePostBody");

        // A non-null map from the caller is changed in place, since all the fields below are put
        // into it.
        if (params == null)
            params = new HashMap<String, String>();

        // 프로토콜
        params.put("protocol", requestType.getValue());

        // 기본 정보
        if (!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(context);

        // With no account, no uid, session or did field is added; the body then holds only
        // protocol, the per-protocol extras, corp and sign.
        AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
        if (accountV4 != null) {
            // Account without a uid: uid is sent as "0" and session_hive carries the access token
            // instead of a uid session.
            if (TextUtils.isEmpty(accountV4.uid)) {      // uid 가 없는 계정
                params.put("uid", "0");
                params.put("session_hive", accountV4.accessToken);    // legacy token
            } else {    // uid 가 발급된 계정
                params.put("uid", accountV4.uid);    // legacy uid
                // An empty uid session is sent as "" rather than null, so the signed string and
                // the body never contain the text "null" for it.
                params.put("session_hive", TextUtils.isEmpty(accountV4.uidSession) ? "" : accountV4.uidSession);  // legacy uid token
            }

            // vid 가 발급된 계정
            if (!TextUtils.isEmpty(accountV4.vid)) {
                // These three fields are added only when a vid exists. session_lc reuses the
                // access token, so a uid-less account with a vid sends the same token in two
                // fields.
                params.put("vid", accountV4.vid);
                params.put("vidType", accountV4.vidType);
                params.put("session_lc", accountV4.accessToken);
            }

            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(context);
            }
            // The device id is read only inside the account branch, so it is absent whenever there
            // is no account.
            String did = Property.getInstance().getValue("auth.did");
            params.put("did", did);
        }

        // 프로토콜 세부 정보
        switch (requestType) {
            case REQUEST_LEBISTORE_API_INITIALIZE:
                // appid is added only for item_info requests.
                params.put("appid", ConfigurationImpl.getInstance().getAppId());
                break;
            case REQUEST_LEBISTORE_API_PURCHASE:
                // Purchase requests always send this fixed trade_code; the caller cannot change
                // it.
                params.put("trade_code", "03");
                break;

            // Order and balance requests add nothing here; their extra fields, if any, come from
            // the caller's map.
            case REQUEST_LEBISTORE_API_VERIFYORDER:
                break;
            case REQUEST_LEBISTORE_API_BALANCE:
                break;
            default:
                // Not reachable with the four current constants. A new constant without a case
                // lands here, and internalRequestNetwork turns this plain Exception into -99.
                throw new Exception("invaild lebi protocol.");
        }

        // 서명에 필요
        params.put("corp", "c2s");
        // 서명
        params.put("sign", createSignString(params));

        // Only key names are logged, so session tokens and the sign stay out of the log.
        Logger.i("[LebiStoreHelper] basePostBody params: " + params.keySet());
        return params;
    }

    /**
     * Sorts the fields by key with TreeMap's case-sensitive String order and joins raw, not
     * URL-encoded, values as key=value pairs with '&'. For example {uid=7, corp=c2s,
     * protocol=balance} becomes "corp=c2s&protocol=balance&uid=7". The sign key is appended last
     * and the result is hashed. sign is not yet in params when this runs, so it never signs
     * itself.
     */
    private String createSignString(Map<String, String> params) throws UnsupportedEncodingException {
        Logger.i("[LebiStoreHelper] createSignString");

        Map<String, String> treeMap = new TreeMap<>(params);
        StringBuilder bodyBuilder = new StringBuilder();

        Iterator<Map.Entry<String, String>> iterator = treeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        // The key is appended after the sorted pairs, so it always comes last regardless of its
        // name's sort position; it is hashed but never sent as a field.
        bodyBuilder.append('&').append("key").append("=").append("YOUR_LEBISTORE_SIGN_KEY");
        // Encoding as UTF-8 fixes the bytes for non-ASCII values, so the hash does not depend on
        // the device's default charset.
        byte[] byteBody = bodyBuilder.toString().getBytes("UTF-8");

        // MD5 gives 16 bytes, which createHash writes as 32 lowercase hex characters.
        return createHash("MD5", byteBody);
    }

    /**
     * Digests the bytes with the named algorithm and writes each byte as two lowercase hex digits.
     * %02x treats a Byte as unsigned, so 10 becomes "0a" and -1 becomes "ff".
     */
    private String createHash(String algorithm, byte[] data) {

        Logger.i("[LebiStoreHelper] createHash");

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(data);
        // digest() finishes the hash and resets md; md is local, so no state carries over between
        // calls.
        byte[] mdByte = md.digest();
        String mdStr = new String();
        if (mdByte != null) {
            for (int i = 0; i < mdByte.length; i++) {
                mdStr += String.format("%02x", mdByte[i]);
            }
        }

        return mdStr;
    }

    /**
     * LebiStore API 를 post 방식으로 요청
     *
     * @throws IOException, IllegalArgumentException, Exception
     */
    private String post(Map<String, String> params) throws IOException, IllegalArgumentException, Exception {
        // Guards direct use; through internalRequestNetwork the map is never null, because
        // basePostBody always returns one.
        if (params == null)
            throw new IllegalArgumentException("[LebiStoreHelper] invalid params: " + params);

        // The API URL is looked up on every request, so changes in UrlManager take effect on the
        // next call.
        String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_API);

        // Sorted in the same key order as the sign input. Here keys and values are URL-encoded,
        // for example "a b" becomes "a+b", and String.valueOf turns a null value into "null".
        Map<String, String> treeMap = new TreeMap<>(params);
        StringBuilder bodyBuilder = new StringBuilder();

        Iterator<Map.Entry<String, String>> iterator = treeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();

        // Only the sorted key set is logged, not the values.
        Logger.v("[LebiStoreHelper] Posting '" + treeMap.keySet()
                + "' to " + url);

        HttpClient httpClient = new HttpClient(url, HttpClient.HttpMethodType.POST);
        // Declares the form-encoded UTF-8 body built above and asks for JSON back, which is what
        // the callers parse.
        httpClient.setContentTypeHeader(HttpClient.HttpContentType.URL_ENCODING.getValue() + ";charset=UTF-8");
        httpClient.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

        HttpClient.HttpClientResponse httpClientResponse = httpClient.requestHttp(body, null);

        // A missing response or missing content becomes IAPException -5. An empty body passes this
        // check but fails later in new JSONObject, and is reported as a JSON exception.
        if (httpClientResponse == null || httpClientResponse.content == null) {
            Logger.w("[LebiStoreHelper] post Exception: bad response");
            throw new IAPException(-5, ResultAPI.Code.IAPLebiPostException, "[LebiStoreHelper] post Exception: bad response");
        }

        // The raw body text is returned; the result_code inside it, not this method, decides
        // success for the callers.
        return httpClientResponse.content;
    }

}
