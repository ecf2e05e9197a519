/*
 * WeChat sign-in provider for the AuthV4 layer. Login sends an OAuth authorization request through
 * the WeChat SDK. The host activity forwards its intents to onActivityCreated or
 * onActivityNewIntent, and the SDK then calls the shared event handler. The handler checks the
 * returned state, and AccessToken exchanges the code for a token over HTTP; getAccessTokenListener
 * then finishes the login. uploadProfile reuses that token to fetch user info and send it to the
 * profile server. All state is static and shared: the singleton, the IWXAPI object, the token, the
 * pending state nonce and one pending login and logout listener.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.DataModel;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class ProviderWeChatImpl extends ProviderImpl {

    // 싱글톤.
    public static ProviderWeChatImpl getInstance() {
        // Returns null when the SDK classes are missing or no IWXAPI can be made, so every caller
        // must null-check. This check runs on every call, before any locking.
        if (!checkLibrary() || getIWXAPI() == null)
            return null;

        // Double-checked locking; it relies on providerWeChatImpl being volatile, so no thread
        // sees a half-built instance.
        if (providerWeChatImpl == null) {
            synchronized (ProviderWeChatImpl.class) {
                if (providerWeChatImpl == null) {
                    providerWeChatImpl = new ProviderWeChatImpl();
                }
            }
        }
        return providerWeChatImpl;
    }

    /**
     * Runs once, when the singleton is first created. It registers the app id with the SDK, so
     * login must go through getInstance first.
     */
    private ProviderWeChatImpl() {
        super(AuthV4.ProviderType.WECHAT);

        mWechatAppId = Configuration.getWechatAppId();
        // Called by AccessToken.getAccessToken after the code exchange. It completes the login
        // that is pending, if any.
        getAccessTokenListener = new AccessTokenListener() {
            @Override
            public void onGetAccessToken(ResultAPI resultApi) {
                // If no login is pending (the listener was already cleared), the token result is
                // dropped without any callback.
                if (providerLoginListener != null) {
                    if (resultApi.isSuccess()) {
                        // The user id comes from the openid in the token response, so it is only
                        // valid after updateMembers succeeded.
                        providerInfo.providerUserId = mAccessToken.mOpenId;
                        providerInfo.providerAppId = Configuration.getWechatAppId();
                        isLoggedIn = true;
                        toMainThread(new ResultAPI(), providerLoginListener);
                    }
                    else {
                        toMainThread(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), providerLoginListener);
                    }

                    // Clearing the pending listener lets the next login call be accepted.
                    setProviderLoginListener(null);
                }
            }
            @Override
            public void onRefreshAccessToken(ResultAPI resultApi) {
                // 사용안함.
            }
        };

        // The Activity is only used to show a debug toast; registration does not depend on it.
        Activity activity = null;
        Context context = Configuration.getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        boolean bResultRegisterApp = false;
        IWXAPI iwxapi = getIWXAPI();
        if (iwxapi != null)
            bResultRegisterApp = iwxapi.registerApp(mWechatAppId);

        // The log text depends only on whether an Activity context exists; the registerApp outcome
        // shows only in the toast.
        String logMsg;
        if (activity != null) {
            logMsg = "[ProviderWeChatImpl()] try to register.";
            if (Configuration.getUseLog()) {
                Toast.makeText(activity, "registerApp = " + bResultRegisterApp, Toast.LENGTH_SHORT).show();
            }
        } else {
            logMsg = "[ProviderWeChatImpl()] can not register. activity is null.";
        }
        Logger.i("WeChatImpl", logMsg);
    }

    /**
     * Allows one pending listener at a time. A non-null listener is refused (false) while another
     * is pending; null always clears and returns true. Example: login A pending, login B arrives,
     * so B gets false and A stays pending.
     */
    private static boolean setProviderLoginListener(ProviderLoginListener listener) {
        if (null != listener && null != providerLoginListener) return false;
        providerLoginListener = listener;
        return true;
    }

    /**
     * Builds the OAuth state nonce: "login_" plus 16 random bytes as two hex digits each, giving 6
     * + 32 = 38 characters. A byte of -1 formats as "ff" and 10 as "0a", so every byte gives
     * exactly two characters.
     */
    private static String newLoginState() {
        byte[] bytes = new byte[16];
        // SecureRandom makes the state hard to predict, so a forged response is unlikely to match
        // it.
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder("login_");
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Same one-pending rule as setProviderLoginListener, kept separately for logout.
     */
    private static boolean setProviderLogoutListener(ProviderLogoutListener listener) {
        if (null != listener && null != providerLogoutListener) return false;
        providerLogoutListener = listener;
        return true;
    }

    // 로그인 & 토큰정보 얻기.
    @Override
    protected void login(ProviderLoginListener listener) {
        // A second login while one is pending is refused. The rejected caller gets the in-progress
        // code, and the first listener stays in place.
        if (setProviderLoginListener(listener) == false) {
            toMainThread(new ResultAPI(ResultAPI.Code.AuthV4WechatInProgressLoginLogout, ""), listener);
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The new state is stored before sendReq so the event handler can compare against it. Each
        // call overwrites the previous state, so a late reply to an older request fails the check.
        mLoginState = newLoginState();
        req.state = mLoginState;

        Activity activity = null;
        Context context = Configuration.getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        boolean bResultSendReq = false;
        IWXAPI iwxapi = getIWXAPI();
        if (iwxapi != null)
            bResultSendReq = iwxapi.sendReq(req);
        // On a send failure the message is chosen by probing install state, then API support. All
        // cases use code -2 and the same result code, and the listener is cleared so the caller
        // can retry.
        if (bResultSendReq == false) {
            if (!iwxapi.isWXAppInstalled()) {
                toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "WX App is not installed"), listener);
            }
            else if (!iwxapi.isWXAppSupportAPI()) {
                toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Request is not supported by this version of WX App"), listener);
            }
            else {
                toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "not supported (Unknown reason)"), listener);
            }
            setProviderLoginListener(null);
        }

        // Debug feedback only, shown when logging is enabled and an Activity is available.
        if (Configuration.getUseLog() && activity != null) {
            Toast.makeText(activity, "sendReq(req) result = " + bResultSendReq, Toast.LENGTH_SHORT).show();
        }
    }

    // 로그아웃.
    @Override
    protected void logout(ProviderLogoutListener listener) {
        // A logout while another logout is pending is refused with the in-progress code.
        if (setProviderLogoutListener(listener) == false) {
            toMainThread(new ResultAPI(ResultAPI.Code.AuthV4WechatInProgressLoginLogout, ""), listener);
            return;
        }
        // Only a warning is logged; the local provider identity and token below are still cleared
        // and success is reported.
        Logger.w(AuthV4.TAG, "[Logout] WeChat is not supported provider.");

        providerInfo.providerUserId = null;
        providerInfo.providerAppId = null;

        // The token is reset before the reference is dropped, so any other holder of the object
        // also sees empty fields.
        if (mAccessToken != null) {
            mAccessToken.resetAllMembers();
            mAccessToken = null;
        }
        // The result goes to the stored listener, which is then released for the next logout.
        toMainThread(new ResultAPI(), providerLogoutListener);
        setProviderLogoutListener(null);
    }

    // 프로필 업로드.
    @Override
    protected void uploadProfile() {
        // Same upload, with no completion callback.
        uploadProfile(null);
    }

    // AccessToken 값 가져오기 AccessToken 을 핸들링하기 위한 함수다.
    @Override
    public String getUserToken() {
        // Returns an empty string when there is no token object. It returns null if a token object
        // exists but a failed parse reset its fields.
        String userToken = "";
        if (mAccessToken != null) {
            userToken = mAccessToken.mAccessToken;
        }

        return userToken;
    }

    @Override
    protected void uploadProfile(ProviderUploadProfileListener listener) {
        // myInfo is public static, so the fetched profile stays readable after the upload, and
        // each call replaces it.
        myInfo = new UserInfo();
        // Needs mAccessToken from a completed login. The chain is: check or refresh the token,
        // fetch user info, then upload on the main thread.
        myInfo.getUserInfo(mAccessToken, new UserInfoListener() {
            @Override
            public void onGetUserInfo(ResultAPI resultApi) {

                // get user info.
                if (resultApi.isFailure()) {
                    // A user-info failure is reported straight away on the callback's thread, not
                    // posted to the main thread.
                    if (listener != null)
                        listener.onProviderUploadProfileListener(new ResultAPI(ResultAPI.Code.AuthV4WechatResponseFailLogin, ""));
                    return;
                }

                // The profile upload is started from the main thread.
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // upload to server.
                        String photoUrl = myInfo.mHeadimgurl;
                        String displayName = myInfo.mNickname;
                        // Only the head image URL and nickname from the fetched profile are sent.
                        ProfileNetwork.getInstance().upload(AuthV4.ProviderType.WECHAT, photoUrl, displayName, new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI resultApi1, HttpClient.HttpClientResponse httpClientResponse) {
                                // An upload failure is mapped to the WeChat network error code. On
                                // success the server's own result is passed through unchanged.
                                if (resultApi1.isFailure()) {
                                    ResultAPI resultAPI = new ResultAPI(ResultAPI.Code.AuthV4WechatNetworkErrorLogin, "");
                                    Logger.d("[Provider Wechat] uploadProfile: " + resultAPI);
                                    if (listener != null)
                                        listener.onProviderUploadProfileListener(resultAPI);
                                    return;
                                }

                                Logger.d("[Provider Wechat] uploadProfile: " + resultApi1);
                                if (listener != null)
                                    listener.onProviderUploadProfileListener(resultApi1);
                            }
                        });
                    }
                });
            }
        });
    }

    // 친구정보 획득.
    @Override
    protected void getFriends(ProviderFriendsListener listener) {
        // Always reports not-supported with code -2, posted to the main thread. A null listener
        // means nothing is delivered.
        Logger.w(AuthV4.TAG, "[getFriends] WeChat is not supported provider.");
        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType,
                            "[getFriends] WeChat is not supported provider."), null);
                }
            });
        }
    }

    /**
     * Must be called by the activity that receives WeChat callbacks. handleIntent parses the
     * intent and dispatches any response to the shared handler's onResp.
     */
    public static void onActivityNewIntent(Intent intent) {
        Logger.i("WeChat", "WeChatImpl : onActivityNewIntent");
        if (!checkLibrary())
            return;

        boolean result = false;
        IWXAPI iwxapi = getIWXAPI();
        if (iwxapi != null)
            result = iwxapi.handleIntent(intent, getIWXAPIEVentHandler());
        Logger.i("WeChat", "iwxapi.handleIntent : " + result);
    }

    /**
     * Same as onActivityNewIntent, but uses the launch intent of a newly created activity.
     */
    public static void onActivityCreated(Activity activity) {
        Logger.i("WeChat", "WeChatImpl : onActivityCreated");
        if (!checkLibrary())
            return;

        Intent intent = activity.getIntent();
        boolean result = false;
        IWXAPI iwxapi = getIWXAPI();
        if (iwxapi != null)
            result = iwxapi.handleIntent(intent, getIWXAPIEVentHandler());
        Logger.i("WeChat", "iwxapi.handleIntent : " + result);
    }

    /**
     * Tests for the SDK by reflection, so this class can load and answer calls even when the SDK
     * is not bundled.
     */
    public static boolean checkLibrary() {
        boolean bCheck = false;
        try {
            Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI");
            bCheck = true;
        } catch (Exception ignore) {
        }
        return bCheck;
    }

    /**
     * Created lazily with the configured app id, then reused by registration, login and intent
     * handling.
     */
    public static IWXAPI getIWXAPI() {
        if (!checkLibrary()) {
            return null;
        }

        if (iwxapi == null) {
            iwxapi = WXAPIFactory.createWXAPI(Configuration.getContext(), Configuration.getWechatAppId(), false);
        }
        return iwxapi;
    }

    /**
     * One lazily built handler is shared by both activity hooks. It completes or fails the pending
     * login and never issues requests of its own.
     */
    public static IWXAPIEventHandler getIWXAPIEVentHandler() {
        if (!checkLibrary())
            return null;

        if (mIWXAPILoginHandler == null) {
            mIWXAPILoginHandler = new IWXAPIEventHandler() {
                @Override
                public void onReq(BaseReq baseReq) {
                    // 사용안함.
                }

                @Override
                public void onResp(BaseResp baseResp) {
                    // Only auth responses are handled. Any other response type fails the pending
                    // login with the not-supported code.
                    if (baseResp instanceof SendAuth.Resp) {
                        SendAuth.Resp response = (SendAuth.Resp) baseResp;
                        String code = response.code;
                        String state = response.state;

                        int errorCode = response.errCode;
                        switch (errorCode) {
                            case BaseResp.ErrCode.ERR_OK: {
                                // The response must carry exactly the nonce from the latest login.
                                // A null state, no pending nonce (already consumed) or a mismatch
                                // all fail the login with "Response's state error".
                                String expectedState = mLoginState;
                                if (state == null || expectedState == null || !state.equals(expectedState)) {
                                    if (providerLoginListener != null) {
                                        toMainThread(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, "Response's state error"), providerLoginListener);
                                        setProviderLoginListener(null);
                                    }
                                    return;
                                }

                                // Consuming the nonce makes a replay of the same response fail the
                                // state check.
                                mLoginState = null;
                                // The token object is reused across logins; updateMembers
                                // overwrites all its fields.
                                if (mAccessToken == null) {
                                    mAccessToken = new AccessToken();
                                }
                                mAccessToken.getAccessToken(code, getAccessTokenListener);
                                return;
                            }

                            // After the cancel callback the listener is null, so the generic
                            // failure block below does not report a second time.
                            case BaseResp.ErrCode.ERR_USER_CANCEL:
                                if (providerLoginListener != null) {
                                    toMainThread(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, "User Canceled"), providerLoginListener);
                                    setProviderLoginListener(null);
                                }
                                break;

                            // Any other error code falls through to the generic failure below with
                            // an empty message.
                            default:
                                break;
                        }

                        if (providerLoginListener != null) {
                            toMainThread(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), providerLoginListener);
                            setProviderLoginListener(null);
                        }
                    }
                    else {
                        if (providerLoginListener != null) {
                            toMainThread(new ResultAPI(ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Response is Not a member of SendAuth."), providerLoginListener);
                            setProviderLoginListener(null);
                        }
                    }
                }
            };
        }

        return mIWXAPILoginHandler;
    }

    /**
     * getAccessToken reports through onGetAccessToken; the refresh path reports through
     * onRefreshAccessToken.
     */
    interface AccessTokenListener {
        void onGetAccessToken(ResultAPI resultAPI);
        void onRefreshAccessToken(ResultAPI resultAPI);
    }

    /**
     * Holds the parsed OAuth token response, with fields matching its JSON keys. The shared
     * instance lives in ProviderWeChatImpl.mAccessToken.
     */
    static class AccessToken extends DataModel {
        private String mAccessToken;
        private int mExpiresIn;
        private String mRefreshToken;
        private String mOpenId;
        private String mScope;
        private String mUnionId;
        private boolean mValidity;

        AccessToken() {
            mValidity = false;
        }

        /**
         * Resets first so a failed parse never leaves old and new values mixed. access_token,
         * expires_in, refresh_token, openid and scope are required; unionid is optional and never
         * causes failure.
         */
        private boolean updateMembers(JSONObject jsonObject) {
            boolean bUpdated;
            resetAllMembers();

            try {
                mAccessToken = jsonObject.getString("access_token");
                mExpiresIn = jsonObject.getInt("expires_in");
                mRefreshToken = jsonObject.getString("refresh_token");
                mOpenId = jsonObject.getString("openid");
                mScope = jsonObject.getString("scope");
                mUnionId = jsonObject.optString("unionid");
                bUpdated = true;
            } catch (JSONException e) {
                e.printStackTrace();
                resetAllMembers();
                bUpdated = false;
            }

            return bUpdated;
        }

        private void resetAllMembers() {
            mAccessToken = null;
            mExpiresIn = 0;
            mRefreshToken = null;
            mOpenId = null;
            mScope = null;
            mUnionId = null;
            mValidity = false;
        }

        /**
         * Exchanges the authorization code for a token with a GET carrying app id, secret, code
         * and grant type. Outcomes: parsed token gives success, bad or missing JSON gives
         * ResponseFailLogin, HTTP failure gives NetworkErrorLogin.
         */
        private void getAccessToken(String code, AccessTokenListener listener) {
            HttpClient httpClient = new HttpClient("https://api.weixin.qq.com/sns/oauth2/access_token", HttpClient.HttpMethodType.GET);
            httpClient.addParam("appid", Configuration.getWechatAppId());
            httpClient.addParam("secret", Configuration.getWechatAppSecret());
            httpClient.addParam("code", code);
            httpClient.addParam("grant_type", "authorization_code");
            httpClient.requestHttp("", new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    if (resultApi.isSuccess()) {
                        String jsonData = httpClientResponse.content;
                        // A null body is treated the same as unparseable JSON.
                        if (jsonData != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonData);
                                if (updateMembers(jsonObject)) {
                                    listener.onGetAccessToken(new ResultAPI());
                                }
                                else {
                                    listener.onGetAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onGetAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""));
                            }
                        }
                        else {
                            listener.onGetAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""));
                        }
                    }
                    else {
                        listener.onGetAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatNetworkErrorLogin, ""));
                    }
                }
            });
        }

        /**
         * Runs on a new thread because verifyAccessToken blocks on its request. The listener
         * always gets onRefreshAccessToken, either from a refresh or as a success that needs no
         * update.
         */
        private void refreshAccessTokenIfRequired(AccessTokenListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (verifyAccessToken() == false) {
                        refreshAccessToken(listener);
                    }
                    else {
                        listener.onRefreshAccessToken(new ResultAPI(ResultAPI.Code.Success, "You don't need to update access_token"));
                    }
                }
            }).start();
        }

        /**
         * Uses the stored refresh token. The result is written into the static
         * ProviderWeChatImpl.mAccessToken; from getUserInfo that is the same object, since
         * uploadProfile passes it in.
         */
        private void refreshAccessToken(AccessTokenListener listener) {
            HttpClient httpClient = new HttpClient("https://api.weixin.qq.com/sns/oauth2/refresh_token", HttpClient.HttpMethodType.GET);
            httpClient.addParam("appid", Configuration.getWechatAppId());
            httpClient.addParam("grant_type", "refresh_token");
            httpClient.addParam("refresh_token", mRefreshToken);
            httpClient.requestHttp("", new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    if (resultApi.isSuccess()) {
                        String jsonData = httpClientResponse.content;
                        if (jsonData != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonData);
                                // A successful parse replaces every token field, including the
                                // access token that getUserInfo then reads.
                                if (ProviderWeChatImpl.mAccessToken.updateMembers(jsonObject)) {
                                    listener.onRefreshAccessToken(new ResultAPI());
                                }
                                else {
                                    listener.onRefreshAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onRefreshAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                            }
                        } else {
                            listener.onRefreshAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                        }
                    } else {
                        listener.onRefreshAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatNetworkErrorUserInfo, ""));
                    }
                }
            });
        }

        /**
         * Blocking check: the token counts as valid only if the reply parses and has errcode 0 and
         * errmsg "ok". Network errors, a null body or missing keys all count as invalid, which
         * triggers a refresh.
         */
        private boolean verifyAccessToken() {
            boolean isValid = false;
            HttpClient httpClient = new HttpClient("https://api.weixin.qq.com/sns/auth", HttpClient.HttpMethodType.GET);
            httpClient.addParam("access_token", mAccessToken);
            httpClient.addParam("openid", mOpenId);
            // With a null listener the response is used straight from the return value, so this
            // call waits for the request.
            HttpClient.HttpClientResponse httpClientResponse = httpClient.requestHttp("", null);

            if (httpClientResponse.resultApi.isSuccess()) {
                String jsonData = httpClientResponse.content;
                if (jsonData != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        int errCode = jsonObject.getInt("errcode");
                        String errMsg = jsonObject.getString("errmsg");
                        if (errCode == 0 && errMsg != null && errMsg.equals("ok")) {
                            isValid = true;
                        }

                    } catch (JSONException e) {
                        // do nothing
                    }
                }
            }

            return isValid;
        }
    }

    interface UserInfoListener {
        void onGetUserInfo(ResultAPI resultApi);
    }

    /**
     * Profile fields parsed from the user-info reply. mOpenID and mUnionID are public; the rest
     * are package-visible and read by uploadProfile.
     */
    static public class UserInfo extends DataModel {
        public String mOpenID;
        String mNickname;
        int mSex = 0;
        String mProvince;
        String mCity;
        String mCountry;
        String mHeadimgurl;
        JSONArray mPrivileges;
        public String mUnionID;

        UserInfo() {
        }

        /**
         * Every key is required here, including unionid and the privilege array. Any missing key
         * resets all fields and returns false.
         */
        private boolean updateUserInfo(JSONObject jsonObject) {
            boolean bUpdated;

            try {
                resetAllMembers();
                mOpenID = jsonObject.getString("openid");
                mNickname = jsonObject.getString("nickname");
                mSex = jsonObject.getInt("sex");
                mProvince = jsonObject.getString("province");
                mCity = jsonObject.getString("city");
                mCountry = jsonObject.getString("country");
                mHeadimgurl = jsonObject.getString("headimgurl");
                mPrivileges = jsonObject.getJSONArray("privilege");
                mUnionID = jsonObject.getString("unionid");

                bUpdated = true;
            } catch (JSONException e) {
                e.printStackTrace();
                resetAllMembers();
                bUpdated = false;
            }

            return bUpdated;
        }

        private void resetAllMembers() {
            mOpenID = null;
            mNickname = null;
            mSex = 0;
            mProvince = null;
            mCity = null;
            mCountry = null;
            mHeadimgurl = null;
            mPrivileges = null;
            mUnionID = null;
        }

        /**
         * First makes sure the token is current, then requests user info. It reads accessToken's
         * fields after the refresh, so a renewed token is used. A refresh failure gives
         * ResponseFailUserInfo; an HTTP failure gives NetworkErrorUserInfo.
         */
        private void getUserInfo (final AccessToken accessToken, final UserInfoListener listener) {
            accessToken.refreshAccessTokenIfRequired(new AccessTokenListener() {
                // Left empty because refreshAccessTokenIfRequired only ever calls
                // onRefreshAccessToken.
                @Override
                public void onGetAccessToken(ResultAPI resultAPI) {
                }

                @Override
                public void onRefreshAccessToken(ResultAPI resultApi) {
                    if (resultApi.isSuccess()) {
                        HttpClient httpClient = new HttpClient("https://api.weixin.qq.com/sns/userinfo", HttpClient.HttpMethodType.GET);
                        httpClient.addParam("access_token", accessToken.mAccessToken);
                        httpClient.addParam("openid", accessToken.mOpenId);

                        httpClient.requestHttp("", new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                                if (resultApi.isSuccess()) {
                                    String jsonData = httpClientResponse.content;
                                    if (jsonData != null) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(jsonData);
                                            if (updateUserInfo(jsonObject)) {
                                                listener.onGetUserInfo(new ResultAPI());
                                            } else {
                                                listener.onGetUserInfo(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            listener.onGetUserInfo(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                                        }
                                    } else {
                                        listener.onGetUserInfo(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                                    }
                                } else {
                                    listener.onGetUserInfo(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatNetworkErrorUserInfo, ""));
                                }
                            }
                        });
                    }
                    else {
                        listener.onGetUserInfo(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                    }
                }
            });
        }
    }

    /**
     * volatile is required for the double-checked locking in getInstance.
     */
    private static volatile ProviderWeChatImpl providerWeChatImpl = null;
    /**
     * Set in onResp on the first successful response and cleared on logout. uploadProfile and
     * getUserToken read it.
     */
    private static AccessToken mAccessToken;
    private static String mWechatAppId;
    /**
     * Written by login and read in the SDK callback, which may run on another thread, hence
     * volatile. It is null when no login is waiting.
     */
    private static volatile String mLoginState = null;

    /**
     * Set once by the constructor, so a token exchange only reports a login result after
     * getInstance has run.
     */
    static AccessTokenListener getAccessTokenListener = null;
    private static IWXAPI iwxapi = null;
    private static IWXAPIEventHandler mIWXAPILoginHandler = null;
    public static UserInfo myInfo = null;

    /**
     * At most one login and one logout may be pending. They are set and cleared only through the
     * setProvider…Listener methods.
     */
    private static ProviderLoginListener providerLoginListener = null;       // 프로파이더 로그인 리스너
    private static ProviderLogoutListener providerLogoutListener = null;       // 프로파이더 로그아웃 리스너
}
